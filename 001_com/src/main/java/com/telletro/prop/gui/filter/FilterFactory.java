/*
 * Static creators of FilterImpl. The two-argument form takes the operator first but passes the
 * operand first to the constructor.
 */
package com.telletro.prop.gui.filter;

public class FilterFactory {
    public static Filter newFilter() {
        return new FilterImpl();
    }

    public static Filter newFilter(
            final FilterImpl.ComparisonOperator comparisonOperator,
            final Comparable operand) {
        return new FilterImpl(operand, comparisonOperator);
    }
}
