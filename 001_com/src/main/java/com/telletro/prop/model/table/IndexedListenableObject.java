package com.telletro.prop.model.table;

public interface IndexedListenableObject extends ListenableObject {
	/**
	 * Used as a HashMap key by the indexed model, so it must not change while the object is in the
	 * model.
	 */
	Object getKey(); // this has to be a read only key!
}
