package com.telletro.prop;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ReflectionTools {

    /**
     * Allows to you make the following call:
     * <code>
     * Thread[] s = new Thread[5];
     * Object[] names = invokeOnElements(s, "getName");
     * </code>
     * The result holds the return values in the same index order as in s; null elements give null.
     * @param t The array of Objects of the same type
     * @param name The name of the method you wish to invoke.
     * @return an Object[] containing the return data for the given method.
     * @throws java.lang.SecurityException
     * @throws java.lang.NoSuchMethodException
     * @throws java.lang.IllegalArgumentException
     * @throws java.lang.IllegalAccessException
     * @throws java.lang.reflect.InvocationTargetException
     */
    public static final Object[] invokeOnElements(Object[]t, String name) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // The method is looked up on the array's component type and must be public with no
        // parameters. invoke still dispatches to each element's override.
        Method m = t.getClass().getComponentType().getMethod(name);
        // Primitive return types are boxed because the result must be an Object array; for
        // example, an int getter yields an Integer[].
        Object[] results = (Object[])Array.newInstance(boxedIfPrimitive(m.getReturnType()), t.length);
        Object[] noArgs = new Object[0];
        for (int i = 0;i<t.length;i++){
            if (t[i] == null){
                results[i] = null;
            } else {
                results[i] = m.invoke(t[i],noArgs);
            }
        }
        return results;        
    }

    /**
     * Each row pairs a primitive with its wrapper; both lookup maps are built from this table.
     */
    private static final Class[][] primitives = new Class[][] {
        new Class[] { boolean.class, Boolean.class },
        new Class[] { byte.class, Byte.class },
        new Class[] { char.class, Character.class },
        new Class[] { short.class, Short.class },
        new Class[] { int.class, Integer.class },
        new Class[] { long.class, Long.class },
        new Class[] { float.class, Float.class },
        new Class[] { double.class, Double.class }    			
    };

    /**
     * Returns the default value of the given primitive or boxed primitive.
     * If the class is neither, null is returned.
     */
    public static final Object defaultValue(Class cls) {
        // Normalising first gives a wrapper the same default as its primitive, e.g. Integer.class
        // yields 0.
        cls = primitiveIfBoxed(cls);
        if (boolean.class.equals(cls)) {
            // Autoboxed, so each branch returns the wrapper object.
            return false;
        } else if (byte.class.equals(cls)) {
            return (byte) 0;
        } else if (char.class.equals(cls)) {
            return (char) 0;
        } else if (short.class.equals(cls)) {
            return (short) 0;
        } else if (int.class.equals(cls)) {
            return (int) 0;
        } else if (long.class.equals(cls)) {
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
     * Map primitive type items to their boxed equivalents.
     */
    private static final Map<Class, Class> primitiveToBoxed = new HashMap<Class, Class>();

    /**
     * Map boxed primitives to their non-boxed equivalents.
     */
    private static final Map<Class, Class> boxedToPrimitive = new HashMap<Class, Class>();

    static {
        // Static initialisers run in textual order, so the table and both maps already exist here.
        for (int i = 0; i < primitives.length; i++) {
            primitiveToBoxed.put(primitives[i][0], primitives[i][1]);
            boxedToPrimitive.put(primitives[i][1], primitives[i][0]);
        }
    }

    /**
     * If a boxed primitive is passed it its associated primitive class is returned.
     * If a primitive is passed it is returned.  Anything else is returned as-is.
     */
    public static final Class primitiveIfBoxed(Class cls) {
        if (boxedToPrimitive.containsKey(cls)) {
            return boxedToPrimitive.get(cls);
        }
        return cls;
    }

    /**
     * If a primitive is passed, its associated boxed class is returned,
     * Otherwise whatever you passed is given back to you.
     */
    public static final Class boxedIfPrimitive(Class cls) {
        if (primitiveToBoxed.containsKey(cls)) {
            return primitiveToBoxed.get(cls);
        }
        return cls;
    }
}
