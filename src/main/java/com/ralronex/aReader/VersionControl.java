/*
 * Declares an empty public class with no fields or methods.
 */
package com.ralronex.aReader;

public class VersionControl {
}
