/*
 * Wraps a BooleanOperator.Type and fixes, per type, the pass state it starts from: true for AND
 * and NOT, false for OR and XOR. Equality and hash code depend only on the type, since the pass
 * state follows from it.
 */
package com.altemex.util.gui.filter;

import java.io.Serializable;

public class BooleanOperator implements Serializable {
   
   public static enum Type {
      OR, AND, XOR, NOT
   }
   
   private final Type operator;
   private final boolean initialPassState;
   
   public BooleanOperator(Type operator) {
      this.operator = operator;
      switch(operator) {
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
         // Never reached for a non-null type, since all four constants have cases; the branch
         // keeps the final field definitely assigned for the compiler. A null operator makes the
         // switch throw NullPointerException.
         default:
            initialPassState = false;
            break;
      }
   }   
     
   public String toString() {
      return operator.toString();
   }
   
   public boolean getInitialPassState() { return initialPassState; }
   
   public boolean equals(Object obj) {
      if(obj instanceof BooleanOperator) {
         return operator.equals(((BooleanOperator)obj).operator);
      }
      
      return false;
   }
   
   public int hashCode() {
      return operator.hashCode();
   }

   public Type getType() {
      return operator;
   }
}
