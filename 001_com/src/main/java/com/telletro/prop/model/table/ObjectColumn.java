package com.telletro.prop.model.table;

import com.telletro.prop.ReflectionTools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Column that returns a simple attribute of an object any level deep using
 * reflection (relatively slow).
 *
 */
public class ObjectColumn {

	private String columnName;

	private Class<?> columnClass;
	
	/**
	 * One getter per link of the dotted chain, so "owner.name" resolves to getOwner then getName;
	 * null for the identity column "this".
	 */
	private Method[] crabGetter;

	/**
	 * Null when the column is identity, ends in toString, or any link lacks a matching method;
	 * that makes the column read-only.
	 */
	private Method[] crabSetter;
	
	private Object[][] arguments;
	
	private RenderableTableModel.ColumnType columnType;
	
	/**
	 * flag to indicate if this is a never changing identity.
	 */
	private boolean identity;
	
	/**
	 * Set after init because buildKey reads crabGetter.
	 */
	private final String key;

	/**
     * build a key for the columns set as methodName.methodName...methodName.<br>
     * To be used to optimize comparison.
	 */
	private String buildKey() {
	    // identity columns have no getters
	    if (crabGetter == null) {
	        return "this";
	    }
	    StringBuilder sb = new StringBuilder();
	    for (Method m: crabGetter) {
	        sb.append(m.getName()).append(".");
	    }
	    // Drops the trailing dot, so "getOwner.getName." becomes "getOwner.getName".
	    sb.delete(sb.length()-1,sb.length());
	    return sb.toString();
	}
	
	/**
	 * 
	 * 
	 * @param classs
	 * @param columnName
	 * @param methodName
	 * @param arguments
	 */
	ObjectColumn(Class<?> classs, String columnName,
			String methodName, Object[] arguments, RenderableTableModel.ColumnType columnType) {
		// Null arguments are treated as none.
		if(arguments == null) arguments = new Object[] {};
		String[] methodNames = methodName.split("\\.");
		// Every link gets the same argument array, so "a.b" with {1} passes 1 to both getters.
		Object[][] argumentss = new Object[methodNames.length][arguments.length];
		for(int i = 0; i < argumentss.length; i++) {
			argumentss[i] = arguments;
		}
		init(classs, columnName, methodNames, argumentss, columnType);
		key = buildKey();
	}

	ObjectColumn(Class<?> classs, String columnName,
			String[] methodNames, Object[][] arguments, RenderableTableModel.ColumnType columnType) {
		init(classs, columnName, methodNames, arguments, columnType);
		key = buildKey();
	}
	
	/**
	 * 
	 * create an ObjectColumn based on a classname, columnName, an array of method names and argument array
	 * 
	 * @param classs
     * @param columnName
	 * @param methodNames
	 * @param arguments
	 */
	private void init(Class<?> classs, String columnName,
			String[] methodNames, Object[][] arguments, RenderableTableModel.ColumnType columnType) {
		this.columnName = columnName;
		this.arguments = arguments;
		this.columnType = columnType;

		// are we an identity
		identity = methodNames.length == 1 && "this".equals(methodNames[0]);
		
		// initiate the new Methods arrays
		crabGetter = new Method[methodNames.length];
		crabSetter = new Method[methodNames.length];
		
		// translate arguments array into the Class-es for the methods
		Class<?>[][] argTypes = new Class[arguments.length][];
		for(int i = 0; i < arguments.length; i++) {
			argTypes[i] = new Class[arguments[i].length];
			for(int ii = 0; ii < arguments[i].length; ii++) {
				// Argument elements must be non-null. A boxed runtime class maps to its primitive,
				// so an Integer argument looks up a method taking int.
				argTypes[i][ii] = ReflectionTools.primitiveIfBoxed(arguments[i][ii].getClass());
			}
		}
		// keep internal class that we use to resolve the method
		if (identity) { // we call this object
			// The identity column has no getter, and its class is the row class itself.
			this.crabGetter = null; // reset to null to we are unambiguous
			this.columnClass = classs; // identity forces the class
		} else { // we find the attribute to report on 
			Class<?> c2 = classs;
			// find the getter for the method chain
			for (int i = 0; i < methodNames.length; i++) {
				try {
					try {
						// The exact name is tried first. On failure, "toString" is looked up on
						// Object, otherwise "get" plus the capitalised name, so "name" becomes
						// "getName". methodNames is rewritten in place, and the setter pass relies
						// on that.
						crabGetter[i] = c2.getMethod(methodNames[i], argTypes[i]);
					} catch (NoSuchMethodException nsme) {
						// maybe you are missing the get at the front
						// unless you call toString()
						if("toString".equals(methodNames[i])) {
							methodNames[i] = methodNames[i];
							c2 = Object.class;
						} else {
							methodNames[i] = "get" + Character.toUpperCase(methodNames[i].charAt(0)) + methodNames[i].substring(1);
						}
						crabGetter[i] = c2.getMethod(methodNames[i], argTypes[i]);
						// change the name to the getter
						methodNames[i] = crabGetter[i].getName();
					}
				} catch (SecurityException e) {
					// A getter missing under both names fails construction.
					throw new RuntimeException(e);
				} catch (NoSuchMethodException e) {
					// error, raise the exception
					throw new RuntimeException(e);
				}
				// get the return type for the next object (unless this was the last one)
				c2 = crabGetter[i].getReturnType(); // next field class
			}
			// Primitive return types are boxed, so an int getter gives an Integer column class.
			this.columnClass = ReflectionTools.boxedIfPrimitive(c2);
		}
		if (!identity) { // we have some setter
			Class<?> c2 = classs;
			// find the setter for the method chain
			for (int i = 0; i < methodNames.length; i++) {
				try {
					// Intermediate links reuse the getter name to reach the object that owns the
					// setter; only the last link is a setter.
					if (i == methodNames.length - 1) {
						// find the column class for the setter
						if ("toString".equals(methodNames[i])) { // not a writable object
							crabSetter = null;
							return;
						}
						String setterName = setterNameFor(methodNames[i]);
						try { // try for the boxed type first
            				// The boxed parameter type is tried before the primitive, so for an
            				// Integer column setX(Integer) wins over setX(int).
            				this.crabSetter[i] = c2.getMethod(setterName, 
            						new Class[] { columnClass });
						} catch (NoSuchMethodException nsme) {
							this.crabSetter[i] = c2.getMethod(setterName,
									new Class[] { ReflectionTools.primitiveIfBoxed(columnClass) });
						}
					} else {
            			this.crabSetter[i] = c2.getMethod(methodNames[i], argTypes[i]);
					}
				} catch (SecurityException dontCare) {
					// not writable
				    crabSetter = null;
					return;
				} catch (NoSuchMethodException dontcare) {
				    crabSetter = null;
					return;
				}
				// get the return type for the next object (unless this was the last one)
				c2 = crabSetter[i].getReturnType(); // next field class
			}
		} else {
		    crabSetter = null; 
		}
	}

	/**
	 * derive the setter name from a getter name.
	 */
	private static String setterNameFor(String getterName) {
		// "isActive" becomes "setActive"; otherwise the first letter is replaced, so "getName"
		// becomes "setName".
		if (getterName.length() > 2 && getterName.startsWith("is")
				&& Character.isUpperCase(getterName.charAt(2))) {
			return "set" + getterName.substring(2);
		}
		return "s" + getterName.substring(1);
	}

	/**
	 * returns a key to identify this column
	 * 
	 * @return composite of the getter method names, no arguments
	 */
	public String getKey() {
		return key;
	}
	public String getColumnName() {
		return columnName;
	}

	public Class<?> getColumnClass() {
		return columnClass;
	}

	public boolean isCellEditable() {
	    // Editable only when a setter chain was resolved.
	    if (crabSetter!=null && crabSetter.length>0 && crabSetter[0]!=null)  {
			return true;
		}else  {
			return false;
		}
	}

	/**
	 * set a value on the target
	 * 
	 * @param aValue the value to set
	 * @param target the object to set the data on
	 */
	public void setValue(Object aValue, ListenableObject target) {
		// Checked before the identity test, so a null target throws even for identity columns.
		if (target == null) {
			throw new IllegalArgumentException("No object found.");
		}
		if (identity) {
			return; // nothing to set for cell being written
		}
        Method[] setters = crabSetter;
		if (setters!=null) {
            Object obj = target;
		    for (int i = 0; i < setters.length; i++) { // for each of the links in the chain
				try {
					if (i == setters.length - 1) { // last one, set the value
						setters[i].invoke(obj, new Object[] { aValue });
					} else { // recurse down the chain
						// Intermediate links call getters with that link's arguments; the last
						// setter receives only aValue.
						obj = setters[i].invoke(obj, arguments[i]);
					}
				} catch (IllegalArgumentException e) {
					// Reflective failures surface as unchecked exceptions.
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e);
				}
			}
            return;
		}
	}

	/**
	 * return object value for this object.
	 * 
	 * @return object value
	 */
	public Object getValue(ListenableObject target) {
	    // Identity returns the target before the null check, so a null target gives null.
	    if (identity) {
	        return target;
	    }
		if (target == null) {
			return null;
		}
		final Method[] getters = crabGetter;
		Object obj = target;
		for (int i = 0; i < getters.length; i++) { // for each of the links in the chain
			try {
				obj = getters[i].invoke(obj, arguments[i]);
				// A null anywhere along the chain yields null instead of failing on the next link.
				if (obj == null) {
					return null;
				}
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}
		}
		return obj;
	}

    /**
     * get the rendering type of this column.
     * @return the rendering type of this column
     */
    public RenderableTableModel.ColumnType getType() {
        return columnType;
    }
    
}
