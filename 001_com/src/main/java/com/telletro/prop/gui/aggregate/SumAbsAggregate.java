/*
 * Sums absolute values by making both operands absolute doubles and passing them to the plain sum,
 * so a running -3 and an element 4 give 3.0 + 4.0 = 7.0.
 */
package com.telletro.prop.gui.aggregate;

public class SumAbsAggregate extends SumAggregate {

	public Object deAggregate(Object running,Object element,Object key){
		if( element == null ) return running;
		if( running == null ) return element;
		return super.deAggregate(
				Math.abs( ( (Number)running ).doubleValue() ),
				Math.abs( ( (Number)element ).doubleValue() ),
				key);
	}

	public Object aggregate(Object running,Object element,Object key){
		// With no element, the running value alone is still made absolute, so aggregating -2 with
		// null yields 2.0.
		if( element == null ) return running == null ? null : Math.abs( ( (Number)running ).doubleValue() );
		if( running == null ) return Math.abs( ( (Number)element ).doubleValue() );
		return super.aggregate(
				Math.abs( ( (Number)running ).doubleValue() ),
				Math.abs( ( (Number)element ).doubleValue() ),
				key);
	}		

    public int getStyle() {
    	return TableAggregator.AGG_SUM_ABS;
    }

	public String toString(){return TableAggregator.SUM_ABS_STR;}
}
