package com.altemex.util;

import com.altemex.util.io.PipedInputStream;
import com.altemex.util.io.PipedOutputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Attaches itself to the System.out and System.err streams, optionally echoing
 * to the existing sources but retaining a buffer of the more recent text.
 */
public class OutputBuffer {
	
	/**
	 * Prefix put before every captured line: hours, minutes and seconds followed by a dash, e.g.
	 * "14:03:07-hello world".
	 */
	private static final DateFormat timeDayF = new SimpleDateFormat("HH:mm:ss-");
	
	/*
	 * The existing STDOUT stream. Obtained before we 
	 * start our takeover.
	 */
	private PrintStream stdout;
	
	/*
	 * The existing STDERR stream. Obtained before we
	 * start our takeover.
	 */
	private PrintStream stderr;
	
	/*
	 * This input stream corresponds to our STDOUT takeover.
	 */
	private PipedInputStream piOut;

	/*
	 * This input stream corresponds to our STDERR takeover.
	 */
	private PipedInputStream piErr;

	/*
	 * This output stream corresponds to our STDOUT takeover.
	 */
	private PipedOutputStream poOut;

	/*
	 * This output stream corresponds to our STDERR takeover.
	 */
	private PipedOutputStream poErr;

	/*
	 * This <code>PrintStream</code> will be the new System.out source
	 * to be "tapped".
	 */
	private PrintStream psOut;

	/*
	 * This <code>PrintStream</code> will be the new System.err source
	 * to be "tapped".
	 */
	private PrintStream psErr;

	/*
	 * This thread will loop pushing incoming StdOut data to the 
	 * original StdOut stream destination and to the output listener.
	 */
	private ReaderThread outThread;
	
	/*
	 * This thread will loop pushing incoming StdErr data to the 
	 * original StdErr stream destination and to the output listener.
	 */
	private ReaderThread errThread;
	
	/*
	 * The listener that gets output lines shifted through it.
	 */
	private OutputBufferListener listener;
	
	/*
	 * Retain the most recent lines of text.
	 */
	private final String[] lines;
	
	/**
	 * If set, each stamped line is also printed to the original stream, and the redirect notices
	 * are not printed.
	 */
	private final boolean passThru;
	
	/**
	 * One per captured stream. It reads until the pipe's writing side is closed, so it ends once
	 * detach closes the PrintStream.
	 */
	class ReaderThread extends Thread {
		private final BufferedReader br;
		
		private final PrintStream dest;
		
		private final boolean err;
		
		/**
		 * Reused for every stamp rather than allocating a Date per line.
		 */
		private final Date now = new Date();
		
		ReaderThread(final PipedInputStream pi, final String name, final PrintStream dest, final boolean err) {
			super(name);
			this.dest = dest;
			this.err = err;
			this.br = new BufferedReader(new InputStreamReader(pi), 1024 * 1024);
		}
		
		@Override
		public void run() {
			try {
				String readIn;
				while ((readIn = br.readLine()) != null) {
					now.setTime(System.currentTimeMillis());
					final String stamp = timeDayF.format(now);
					
					final String line = stamp + readIn;
					newLine(line, err);
					// The echoed copy carries the timestamp as well.
					if (passThru) dest.println(line);
				}
			} catch (IOException e) {
				// Reports go to the saved original stderr, because System.err may still feed this
				// buffer's own pipe.
				stderr.println(Thread.currentThread().getName());
				e.printStackTrace(stderr);
			}
			try {
				if (br != null) br.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Shifts every slot down by one, so index 0 always holds the newest line and the oldest drops
	 * off the end. With length 50, the 51st line pushes out the first. Both reader threads call
	 * this.
	 */
	protected void newLine(final String str, final boolean err) {
		System.arraycopy(lines, 0, lines, 1, lines.length-1);
		lines[0] = str;
		// Read into a local once, so a setListener call between the null check and the call cannot
		// change which listener is used.
		final OutputBufferListener listener = this.listener;
		if (null != listener) listener.newLine(str, err);
	}
	
	/**
	 * The originals are saved before being replaced; the reader threads and detach write to them.
	 * Autoflush makes each println reach the pipe at once.
	 */
	public void attach() throws IOException {
		stdout = System.out;
		stderr = System.err;
		piOut = new PipedInputStream();
		piErr = new PipedInputStream();
	    poOut = new PipedOutputStream(piOut);
	    poErr = new PipedOutputStream(piErr);
	    psOut = new PrintStream(poOut, true);
	    psErr = new PrintStream(poErr, true);
	    System.setOut(psOut);
	    System.setErr(psErr);
				
		// Daemon threads, so they do not keep the JVM alive.
		outThread = new ReaderThread(piOut, "StdOut", stdout, false);
		outThread.setDaemon(true);
		outThread.start();
		
		errThread = new ReaderThread(piErr, "StdErr", stderr, true);
		errThread.setDaemon(true);
		errThread.start();
		// Printed on the real stdout, since System.out now feeds the pipe.
		if (!passThru) stdout.println("StdErr/StdOut redirected to a console window.");
	}

	public OutputBuffer(final int bufferLength) {
		this(bufferLength, false);
	}

	public OutputBuffer(final int bufferLength, final boolean passThru) {
		lines = new String[bufferLength];
		this.passThru = passThru;
	}

	public void setListener(final OutputBufferListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Precondition: attach was called. Restoring first keeps the notice and later output out of
	 * the pipes. Closing the PrintStreams ends the readers' loops, and each join waits up to 5 s
	 * so pending lines land in the buffer.
	 */
	public void detach() {
		System.setOut(stdout);
		System.setErr(stderr);
		if (!passThru) stdout.println("StdErr/StdOut returned to normal.");
		psOut.close();
		psErr.close();
		try {
			errThread.join(5000);
			outThread.join(5000);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the lines
	 */
	public String[] getLines() {
		// This is the live array; later lines keep shifting it.
		return lines;
	}
	
	public static void main(String[] args) throws IOException {
		final OutputBuffer ob = new OutputBuffer(50);
		ob.attach();
		System.out.println("hello world");
		System.out.println("hello tjere wjklj;asdf");
		System.out.println("hello sadfasdfsdfsadf");
		ob.detach();
		System.out.println(Arrays.toString(ob.getLines()));
		System.out.println("hello world");
	}
}
