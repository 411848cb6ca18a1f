package com.telletro.prop.io;

import java.io.File;

/**
 * This is an Interface to notify Subscribers about a file change event
 * 
 */
public interface FileListener{

    /**
     * Listener interface through which to inform the class that listens to file changes
     * @param changedFile The changed file
     */
   public void fileChanged(final File changedFile);

}
