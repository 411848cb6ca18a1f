package com.telletro.prop.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/*
 * Writes each byte as two upper-case hex digits into a string,
 * e.g. to serialize an object as hex; the inverse of HexInputStream.
 */
public class HexOutputStream extends java.io.OutputStream {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();
	private final StringBuilder sb = new StringBuilder();

	@Override
	public void write(int b) throws IOException {
		sb.append(DIGITS[(b >> 4) & 0xF]).append(DIGITS[b & 0xF]);
	}

	/**
	 * @return the hex digits written so far
	 */
	@Override
	public String toString() {
		return sb.toString();
	}

	public static String objectToHex(Serializable o) throws IOException {
		final HexOutputStream hos = new HexOutputStream();
		final ObjectOutputStream oos = new ObjectOutputStream(hos);
		oos.writeObject(o);
		oos.close();
		return hos.toString();
	}

}
