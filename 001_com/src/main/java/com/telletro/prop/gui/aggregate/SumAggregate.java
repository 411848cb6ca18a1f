/*
 * Adds or subtracts boxed numbers for a column sum, first unwrapping XDualValue cells to their
 * render value and picking the arithmetic from the running value's class.
 */
package com.telletro.prop.gui.aggregate;

import com.telletro.prop.model.table.XDualValue;

public class SumAggregate implements Aggregate {

    /**
     * Reverses aggregate by subtracting element from running, e.g. running 10 and element 4 give
     * 6. A null element returns running as is, and a null running returns element as is.
     */
    public Object deAggregate(Object running,Object element,Object key){
        if( element == null ) return running;

        if( running == null ) return element;

        if( running instanceof XDualValue ) running = ((XDualValue)running).getRenderValue();
        if( element instanceof XDualValue ) element = ((XDualValue)element).getRenderValue();

        Class type = running.getClass();
        // If a render value is itself an XDualValue, one more level is unwrapped here; element is
        // cast on the assumption that it is one too.
        if( XDualValue.class.isAssignableFrom( type ) ){
            running = ((XDualValue)running).getRenderValue();
            element = ((XDualValue)element).getRenderValue();
            type = running.getClass();
        }

        // The branch is chosen by running's class alone and element is cast to that same class, so
        // mixed types such as Integer and Double fail with a ClassCastException. Byte and Short
        // operands are promoted to int, so those branches return an Integer.
        if( Double.class.equals( type) )  return ( (Double)running ) - ( (Double)element );
        if( Integer.class.equals( type ) ) return ( (Integer)running ) - ( (Integer)element );
        if( Byte.class.equals( type ) ) return ( (Byte)running ) - ( (Byte)element );
        if( Float.class.equals( type ) ) return ( (Float)running ) - ( (Float)element );
        if( Long.class.equals( type ) ) return ( (Long)running ) - ( (Long)element );
        if( Short.class.equals( type ) ) return ( (Short)running ) - ( (Short)element );
        // Any other class, such as BigDecimal or String, ends here.
        throw new IllegalStateException("I don't know how to sum type "+type);
    }


	/**
	 * Adds element to running with the same null rules and unwrapping as deAggregate, e.g. Integer
	 * 3 and Integer 4 give Integer 7.
	 */
	public Object aggregate(Object running,Object element,Object key){
		if( element == null ) return running;

        if( running == null ) return element;

        if( running instanceof XDualValue ) running = ((XDualValue)running).getRenderValue();
        if( element instanceof XDualValue ) element = ((XDualValue)element).getRenderValue();

        Class type = running.getClass();
        if( XDualValue.class.isAssignableFrom( type ) ){
            running = ((XDualValue)running).getRenderValue();
            element = ((XDualValue)element).getRenderValue();
            type = running.getClass();
        }


        if( Double.class.equals( type) ){
            // Only the Double branch checks element's type, so a mismatch there gives this message
            // rather than a ClassCastException.
            if( ! (element instanceof Double) )
                throw new IllegalArgumentException("Trying to combine "+running+" and "+element+" where the second is type "+element.getClass().getName());
            return Double.valueOf( 
                    ((Double)running).doubleValue() + 
                    ((Double)element).doubleValue() );
        }
        if( Integer.class.equals( type ) ) return ( (Integer)running ) + ( (Integer)element );
        if( Byte.class.equals( type ) ) return ( (Byte)running ) + ( (Byte)element );
        if( Float.class.equals( type ) ) return ( (Float)running ) + ( (Float)element );
        if( Long.class.equals( type ) ) return ( (Long)running ) + ( (Long)element );
        if( Short.class.equals( type ) ) return ( (Short)running ) + ( (Short)element );

        throw new IllegalStateException("I don't know how to sum type "+type);      
	}

    public Class resultClass() {return java.lang.Number.class;}

    /**
     * Keeps no state between calls, so reset has nothing to clear and TableAggregator can hand out
     * one shared instance.
     */
    public void reset() {}

    public int getStyle() {
    	return TableAggregator.AGG_SUM;
    }

	public String toString(){return TableAggregator.SUM_STR;}
}
