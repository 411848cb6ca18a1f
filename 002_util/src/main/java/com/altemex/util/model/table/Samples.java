package com.altemex.util.model.table;

/**
 * getStart and getEnd index into getValues(). Reading from start and wrapping round to end,
 * inclusive, gives the oldest to the newest sample.
 */
public interface Samples {
  /** 
   * Gets the values in the circular buffer.  The buffer
	 * is circular so the end of the list is physically before
	 * the start of the list  
	 * @return the values in the buffer
   */
	Object[] getValues();
	/** @return the first item with data */
	int getStart();
	/** @return the last element with data, no matter what */
	int getEnd();
}
