/*
 * Keeps distinct elements sorted by natural order in an ArrayList; add skips elements already
 * present and inserts new ones at their binary-search position, returning the index either way.
 */
package com.telletro.prop.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SortedHashList<T extends Comparable<? super T>> {
	public int add(T o) {
		if (!list.contains(o)) {
			int index = Collections.binarySearch(list, o);
			// A negative result encodes the insertion point as -(point)-1, so -3 becomes index 2.
			if (index < 0) index = -index-1;
			list.add(index,o);
			return index;
		}
		return indexOf(o);
		
	}

	public void clear() {
		list.clear();
	}

	public boolean contains(Object elem) {
		return list.contains(elem);
	}
	
	public T get(int idx) {
		return list.get(idx);
	}

	public int indexOf(Object elem) {
		return list.indexOf(elem);
	}

	/**
	 * Returns -1 and leaves the list unchanged when o is absent.
	 */
	public int removeValue(T o) {
		int index = indexOf(o);
		list.remove(o);
		return index;
	}

	

	public int size() {
		return list.size();
	}

	private List<T> list = new ArrayList<T>();
}
