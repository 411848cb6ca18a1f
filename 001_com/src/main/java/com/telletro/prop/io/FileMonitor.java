package com.telletro.prop.io;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Polls the last-modified time of a set of files on a daemon thread and tells
 * every {@link FileListener} about each file that has changed.
 * The thread ends when it is interrupted.
 */
public class FileMonitor implements Runnable {

	private final long pollMillis;
	private final Map<File, Long> files = new HashMap<File, Long>();
	private final List<FileListener> listeners = new CopyOnWriteArrayList<FileListener>();

	/**
	 * @param pollMillis milliseconds between two looks at the files
	 */
	public FileMonitor(long pollMillis) {
		this.pollMillis = pollMillis;
		Thread t = new Thread(this, "FileMonitor");
		t.setDaemon(true);
		t.start();
	}

	public void addFile(File file) {
		synchronized (files) {
			files.put(file, file.lastModified());
		}
	}

	public void addListener(FileListener listener) {
		listeners.add(listener);
	}

	public void run() {
		while (true) {
			try {
				Thread.sleep(pollMillis);
			} catch (InterruptedException e) {
				return;
			}
			Map<File, Long> changed = new HashMap<File, Long>();
			synchronized (files) {
				for (Map.Entry<File, Long> e : files.entrySet()) {
					long modified = e.getKey().lastModified();
					if (modified != 0 && modified != e.getValue()) {
						e.setValue(modified);
						changed.put(e.getKey(), modified);
					}
				}
			}
			for (File f : changed.keySet()) {
				for (FileListener l : listeners) {
					try {
						l.fileChanged(f);
					} catch (RuntimeException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

}
