/*
 * Common contract for filters: test an object, expose operator and operand, and write to or read
 * from a DOM node.
 */
package com.altemex.util.gui.filter;

import java.io.Serializable;

import org.w3c.dom.Node;

public interface Filter extends Serializable {

   public boolean passesFilter (Object object);

   public Object getOperator();

   public Object getOperand();

   public void toXML (Node node);

   public void fromXML (Node node);

}
