/*
 * Receives each completed line from FileTail, without its terminator, on FileTail's polling
 * thread.
 */
package com.telletro.prop.io;

public interface FileTailListener {
	public void newFileLine(String line);
}
