package com.ralronex.aReader;

import java.io.Serializable;

/**
 * A picture in a serializable form: its compressed bytes (see BytesBitmap) and a file name.
 */
public class SerBitmap implements Serializable {
	private static final long serialVersionUID = 1L;

	private byte[] bitmapBytes = null;
	private String name = "";

	public SerBitmap(byte[] bitmapBytes, String name) {
		this.bitmapBytes = bitmapBytes;
		this.name = name;
	}

	public byte[] getBitmapBytes() {
		return bitmapBytes;
	}
}
