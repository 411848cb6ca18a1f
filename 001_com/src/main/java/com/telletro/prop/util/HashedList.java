package com.telletro.prop.util;

import java.util.List;

/**
 * A list whose lookups go through an element-to-position index.
 */
public interface HashedList<T> extends List<T> {
	
	/**
	 * Redo the index for this hashed array list if rebuild doesn't happen
	 * automatically
	 */
	void reIndex();
	
}
