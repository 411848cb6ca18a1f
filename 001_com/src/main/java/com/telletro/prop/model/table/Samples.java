/*
 * One row's sample ring: its backing array, oldest slot and newest slot.
 */
package com.telletro.prop.model.table;

public interface Samples {
	public Object[] getValues();
	public int getStart();
	public int getEnd();
}
