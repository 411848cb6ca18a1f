/*
 * Wraps one of nine comparison kinds for a GUI filter, built from the enum directly or by parsing
 * a symbol or phrase such as "<=" or "Starts With". The string constructor delegates through the
 * static parser, and toString gives the constant name, e.g. LESSTHANEQUAL, not the parsed symbol.
 */
package com.telletro.prop.gui.filter;

import java.io.Serializable;

public class ComparisonOperator implements Serializable {

   public static enum Type { EQUAL, NOTEQUAL, LESSTHAN, LESSTHANEQUAL, GREATERTHAN, GREATERTHANEQUAL,
      STARTSWITH, CONTAINS, ENDSWITH };

   private Type operator;

   public ComparisonOperator(String operator) {
      this(getComparisonOperator(operator));
   }

   public ComparisonOperator(Type operator) {
      this.operator = operator;
   }

   public String toString() {
      return this.operator.toString();
   }

   /**
    * Matching is exact and case-sensitive, so null or unlisted text such as "starts with" or " = "
    * throws IllegalArgumentException.
    */
   public static Type getComparisonOperator(String operator) {
      if ("=".equals(operator)) {
         return Type.EQUAL;
      }
      if ("<>".equals(operator)) {
         return Type.NOTEQUAL;
      }
      if ("<".equals(operator)) {
         return Type.LESSTHAN;
      }
      if ("<=".equals(operator)) {
         return Type.LESSTHANEQUAL;
      }
      if (">".equals(operator)) {
         return Type.GREATERTHAN;
      }
      if (">=".equals(operator)) {
         return Type.GREATERTHANEQUAL;
      }
      if ("Starts With".equals(operator)) {
         return Type.STARTSWITH;
      }
      if ("Ends With".equals(operator)) {
         return Type.ENDSWITH;
      }
      if ("Contains".equals(operator)) {
         return Type.CONTAINS;
      }
      throw new IllegalArgumentException("The specified String does not specify a ComparisonOperator.");
   }

}
