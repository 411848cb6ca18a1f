/*
 * Static creation points for FilterImpl, returned as Filter; the two-argument method takes the
 * operator first, while the constructor takes the operand first.
 */
package com.altemex.util.gui.filter;

public class FilterFactory {

   public static Filter newFilter () {
      return new FilterImpl();
   }
   
   public static Filter newFilter (FilterImpl.ComparisonOperator comparisonOperator, Comparable operand) {
      return  new FilterImpl (operand, comparisonOperator);
   }
   
}
