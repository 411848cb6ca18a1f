package com.altemex.util;

public interface AsciiDictionary
{
	/**
	 * Returns the String for len bytes starting at off. The same byte run always yields the same
	 * String instance.
	 */
	public String get(byte[] buffer, int off, int len);
}
