package com.ralronex.aReader;

/**
 * A category: its id and its title. A Spinner shows toString(), the title.
 */
public class CItem {
	private String ID = "";
	private String Value = "";

	public CItem(String id, String value) {
		ID = id;
		Value = value;
	}

	public String GetID() {
		return ID;
	}

	@Override
	public String toString() {
		return Value;
	}
}
