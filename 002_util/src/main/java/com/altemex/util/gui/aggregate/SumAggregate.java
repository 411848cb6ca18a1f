/*
 * Adds or subtracts two cell values of one boxed numeric type, first unwrapping XDualValue
 * wrappers to their render values; the runtime class of the first value chooses the arithmetic.
 * aggregate folds a value into a running total and deAggregate takes one back out. The class keeps
 * no fields, so reset has nothing to clear.
 */
package com.altemex.util.gui.aggregate;

import com.altemex.util.model.table.XDualValue;

public class SumAggregate implements Aggregate
{
    public Object deAggregate(Object arg1, Object arg2, Object rowKey)
    {
        // A null on either side returns the other value unchanged, which lets callers seed a total
        // by passing null as the second value.
        if (arg2 == null) return arg1;
        if (arg1 == null) return arg2;
       	if ( arg1 instanceof XDualValue)
       		arg1 = ((XDualValue)arg1).getRenderValue();
       	if ( arg2 instanceof XDualValue)
       		arg2 = ((XDualValue)arg2).getRenderValue();
        Class cls = arg1.getClass();
       	// Handles a render value that is itself an XDualValue by unwrapping both values one more
       	// level.
       	if ( XDualValue.class.isAssignableFrom(cls))
        {
       		arg1 = ((XDualValue)arg1).getRenderValue();
       		arg2 = ((XDualValue)arg2).getRenderValue();
       		cls = arg1.getClass();
      	}
        if (Double.class.equals(cls)) return (Double) arg1 - (Double) arg2;
        if (Integer.class.equals(cls)) return (Integer) arg1 - (Integer) arg2;
        // Byte and Short subtraction is done in int, so these branches return an Integer; the same
        // holds for the additions in aggregate.
        if (Byte.class.equals(cls)) return (Byte) arg1 - (Byte) arg2;
        if (Float.class.equals(cls)) return (Float) arg1 - (Float) arg2;
        if (Long.class.equals(cls)) return (Long) arg1 - (Long) arg2;
        if (Short.class.equals(cls)) return (Short) arg1 - (Short) arg2;
        throw new IllegalStateException("I don't know how to sum type " + cls);
    }
       
    public Object aggregate(Object arg1, Object arg2, Object rowKey)
    {
        if (arg2 == null) return arg1;
        if (arg1 == null) return arg2;
        
       	if ( arg1 instanceof XDualValue)
       		arg1 = ((XDualValue)arg1).getRenderValue();
       	if ( arg2 instanceof XDualValue)
       		arg2 = ((XDualValue)arg2).getRenderValue();
        Class cls = arg1.getClass();
       	if ( XDualValue.class.isAssignableFrom(cls))
        {
       		arg1 = ((XDualValue)arg1).getRenderValue();
       		arg2 = ((XDualValue)arg2).getRenderValue();
       		cls = arg1.getClass();
      	}
        if (Double.class.equals(cls))
        {
            // Only the Double branch checks the second value's type; in the other branches a
            // mismatched second value fails with ClassCastException.
            if (!(arg2 instanceof Double)) throw new IllegalArgumentException("Trying to combine " + arg1 + " and " + arg2 + " where the second is type " + arg2.getClass().getName());
            
            return (Double) arg1 + (Double) arg2;
        }
        if (Integer.class.equals(cls)) return (Integer) arg1 + (Integer) arg2;
        if (Byte.class.equals(cls)) return (Byte) arg1 + (Byte) arg2;
        if (Float.class.equals(cls)) return (Float) arg1 + (Float) arg2;
        if (Long.class.equals(cls)) return (Long) arg1 + (Long) arg2;
        if (Short.class.equals(cls)) return (Short) arg1 + (Short) arg2;
        throw new IllegalStateException("I don't know how to sum type " + cls);
    }
    
	/**
	 * Number, because the result may be a Double, Integer, Float or Long depending on the input
	 * type.
	 */
	public Class resultClass()
    {
        return Number.class;
    }

	public void reset()
    {
    }
	
	public int getStyle()
    {
    	return TableAggregator.AGG_SUM;
    }
    
	@Override
	public String toString()
    {
		return TableAggregator.SUM_STR;
    }
}
