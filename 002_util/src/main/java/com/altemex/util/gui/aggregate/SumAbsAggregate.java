/*
 * Applies the plain sum and subtract logic to absolute values. When both values are present, each
 * becomes a non-negative double, so the result is a Double whatever the input type. A null side
 * returns the other value unchanged, sign included.
 */
package com.altemex.util.gui.aggregate;

public class SumAbsAggregate extends SumAggregate
{
    @Override
	public Object deAggregate(Object arg1, Object arg2, Object rowKey)
    {
        if (arg2 == null) return arg1;
        if (arg1 == null) return arg2;
        // For example, -5 and 3 give 5.0 - 3.0 = 2.0.
        return super.deAggregate(Math.abs(((Number) arg1).doubleValue()), Math.abs(((Number) arg2).doubleValue()), rowKey);
    }
    
    @Override
	public Object aggregate(Object arg1, Object arg2, Object rowKey)
    {
        if (arg2 == null) return arg1;
        if (arg1 == null) return arg2;
        return super.aggregate(Math.abs(((Number) arg1).doubleValue()), Math.abs(((Number) arg2).doubleValue()), rowKey);
    }
    
    @Override
	public int getStyle()
    {
        return TableAggregator.AGG_SUM_ABS;
    }
    
    @Override
	public String toString()
    {
        return TableAggregator.SUM_ABS_STR;
    }
}
