package com.altemex.util;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Place for methods for doing various things involving 
 * Java's Reflection API.
 */
public class ReflectionTools {
	/**
	 * Invoke the named no-argument method on each element of the given
	 * array, collecting the results; null elements yield null results.
	 * 
	 * @param t
	 * @param name
	 * @return
	 */
	public static final Object[] invokeOnElements(final Object[] t, final String name) 
			throws SecurityException, NoSuchMethodException, 
			IllegalArgumentException, IllegalAccessException, 
			InvocationTargetException {
		// The method is looked up on the array's declared component type, not on each element's
		// runtime class, so only public methods of that type are found.
		final Method m = t.getClass().getComponentType().getMethod(name);
		Object[] results = 
			(Object[]) Array.newInstance(boxedIfPrimitive(m.getReturnType()), t.length);
		final Object[] noArgs = new Object[0];
		for (int i=0; i<t.length; i++) {
			if (null == t[i]) {
				results[i] = null;
				
			} else {
				results[i] = m.invoke(t[i], noArgs);
			}
		}
		return results;
	}
	
	/**
	 * Each row pairs a primitive with its wrapper. Both lookup maps are filled from this table, so
	 * it must stay declared above the static block; static initializers run in textual order.
	 */
	private static final Class[][] primitives = new Class[][] {
		new Class[] { boolean.class, Boolean.class },
		new Class[] { byte.class, Byte.class },
		new Class[] { char.class, Character.class },
		new Class[] { short.class, Short.class },
		new Class[] { int.class, Integer.class },
		new Class[] { long.class, Long.class },
		new Class[] { float.class, Float.class },
		new Class[] { double.class, Double.class },
	};
	
	/**
	 * Given a {@link Class} object, return an object of that 
	 * type initialized with a "default" value.
	 * 
	 * @param cls
	 * @return
	 */
	public static final Object defaultValue(Class cls) {
		// Wrappers are mapped to their primitive first, so Integer.class also yields 0. Every
		// other class yields null.
		cls = ReflectionTools.primitiveIfBoxed(cls);
		if (boolean.class.equals(cls)) {
			return false;

		} else if (byte.class.equals(cls)) {
			return (byte) 0;

		} else if (char.class.equals(cls)) {
			return (char) 0;

		} else if (short.class.equals(cls)) {
			return (short) 0;

		} else if (int.class.equals(cls)) {
			return 0;

		} else if (long.class.equals(cls)) {
			// The casts make each value box as the matching wrapper. A plain 0 here would box to
			// an Integer, not a Long.
			return (long) 0;

		} else if (float.class.equals(cls)) {
			return (float) 0;

		} else if (double.class.equals(cls)) {
			return (double) 0;

		} else {
			return null;
		}
	}
	
	/**
	 * Static map for converting primitive classes to
	 * their boxed counterpart.
	 */
	private static final Map<Class,Class> primitiveToBoxed = new HashMap<Class, Class>();
	
	/**
	 * Static map for converting boxed primitive classes to
	 * their primitive counterpart.
	 */
	private static final Map<Class,Class> boxedToPrimitive = new HashMap<Class, Class>();
	
	/*
	 * The static initializer to populate our static maps.
	 */
	static {
		// The two maps are exact inverses, one entry per primitive.
		for (int i=0; i<primitives.length; i++) {
			primitiveToBoxed.put(primitives[i][0], primitives[i][1]);
			boxedToPrimitive.put(primitives[i][1], primitives[i][0]);
		}
	}
	
	/**
	 * Given a {@link Class} object, if it represents a boxed primitive,
	 * return the primitive class instead, else the elemental class object
	 * that was given.  This is useful for making comparisons with 
	 * {@link Method} arguments (i.e. .getParameterTypes()).
	 * 
	 * @param cls
	 * @return the object that represents the primitive for boxed primitives,
	 *   else just the given {@link Class} object.
	 */
	public static final Class primitiveIfBoxed(final Class cls) {
		if (boxedToPrimitive.containsKey(cls)) return boxedToPrimitive.get(cls);
		return cls;
	}
	
	/**
	 * Given a {@link Class} object, if it represents a primitive,
	 * return the boxed class instead, else the elemental class object
	 * that was given.  This is useful for making comparisons with 
	 * {@link Method} arguments (i.e. .getParameterTypes()).
	 * 
	 * @param cls
	 * @return the object that represents the boxed for primitives,
	 *   else just the given {@link Class} object.
	 */
	public static final Class boxedIfPrimitive(final Class cls) {
		if (primitiveToBoxed.containsKey(cls)) return primitiveToBoxed.get(cls);
		return cls;
	}
}
