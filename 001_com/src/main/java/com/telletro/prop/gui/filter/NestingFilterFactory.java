/*
 * Static creators of NestingFilterImpl, either empty or with a BooleanOperator or its Type.
 * FilterEditor uses the no-argument form for new trees.
 */
package com.telletro.prop.gui.filter;

public class NestingFilterFactory {
    public static NestingFilter newNestingFilter() {
        return new NestingFilterImpl();
    }

    public static NestingFilter newNestingFilter(
            final BooleanOperator booleanOperator) {
        return new NestingFilterImpl(booleanOperator);
    }

    public static NestingFilter newNestingFilter(
            final BooleanOperator.Type operatorName) {
        return new NestingFilterImpl(operatorName);
    }
}
