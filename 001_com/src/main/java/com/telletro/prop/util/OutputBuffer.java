package com.telletro.prop.util;

import com.telletro.prop.io.PipedInputStream;
import com.telletro.prop.io.PipedOutputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * OutputBuffer will attach to std error and std out and funnel the streams through two pipes. it will internally
 * gobble up these streams unless passThru is set to true. During the gobbling process it will store the last several lines,
 * and make these lines available to the using process through method calls. The data processed through this class is given a 
 * HH:MM:ss- timestamp.
 *
 */
public class OutputBuffer {

	private static final DateFormat timeDayF = new SimpleDateFormat("HH:mm:ss-");

	
	/**
	 * wires this output buffer to std error and std out
	 * @throws IOException
	 */
	public void attach() throws IOException {
		// The originals are saved first because detach restores them and the readers echo to them.
		stdout = System.out;
		stderr = System.err;
		piOut = new PipedInputStream();
		piErr = new PipedInputStream();
		poOut = new PipedOutputStream(piOut);
		poErr = new PipedOutputStream(piErr);
		// Autoflush makes each println reach the pipe immediately.
		psOut = new PrintStream(poOut,true);
		psErr = new PrintStream(poErr,true);
		System.setOut(psOut);
		System.setErr(psErr);

		// kick off the threads
		outThread = new ReaderThread(piOut,"StdOut",stdout,false);
		// Daemon readers do not keep the JVM alive.
		outThread.setDaemon(true);
		outThread.start();

		errThread = new ReaderThread(piErr,"StdErr",stderr,true);
		errThread.setDaemon(true);
		errThread.start();

		if (!passThru) stdout.println("StdErr/StdOut redirected to a console window.");
	}

	/**
	 * wires this output buffer to std error and std out without passthru
	 * @param bufferLength size of the output buffer
	 */
	public OutputBuffer(int bufferLength) {
		this(bufferLength, false);
	}

	/**
	 * wires this output buffer to std error and std out
	 * @param bufferLength size of the output buffer
	 * @param pass pass thru
	 */
	public OutputBuffer(int bufferLength,boolean pass) {
		// bufferLength is the number of lines kept and must be at least 1, since newLine copies
		// length - 1 entries.
		lines = new String[bufferLength];
		passThru = pass;
	}
	public void setListener(OutputBufferListener l) {
		listener = l;
	}
	/**
	 * unwires this output buffer to std error and std out
	 */
	public void detach() {
		// Restore first so later prints bypass the closing pipes. Closing lets the readers reach
		// end of stream, and each join waits at most 5 seconds.
		System.setOut(stdout);
		System.setErr(stderr);
		if (!passThru) stdout.println("StdErr/StdOut returned to normal.");
		psOut.close();
		psErr.close();
		try {
			errThread.join(5000);
			outThread.join(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * array of lines, newest are first
	 * @return internal string array of saved lines
	 */
	public String[] getLines() { return lines;}


	class ReaderThread extends Thread {
		private final BufferedReader br;
		private final PrintStream dest;
		private final boolean err;
		private final Date now=new Date();
		ReaderThread(PipedInputStream input,String name,PrintStream dest,boolean err) {
			super(name);
			this.dest=dest;
			this.err=err;
			// Each stream gets a 1 MB read buffer.
			br = new BufferedReader(new InputStreamReader(input),1024*1024);
		}

		public void run() {
			try {
				while (true)
				{
					String readIn = br.readLine();
					if(readIn == null) {
						break;
					}
					now.setTime(System.currentTimeMillis());
					String stamp = timeDayF.format(now);
					String line = stamp+readIn;
					newLine(line,err);
					if (passThru)
						dest.println(line);
				}
			} catch (IOException e) {
				// The error goes to the original stderr, since System.err may still feed this
				// pipe.
				stderr.println(Thread.currentThread().getName());
				e.printStackTrace(stderr);
			}
			try
			{
				if(br != null)
					br.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	protected void newLine(String str, boolean err) {
		synchronized (lines) {
			// This shifts every line down one slot: the oldest is dropped and the newest lands at
			// index 0.
			System.arraycopy(lines,0,lines,1,lines.length-1);
			lines[0] = str;
		}
		// The listener is read once so a concurrent setListener cannot null it between the check
		// and the call. It runs on the reader thread, outside the lock.
		OutputBufferListener l = listener;
		if (l!=null) {
			l.newLine(str, err);
		}
	}

	public static void main(String[] args) throws IOException {
		OutputBuffer ob = new OutputBuffer(50);
		ob.attach();
		System.out.println("hello world");
		System.out.println("hello tjere wjklj;asdf");
		System.out.println("hello sadfasdfsdfsadf");
		ob.detach();
		System.out.println(java.util.Arrays.toString(ob.getLines()));
		System.out.println("hello world");
	}
	// buffered storage for lines processed
	private final String[] lines;

	private final boolean passThru;
	// orig stdout and stderr
	private PrintStream stdout;
	private PrintStream stderr;

	// piped streams for the new stdout and stderr that are backwed to the originals
	private PipedInputStream piOut;
	private PipedInputStream piErr;

	// piped outs for the pipes above
	private PipedOutputStream poOut;
	private PipedOutputStream poErr;

	// new std out and std err
	private PrintStream psOut;
	private PrintStream psErr;

	// threads to monitor the pipe streams and proxy their results back to their originals
	private ReaderThread outThread;
	private ReaderThread errThread;
	private OutputBufferListener listener;
}
