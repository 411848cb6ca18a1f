/*
 * Keeps an ArrayList alongside a HashMap from element to position, so contains, containsAll and
 * indexOf become map lookups. Only reIndex rebuilds the map, and clear empties it. The add, remove
 * and set overrides just delegate to ArrayList, so after any of them the caller runs reIndex
 * before relying on the lookups.
 */
package com.telletro.prop.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HashedArrayList<T> extends ArrayList<T> implements HashedList<T> {
	
	private final Map<T,Integer> index;
	
	public HashedArrayList() {
		super();
		// The table starts at 16384 buckets (10000 rounded up to a power of two) and resizes past
		// 8192 entries at load factor 0.5.
		index = new HashMap<T,Integer>(10000, (float).5);
	}
	
	@Override
	public void reIndex() {
		index.clear();
		// Later positions overwrite earlier ones, so with duplicates indexOf reports the last
		// occurrence. For [5,7,5] the map ends as {5:2, 7:1}, and indexOf(5) is 2, not 0 as in
		// ArrayList.
		for (int i = 0; i<size();i++)
			index.put(get(i),i);
	}
	
	@Override
	public boolean add(T o) {
		boolean ret = super.add(o);
		return ret;
	}
	
	@Override
	public void add(int i, T o) {
		super.add(i,o);
	}
	
	@Override
	public boolean addAll(Collection<? extends T> c) {
		boolean ret = super.addAll(c);
		return ret;
	}
	
	@Override
	public boolean addAll(int i, Collection<? extends T> c) {
		boolean ret = super.addAll(i,c);
		return ret;
	}
	
	@Override 
	public void clear() {
		super.clear();
		index.clear();
	}
	
	@Override 
	public boolean contains(Object elem) {
		return index.keySet().contains(elem);
	}
	
	@Override 
	public boolean containsAll(Collection<?> c) {
		return index.keySet().containsAll(c);
	}
	
	@Override 
	public T remove(int i) {		
		T t = super.remove(i);
		return t;
	}
	
	@Override 
	public boolean remove(Object o) {
		boolean ret = super.remove(o);
		return ret;
	}
	
	@Override 
	public boolean removeAll(Collection<?> c) {		
		boolean ret = super.removeAll(c);
		return ret;
	}
	
	@Override 
	public boolean retainAll(Collection<?> c) {		
		boolean ret = super.retainAll(c);
		return ret;
	}
	
	@Override 
	public T set(int i, T element) {
		T t = super.set(i,element);
		return t;
	}
	
	@Override 
    public int indexOf(Object elem) {
		return index.containsKey(elem) ? index.get(elem) : -1;
	}

	
	@SuppressWarnings("rawtypes")
	private static void print(List l) {
		System.out.println("=======");
		for (int i = 0; i<l.size(); i++)
			System.out.println(i+"->"+l.get(i)+" indexOf("+l.get(i)+")="+l.indexOf(l.get(i)));
	}
	
	public static void main(String[] args) {
		List<Integer> l = new HashedArrayList<Integer>();
		l.add(0);
		l.add(1);
		print(l);
		for (int i = l.size()-1; i>=0; i--) {
			l.set(i,l.get(i)+1);
			print(l);
		}
		l.add(0,0);
		print(l);
	}
	

}
