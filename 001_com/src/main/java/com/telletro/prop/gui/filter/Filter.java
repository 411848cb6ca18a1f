package com.telletro.prop.gui.filter;

import java.io.Serializable;

import org.w3c.dom.Node;

/**
 * Filters are Serializable, so every field an implementation keeps, including its operand, must be
 * serializable for the filter to serialize.
 */
public interface Filter extends Serializable {
    /**
     * @param obj
     *  Object to match on. Derived filters may assume that this arg is of some specific class.
     *
     * @return Whether the object passes this filter.
     */
    boolean passesFilter(Object obj);

    /**
     * Each derived filter class determines its own semantics for the return
     * type of this function.
     *
     * @return Operator to use. This value may represent a
     * comparison operator: (=, !=, <, >, <=, >=); a string operator:
     * (contains, startswith); or a boolean operator (and, or...).
     */
    Object getOperator();

    /**
     * @return The comparison operand. This value is meant to be used in
     * executing a comparison in passesFilter()
     */
    Object getOperand();

    /**
     * Writes this filter under the given node; fromXML must read back the same shape that toXML
     * writes.
     */
    void toXML(org.w3c.dom.Node node);

    void fromXML(org.w3c.dom.Node node);
}
