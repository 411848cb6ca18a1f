/*
 * Names a column by a dot-separated chain of public no-argument method names, compared and hashed
 * by that string. For example, a key of a.b calls a() and then b() on its result. create checks
 * that each method exists on the return type of the one before and throws an unchecked exception
 * otherwise. get invokes the chain on an object and returns null as soon as a link yields null.
 */
package com.telletro.prop.model.table;

import java.lang.reflect.Method;

/**
 * Implements ColumnKey
 */
public class ColumnKeyImpl implements ColumnKey {	
	
	public ColumnKeyImpl(String key) {
		this.key = key;
	}
	
	private final String key;
	
	public int hashCode() {
		return key.hashCode();
	}

	public boolean equals(Object obj) {
		return obj instanceof ColumnKeyImpl && key.equals(((ColumnKeyImpl)obj).key);
	}
	
	public String toString() {
		return key;
	}
	
	public static ColumnKey create(String getter, Class<?> cls) {
		String[] getters = getter.split("\\.");
			
		try {
			Method m = null;
			for (int i = 0; i < getters.length; i++) {
				m = cls.getMethod(getters[i]);
				cls = m.getReturnType();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return new ColumnKeyImpl(getter);
	}
	
	public static Object get(ColumnKey ck, Object obj) {
		if (ck instanceof ColumnKeyImpl) {
			String[] getters = ((ColumnKeyImpl)ck).key.split("\\.");
			Class<?> cls = null;
			Method m = null;
			try {
				cls = obj.getClass();
				for (int i = 0; i < getters.length; i++) {
					if (obj == null) return null;
					m = cls.getMethod(getters[i]);
					obj = m.invoke(obj);
					cls = m.getReturnType();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return obj;
		}
		return null;
	}
}
