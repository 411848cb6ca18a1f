/*
 * Gives a period's start and end as long milliseconds and as Dates.
 */
package com.telletro.prop.time;

import java.util.Date;

public interface TimePeriod {
	long getStartInMillis();
	long getEndInMillis();
	
	Date getStart();
	Date getEnd();
}
