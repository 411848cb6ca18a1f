package com.telletro.prop.util;

/**
 * a listener for new lines added to an output buffer
 *
 */
public interface OutputBufferListener {
	/**
	 * triggers when a new line arrives at the output buffer it is listening at
	 * @param line the line that just arrived
	 * @param stdOut or std err (true stderr)
	 */
	public void newLine(String line, boolean stdOut);
}
