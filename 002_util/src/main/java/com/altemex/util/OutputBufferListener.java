package com.altemex.util;

/**
 * Called on a reader thread with each captured line, already time-stamped; the flag is true for
 * stderr.
 */
public interface OutputBufferListener {
	/**
	 * What to do with a new line.
	 * 
	 * @param str
	 * @param stdErrStdOut
	 */
	void newLine(final String str, final boolean stdErrStdOut);
}
