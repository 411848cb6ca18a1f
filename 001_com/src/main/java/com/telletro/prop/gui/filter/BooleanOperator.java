package com.telletro.prop.gui.filter;

import java.io.Serializable;

/**
 * This class represents the boolean operators used to connect filters within a
 * NestingFilter.
 *
 */
public class BooleanOperator implements Serializable {
    /**
     * Enum of all the types of boolean operations which this operator can
     * represent.
     * 
     */
    public enum Type {
        OR, AND, XOR, NOT
    }

    private final Type operator;

    /**
     * AND and NOT start true, OR and XOR start false. These are the neutral values of each
     * operation: true AND x is x, and false OR x and false XOR x are both x.
     */
    private final boolean initialPassState;

    public BooleanOperator(final Type operatorName) {
        operator = operatorName;
        switch (operatorName) {
            case OR:
                initialPassState = false;
            break;
            case AND:
                initialPassState = true;
            break;
            case XOR:
                initialPassState = false;
            break;
            case NOT:
                initialPassState = true;
            break;
            default:
                initialPassState = false;
        }
    }

    @Override
    public String toString() {
        return operator.toString();
    }

    /**
     * The boolean "state" in which the result of this BooleanOperator should
     * start.
     *
     * @return The initial state for this operator.
     */
    public boolean getInitialPassState() {
        return initialPassState;
    }

    /**
     * Equality and hash use only the type, so any two operators of the same type are
     * interchangeable.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof BooleanOperator) {
            return operator.equals(((BooleanOperator) obj).operator);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return operator.hashCode();
    }

    public Type getType() {
        return operator;
    }
}
