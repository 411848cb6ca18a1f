/*
 * Filter that accepts every object, has no operator or operand, and writes and reads nothing in
 * XML.
 */
package com.telletro.prop.gui.filter;

import org.w3c.dom.Node;

/**
 * PASS-ALL-FILTER.
 *
 */
public class AllFilter implements Filter {
    public boolean passesFilter(final Object obj) {
        return true;
    }

    public Object getOperand() {
        return null;
    }

    public Object getOperator() {
        return null;
    }

    public void fromXML(final Node node) {
    }

    public void toXML(final org.w3c.dom.Node node) {
    }
}
