/*
 * Ties a child process to a stream: closing it closes the wrapped stream, then destroys the
 * process if it is still running and waits for it to exit.
 */
package com.telletro.prop.io;

import java.io.FilterInputStream;
import java.io.IOException;

public class ProcessKillInputStream extends FilterInputStream {
	private final Process p;
	private final String identifier;
	public ProcessKillInputStream(java.io.InputStream in, Process p,String identifier) {
		super(in);
		this.p=p;
		this.identifier=identifier;
	}
	@Override
	public void close() throws IOException {
		// If this close throws, the process check below is skipped.
		super.close();
		try {
			// exitValue throws IllegalThreadStateException while the process is alive, and that is
			// the only case that leads to destroy.
			p.exitValue();
		}
		catch(IllegalThreadStateException itse) {
			p.destroy();
			try {
				final int retval=p.waitFor();
				System.err.println("Killing process "+identifier+" due to closed InputStream returned "+retval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
