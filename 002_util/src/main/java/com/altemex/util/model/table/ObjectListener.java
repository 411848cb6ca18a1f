/*
 * Callbacks an object sends its owner on change, destruction or error.
 */
package com.altemex.util.model.table;

public interface ObjectListener<T extends ListenableObject> {
	void objectChanged(T object, Object moreInfo,boolean transientStateChange);
	void objectDestroyed(T object, Object moreinfo);
	void objectError(T object, Object moreinfo);
}
