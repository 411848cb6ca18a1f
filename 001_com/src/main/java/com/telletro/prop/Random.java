package com.telletro.prop;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Library-wide source of random numbers, safe to call from many threads at once.
 */
public class Random {

	private Random() {
	}

	/**
	 * @return a pseudo-random double, uniform in [0,1)
	 */
	public static double nextDouble() {
		return ThreadLocalRandom.current().nextDouble();
	}

}
