/*
 * Callback receiving the fully qualified name of a sentinel class whose file changed.
 */
package com.telletro.prop;

public interface ApplicationClassLoaderListener {

    void classDefinitionChanged(String fullClassName);

}
