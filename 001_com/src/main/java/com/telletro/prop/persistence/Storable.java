package com.telletro.prop.persistence;

/**
 * A <tt>Storable</tt> will return a unique identifier that it can be stored
 * in the system as-is
 */
public interface Storable {
	/**
	 * Must be unique per stored instance, as the type description requires.
	 */
	String getId();
}
