/*
 * Pools Object arrays by length so they can be reused. alloc takes a freed array of the requested
 * length or makes a new one, and free returns one to its pool.
 */
package com.altemex.util.model.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectArrayFactory {

	private static final Map<Integer,List<Object[]>> arrays = new HashMap<Integer,List<Object[]>>();
	
	public synchronized static Object[] alloc (int cnt) {
		List<Object[]> list = arrays.get(cnt);
		if (list == null) {
			list = new ArrayList<Object[]>();
			arrays.put(cnt, list);
		}
		if (list.isEmpty()) {
			return new Object[cnt];
		} else {
			// A reused array still holds whatever it held when it was freed.
			return list.remove(0);
		}
	}
	
	public synchronized static void free (Object[] objArr) {
		if (objArr == null) {
			return;
		}
		List<Object[]> list = arrays.get(objArr.length);
		if (list == null) {
			list = new ArrayList<Object[]>();
			arrays.put(objArr.length, list);
		}
		list.add(objArr);
		return;
	}
	
}
