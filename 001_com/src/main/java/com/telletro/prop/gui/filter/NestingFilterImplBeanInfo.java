/*
 * Bean metadata for NestingFilterImpl that exposes only two properties, operatorName and
 * filtersAsArray, to bean introspection and property editors.
 */
package com.telletro.prop.gui.filter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class NestingFilterImplBeanInfo extends SimpleBeanInfo
{
    
    private static final int propertyCount = 2;
    private static PropertyDescriptor[] propertyDescriptors = 
            new PropertyDescriptor[propertyCount];

    static
    {
        try
        {
            propertyDescriptors[0] = 
                new PropertyDescriptor("operatorName", NestingFilterImpl.class);
            propertyDescriptors[1] = 
                new PropertyDescriptor("filtersAsArray", NestingFilterImpl.class);
        } catch (IntrospectionException ie)
        {
            // If a descriptor cannot be built, the error is printed and that array slot stays
            // null.
            ie.printStackTrace();
        }
    }

    public PropertyDescriptor[] getPropertyDescriptors()
    {
      return propertyDescriptors;
    }

}
