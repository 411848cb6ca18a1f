/*
 * Thread group that hands each uncaught exception from its threads to every registered listener,
 * then applies the usual ThreadGroup handling.
 */
package com.altemex.util.gui;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ExceptionBroadcastThreadGroup extends ThreadGroup {
	private Set<ExceptionListener> listeners = Collections.synchronizedSet(new HashSet<ExceptionListener>());
	public ExceptionBroadcastThreadGroup(String name) {
		super(name);
	}

	public ExceptionBroadcastThreadGroup(ThreadGroup parent, String name) {
		super(parent, name);
	}


	public void addExceptionListener(ExceptionListener el){
		listeners.add(el);
	}

	public void removeExceptionListener(ExceptionListener el){
		listeners.remove(el);
	}	

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// Copies the set first, so listeners can be added or removed while the loop runs.
		ExceptionListener[] snapshot = listeners.toArray(new ExceptionListener[0]);
		try {
			for (ExceptionListener listener : snapshot){
				listener.handleException(t,e);
			}
		} finally {
			// Placed in finally so the inherited handling still runs even if a listener throws.
			super.uncaughtException(t, e);
		}
	}
}
