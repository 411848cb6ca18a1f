/*
 * Passes every uncaught exception from this group's threads to each registered ExceptionListener,
 * then to the normal ThreadGroup handling.
 */
package com.telletro.prop.gui;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ExceptionBroadcastThreadGroup extends ThreadGroup {
	private Set<ExceptionListener> listeners=Collections.synchronizedSet(new HashSet<ExceptionListener>());
    
	public ExceptionBroadcastThreadGroup(String name) {
        super(name);
    }

    public ExceptionBroadcastThreadGroup(ThreadGroup parent, String name) {
        super(parent, name);
    }
    
    /**
     * ExceptionListeners can be added at will.
     * @param el
     */
    public void addExceptionListener(ExceptionListener el) {
    	listeners.add(el);
    }
    
    /**
     * ExceptionListeners can be removed at will.
     * @param el
     */
    public void removeExceptionListener(ExceptionListener el) {
    	listeners.remove(el);
    }
    
	public void uncaughtException(Thread t,Throwable e) {
		// Works on an array copy, so listeners can be added or removed while the loop runs; call
		// order follows the HashSet.
		ExceptionListener[] l=listeners.toArray(new ExceptionListener[0]);
		try {
			for (ExceptionListener el:l) {
				el.handleException(t,e);
			}
		} finally {
			// The finally runs the default handling even when a listener throws; that throw still
			// propagates afterwards.
			super.uncaughtException(t,e);
		}
	}
}
