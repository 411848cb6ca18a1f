/*
 * Serializable sample pairing a time period with per-series numeric values.
 */
package com.telletro.prop.time;

import java.io.Serializable;

public interface TimePoint extends Serializable {
	long getTimePeriod();
	
	double getValue(int series);
}
