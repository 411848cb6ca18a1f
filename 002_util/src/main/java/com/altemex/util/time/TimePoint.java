package com.altemex.util.time;

import java.io.Serializable;

public interface TimePoint extends Serializable {
	long getTimePeriod();
	
	double getValue(int series);
}
