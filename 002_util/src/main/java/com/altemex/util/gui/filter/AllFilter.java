/*
 * Accepts every object, has no operator or operand, and its XML methods neither read nor write the
 * node.
 */
package com.altemex.util.gui.filter;

import org.w3c.dom.Node;

public class AllFilter implements Filter {

   public boolean passesFilter(Object object) {
      return true;
   }

   public Object getOperand () {
      return null;
   }

   public Object getOperator () {
      return null;
   }

   public void fromXML (Node node) {
      return;
   }

   public void toXML (Node node) {
      return;
   }

}
