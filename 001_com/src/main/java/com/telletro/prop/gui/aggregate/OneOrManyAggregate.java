package com.telletro.prop.gui.aggregate;

/**
 * one or many in groupby, if all rows have the same value for this column they will roll up,
 * otherwise the field will be null upon group by, if one row has a null the value for this column
 * will be ignored.
 *
 */
public class OneOrManyAggregate implements Aggregate {

	@Override
	public Object deAggregate(Object baseCase, Object oldValue, Object rowKey) {
		return null;
	}

	@Override
	public Object aggregate(Object baseCase, Object newValue, Object rowKey) {
		// A null baseCase stays null for the rest of the bucket; a null newValue is skipped.
		// Example: "A","A" gives "A"; "A","B" gives null.
		if (baseCase==null) return null;
		if (newValue==null) return baseCase;
		if (baseCase.equals(newValue)) return baseCase;
		return null;
	}

	@Override
	public void reset() { }

	@Override
	public Class resultClass() {
		return Object.class;
	}

	@Override
	public int getStyle() { return 512; }

	@Override
	public String toString() { 
		return "One Or Many";
	}

}
