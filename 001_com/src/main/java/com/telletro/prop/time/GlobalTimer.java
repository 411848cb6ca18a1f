/*
 * Lazily creates one shared TimerImpl on real time. The first caller fixes the daemon flag; a
 * later call with the other flag throws IllegalStateException.
 */
package com.telletro.prop.time;

public class GlobalTimer {
	public static final Timer getInstance() {
		return getInstance(true);
	}

	public static final synchronized Timer getInstance(boolean daemon) {
		if (_instance == null) {
			isDaemon = daemon;
			_instance = new TimerImpl("GlobalTimer", daemon,
					new DefaultClock());
		} else if (daemon != isDaemon) {
			throw new IllegalStateException(
					"GlobalTimer already referenced with daemon="
							+ isDaemon);
		}
		return _instance;
	}

	private static Timer _instance;
	private static boolean isDaemon;
}
