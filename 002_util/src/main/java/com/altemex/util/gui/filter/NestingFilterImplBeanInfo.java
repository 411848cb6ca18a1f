/*
 * Tells JavaBeans introspection that NestingFilterImpl exposes two properties, operatorName and
 * filtersAsArray, backed by their get/set method pairs. The descriptors are built once in a static
 * initializer, and the same array is returned on every call.
 */
package com.altemex.util.gui.filter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class NestingFilterImplBeanInfo extends SimpleBeanInfo {
        
    private static PropertyDescriptor[] propertyDescriptors;
    private final static int propertyCount = 2;
    static {
        try {
            propertyDescriptors = new PropertyDescriptor[2];
            propertyDescriptors[0] = new PropertyDescriptor("operatorName", NestingFilterImpl.class);
            propertyDescriptors[1] = new PropertyDescriptor("filtersAsArray", NestingFilterImpl.class);
        } catch (IntrospectionException ie) { 
            ie.printStackTrace();  
        } 
    }
    
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        return propertyDescriptors;
    }
}
