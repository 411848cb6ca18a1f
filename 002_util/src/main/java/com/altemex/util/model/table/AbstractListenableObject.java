/*
 * Base for objects that tell registered ObjectListeners when they change, are destroyed or report
 * an error, and that can belong to one ObjectListTableModel parent at a time. Listeners sit in a
 * synchronized set. Each fire method takes a snapshot array of that set, calls every listener in
 * it, and removes any listener whose callback throws an Exception.
 */
package com.altemex.util.model.table;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractListenableObject<T extends ListenableObject> implements ListenableObject {

	private final transient Set<ObjectListener<T>> listeners = Collections.synchronizedSet( new HashSet<ObjectListener<T>>() );
	/**
	 * Per-thread snapshot buffer. toArray fills it when it is large enough and puts null right
	 * after the last listener, so the fire loops stop at the first null.
	 */
	private final transient ThreadLocal<ObjectListener<?>[]> listenersArray = new ThreadLocal<ObjectListener<?>[]>();
	private final transient boolean removeMisbehavedListeners;

	private ObjectListTableModel parent;
	
	@Override
	public ObjectListTableModel getParent() {
		return parent;
	}

	@Override
	public void setParent(ObjectListTableModel parent) {
		// A parent can be set only when none is held, and null clears it. Moving an object
		// therefore takes setParent(null) before setParent(newParent).
		if (this.parent != null && parent != null)
			throw new IllegalStateException("I already have a parent.  Please remove me before adding me to a new collection.");
		this.parent = parent;
	}
	
	public AbstractListenableObject() {
		this(true);
	}
	
	public AbstractListenableObject( boolean removeMisbehavedListeners ) {
		this.removeMisbehavedListeners = removeMisbehavedListeners;
	}

	@Override
	public void addListener( ObjectListener listener ) {
		listeners.add( listener );
	}

	@Override
	public void removeListener( ObjectListener listener ) {
		listeners.remove( listener );
	}
	
	protected ObjectListener[] listeners() {
        ObjectListener[] myListeners = listenersArray.get();
        if (myListeners == null) 
        	myListeners = new ObjectListener[0];
        // When the set has grown, toArray returns a new larger array, which is kept for this
        // thread's next call. After the set shrinks, old entries may remain beyond the null
        // marker.
        myListeners = listeners.toArray( myListeners );
        listenersArray.set( myListeners );
        return myListeners;
	}

	protected void fireObjectChanged( T obj, Object moreinfo ) {
		fireObjectChanged( obj, moreinfo, false );
	}
	
	@SuppressWarnings("unchecked")
	protected void fireObjectChanged( T obj, Object moreinfo, boolean transientStateChange ) {
        ObjectListener[] listeners = listeners();
		// Removing a failing listener changes the set, not this snapshot, so the loop carries on
		// over the listeners captured at the start.
		for( int i = 0; i < listeners.length && listeners[i] != null; i++ ) {
			ObjectListener<T> listener = listeners[i];
			try {
				listener.objectChanged( obj, moreinfo, transientStateChange );
			} catch( Exception re ) {
				System.err.println( "AbstractListenableObject removing listener because of" );
				re.printStackTrace();
				removeListener( listener );
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	protected void fireObjectDestroyed( T obj, Object moreinfo ) {
        ObjectListener[] listeners = listeners();
		for( int i = 0; i < listeners.length && listeners[i] != null; i++ ) {
			ObjectListener<T> listener = listeners[i];
			try {
				listener.objectDestroyed( obj, moreinfo );
			} catch( Exception re ) {
				System.err.println( "AbstractListenableObject removing a listener because of" );
				re.printStackTrace();
				removeListener( listener );
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	protected void fireObjectError( T obj, Object moreinfo ) {
		ObjectListener[] listeners = listeners();
		for( int i = 0; i < listeners.length && listeners[i] != null; i++ ) {
			ObjectListener<T> listener = listeners[i];
			try {
				listener.objectError( obj, moreinfo );
			} catch( Exception re ) {
				System.err.println( "AbstractListenableObject removing a listener because of" );
				re.printStackTrace();
				removeListener( listener );
			}
		}
	}

}
