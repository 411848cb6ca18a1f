/*
 * Keeps a static pool of Object arrays grouped by length, so alloc can hand back an array that
 * free returned earlier. Both methods lock the class and share one map. Reused arrays keep
 * whatever they held when freed.
 */
package com.telletro.prop.model.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * pool of object arrays, kept per array length, so freed arrays can be reused.
 */
public class ObjectArrayFactory {

    /**
     * Map from array length to arrays waiting for reuse. The list for a length is created on first
     * use and kept even once empty.
     */
    private static final Map<Integer,List<Object[]>> arrays = new HashMap<Integer,List<Object[]>>();
    
    public synchronized static Object[] alloc(int cnt) {
        List<Object[]> l = arrays.get(cnt);
        if (l==null) {
            l = new ArrayList<Object[]>();
            arrays.put(cnt, l);
        }
        if (l.isEmpty()) {
            return new Object[cnt];
        } else {
            // Gives out the oldest freed array of this length first.
            return l.remove(0);
        }
    }
    
    public synchronized static void free(Object[] objArr) {
        // Null is ignored, so callers may free without checking.
        if (objArr==null)
            return;
        List<Object[]> l = arrays.get(objArr.length);
        if (l==null) {
            l = new ArrayList<Object[]>();
            arrays.put(objArr.length,l);
        }
        l.add(objArr);
    }
}
