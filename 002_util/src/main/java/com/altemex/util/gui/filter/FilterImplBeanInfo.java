/*
 * Gives bean introspection three fixed FilterImpl properties: valueGetter, operand and
 * operatorName, built once in the static initializer.
 */
package com.altemex.util.gui.filter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class FilterImplBeanInfo extends SimpleBeanInfo {
   
   private static final int propertyCount = 3;
   private static PropertyDescriptor[] propertyDescriptors = new PropertyDescriptor[propertyCount];
  
   static {
      try {
         propertyDescriptors[0] = new PropertyDescriptor("valueGetter", FilterImpl.class);
         propertyDescriptors[1] = new PropertyDescriptor("operand", FilterImpl.class); 
         propertyDescriptors[2] = new PropertyDescriptor("operatorName", FilterImpl.class);
      } catch (IntrospectionException ie) {
         ie.printStackTrace();
         // If any descriptor fails, null is returned instead, which makes the Introspector fall
         // back to reflection for FilterImpl's properties.
         propertyDescriptors = null;
      }
   }
       
   public FilterImplBeanInfo() {
      
   }
   
   public PropertyDescriptor[] getPropertyDescriptors() {
      return propertyDescriptors;
   }
   
}
