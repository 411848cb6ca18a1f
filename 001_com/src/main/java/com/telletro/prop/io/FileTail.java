/*
 * Polls a file from a daemon thread, started by the constructor, and hands each completed line to
 * a listener. On every pass, and again after each sleep of sampleInterval ms, the loop compares
 * the file's length with its read position. A shorter file means rotation, so the loop reopens the
 * file and starts from 0. A longer file means new bytes, which are split into lines on '\n'. Text
 * after the last newline waits in a buffer until a later poll completes it. stopTailing ends the
 * loop and waits up to five seconds for the thread to finish.
 */
package com.telletro.prop.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileTail implements Runnable{

	private long sampleInterval = 5000;
	private File logfile; 
	private boolean startAtBeginning = false;
	private boolean tailing = false;
	private Thread t;

	private FileTailListener listener;

	public FileTail(File file, long pollInterval, boolean startAtBeginning, FileTailListener listener) {
		logfile = file;
		sampleInterval = pollInterval;
		this.startAtBeginning = startAtBeginning;
		this.listener = listener;
		t = new Thread(this,"FileTail");
		t.setDaemon(true);
		t.start();
	}

	protected void fireNewLogFileLine(String line) {
		listener.newFileLine(line);
	}
	public void stopTailing() {
		tailing=false;
		// Interrupting cuts the current sleep short, so the loop sees tailing=false without
		// waiting a full interval.
		t.interrupt();
		try {
			t.join(5000);
		} catch (InterruptedException e) {
			//ignore
		}
	}
	@Override
	public void run() {
		try {
			_run();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void _run() throws IOException{

		long filePointer = 0;
		StringBuilder pending = new StringBuilder();
		// Set the starting filePointer
		if (startAtBeginning){
			filePointer = 0;
		} else {
			// Starting at the current length skips the existing content, so only lines appended
			// afterward are reported.
			filePointer = logfile.length();
		}

		// Start tailing
		tailing = true;
		RandomAccessFile file = new RandomAccessFile(logfile, "r");
		BufferedReader br = new BufferedReader(new FileReader(file.getFD()),1024000);
		while (tailing)
		{
			long fileLength = logfile.length();
			if (fileLength < filePointer){
				// Log file must have been rotated or deleted;
				// reopen the file and reset the file pointer
				file.close();
				file = new RandomAccessFile(logfile, "r");
				br = new BufferedReader(new FileReader(file.getFD()));
				filePointer = 0;
			}

			if (fileLength > filePointer){
				// There is data to read
				file.seek(filePointer);
				int c = br.read();
				while (c != -1){
						if (c == '\n'){
							int len = pending.length();
							// Strips a trailing '\r' so CRLF files yield the same lines. For
							// example, "ab\r\ncd" fires "ab" and leaves "cd" pending until its
							// newline arrives.
							if (len > 0 && pending.charAt(len - 1) == '\r'){
								pending.setLength(len - 1);
							}
							fireNewLogFileLine(pending.toString());
							pending.setLength(0);
						} else {
							pending.append((char) c);
						}
						c = br.read();
				}
				// Position of the shared descriptor after reading to end of file; it becomes the
				// next poll's start and the value the rotation check compares against.
				filePointer = file.getFilePointer();
			}

			// Sleep for the specified interval
			try{Thread.sleep( sampleInterval );} catch (InterruptedException e){/*ignore*/}
		}
		// Close the file
		file.close();
	}
	public static void main(String[] args) throws IOException {
		FileTail ft=new FileTail(new File("//fileserver.example/log/FixGatewayHelfant_20060706.log"), 5000, true, new FileTailListener() {
			@Override
			public void newFileLine(final String line) {
				System.out.println(line);
			}
		});
		System.in.read();
		ft.stopTailing();
	}
}
