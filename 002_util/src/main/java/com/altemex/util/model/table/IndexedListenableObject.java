/*
 * Declares a listenable object that exposes a key, which indexed table models use to look it up.
 */
package com.altemex.util.model.table;

public interface IndexedListenableObject extends ListenableObject {
	public abstract Object getKey();
}
