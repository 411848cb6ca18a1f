package com.telletro.prop.gui.aggregate;

/**
 * the Aggregate interface provides minimal requirements for objects that want to
 * aggregate data within a group by field.
 */
public interface Aggregate {
	 /**
	  * given a pre-existing value and a value to aggregate,
	  * return the net result
	  * @param baseCase current aggregated value
	  * @param newValue value to add into aggregate
	  * @param rowKey key within bucket that will receive the aggregation
	  * @return the aggregated result, presumably to be displayed to user
	  */ 
	 Object aggregate(Object baseCase, Object newValue, Object rowKey);

	 /**
	  * given a pre-existing value and a value to remove of an aggregate,
	  * return the net result
	  * @param baseCase current aggregated value
	  * @param oldValue value to remove from aggregate
	  * @param rowKey key within bucket that will receive the aggregation
	  * @return the aggregated result, presumably to be displayed to user
	  */ 
	 Object deAggregate(Object baseCase, Object oldValue, Object rowKey);

	 /**
	  * report the class belonging to the result of the aggregation
	  * @return the class for the resulting field
	  */ 
	 @SuppressWarnings("rawtypes")
	 Class resultClass();

	 /**
	  * clear the in-memory state of the aggregate function
	  */
	 void reset();

	 /**
	  * get the style of the aggregate object
	  * @return int STYLE constant
	  */
	 int getStyle();

	 /**
	  * provide the label for this aggregate object
	  * @return String
	  */
	 @Override
	 String toString();
	    
}
