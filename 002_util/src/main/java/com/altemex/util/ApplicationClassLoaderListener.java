/*
 * Callback receiving the sentinel class name whose class file or jar changed.
 */
package com.altemex.util;

public interface ApplicationClassLoaderListener 
{
	public void classDefinitionChanged(String name);
}
