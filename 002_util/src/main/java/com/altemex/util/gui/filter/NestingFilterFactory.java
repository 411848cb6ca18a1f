/*
 * Static creation points for NestingFilterImpl, built with no operator, with a BooleanOperator, or
 * with just its Type, and returned as NestingFilter.
 */
package com.altemex.util.gui.filter;

public class NestingFilterFactory {

   public static NestingFilter newNestingFilter () {
      return new NestingFilterImpl ();
   }
   
   public static NestingFilter newNestingFilter (BooleanOperator booleanOperator) {
      return new NestingFilterImpl (booleanOperator);
   }
   
   public static NestingFilter newNestingFilter (BooleanOperator.Type operatorName) {
      return new NestingFilterImpl (operatorName);
   }
	
}
