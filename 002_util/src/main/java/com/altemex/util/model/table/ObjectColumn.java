/*
 * Describes one table column whose value is read from a row object by a chain of reflective getter
 * calls. Each dotted step of the method name resolves to a method, trying the bare name first and
 * then a "get" form. A second pass finds the matching setter for the last step. The column is
 * editable only when that setter is found.
 */
package com.altemex.util.model.table;

import com.altemex.util.ReflectionTools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ObjectColumn {

	private String columnName;
	private Method[] crabGetter;
	private Method[] crabSetter;
	private Class<?> columnClass;
	private Object[][] arguments;
	private RenderableTableModel.ColumnType columnType;
	private boolean identity;
	/**
	 * Built from the resolved getter names, so "price" becomes "getPrice"; "this" for the identity
	 * column.
	 */
	private final String key;
	
	private String buildKey () {
		if (identity) {
			return "this";
		}
		StringBuilder sb = new StringBuilder();
		for (Method m : crabGetter) {
			sb.append(m.getName()).append(".");
		}
		// Drops the trailing dot; the split always yields at least one name.
		sb.delete(sb.length() - 1, sb.length());
		return sb.toString();
	}
	
	ObjectColumn (Class<?> clazz,String columnName,String methodName,Object[] arguments,RenderableTableModel.ColumnType columnType) {
		if (arguments == null) {
			arguments = new Object[0];
		}
		// Every step of a dotted chain gets the same argument array.
		String[] methodNames = methodName.split("\\.");
		Object[][] argumentss = new Object[methodNames.length][];
		for (int i = 0; i < argumentss.length; i++) {
			argumentss[i] = arguments;
		}
		init(clazz,columnName,methodNames,argumentss,columnType);
		// Must follow init, since buildKey reads identity and crabGetter.
		key = buildKey();
	}
	
	ObjectColumn (Class<?> clazz,String columnName,String[] methodNames,Object[][] arguments,RenderableTableModel.ColumnType columnType) {
		init(clazz,columnName,methodNames,arguments,columnType);
		key = buildKey();
	}
	
	private void init (Class<?> clazz,String columnName,String[] methodNames,Object[][] arguments,RenderableTableModel.ColumnType columnType) {
		this.columnName = columnName;
		this.arguments = arguments;
		this.columnType = columnType;
		// The name "this" makes the row object itself the value, with no getters or setters.
		identity = methodNames.length == 1 && "this".equals(methodNames[0]);
		crabGetter = new Method[methodNames.length];
		crabSetter = new Method[methodNames.length];
		Class<?>[][] argTypes = new Class<?>[arguments.length][];
		for (int i = 0; i < arguments.length; i++) {
			argTypes[i] = new Class<?>[arguments[i].length];
			for (int j = 0; j < arguments[i].length; j++) {
				// Argument elements must be non-null; boxed types become primitive so an Integer
				// matches an int parameter.
				argTypes[i][j] = ReflectionTools.primitiveIfBoxed(arguments[i][j].getClass());
			}
		}
		if (!identity) {
			Class<?> cls = clazz;
			for (int i = 0; i < methodNames.length; i++) {
				try {
					try {
						crabGetter[i] = cls.getMethod(methodNames[i], argTypes[i]);
					} catch (NoSuchMethodException e) {
						// toString is retried on Object.class. Any other name gets the "get"
						// prefix, so "price" is looked up as "getPrice".
						if ("toString".equals(methodNames[i])) {
							methodNames[i] = methodNames[i];
							cls = Object.class;
						} else {
							methodNames[i] = "get" + Character.toUpperCase(methodNames[i].charAt(0)) + methodNames[i].substring(1);
						}
						crabGetter[i] = cls.getMethod(methodNames[i], argTypes[i]);
						// The resolved name is written back into methodNames, which the setter
						// pass relies on.
						methodNames[i] = crabGetter[i].getName();
					}
				} catch (SecurityException e) {
					throw new RuntimeException(e);
				} catch (NoSuchMethodException e) {
					throw new RuntimeException(e);
				}
				// The next step is looked up on this step's return type, which at the end becomes
				// the boxed column class.
				cls = crabGetter[i].getReturnType();
			}
			columnClass = ReflectionTools.boxedIfPrimitive(cls);
		} else {
			crabGetter = null;
			columnClass = clazz;
		}
		if (!identity) {
			Class<?> cls = clazz;
			for (int i = 0; i < methodNames.length; i++) {
				try {
					// Steps before the last reuse their getters to reach the object that owns the
					// setter. The last step swaps the "g" of "getPrice" for "s" to look up
					// "setPrice".
					if (i == methodNames.length -1) {
						if ("toString".equals(methodNames[i])) {
							crabSetter[i] = null;
							return;
						} else {
							try {
								crabSetter[i] = cls.getMethod("s" + methodNames[i].substring(1),columnClass);
							} catch (NoSuchMethodException nsme) {
								// Falls back to the primitive parameter type, so a setter taking
								// double still matches a Double column.
								crabSetter[i] = cls.getMethod("s" + methodNames[i].substring(1),ReflectionTools.primitiveIfBoxed(columnClass));
							}
						}
					} else {
						crabSetter[i] = cls.getMethod(methodNames[i],argTypes[i]);
					}
				} catch (SecurityException e) {
					crabSetter = null;
					return;
				} catch (NoSuchMethodException e) {
					// Any missing method leaves the column read-only.
					crabSetter = null;
					return;
				}
				cls = crabSetter[i].getReturnType();
			}
		} else {
			crabSetter = null;
		}
	}
	
	public String getKey () {
		return key;
	}
	
	public String getColumnName () {
		return columnName;
	}
	
	public Class<?> getColumnClass () {
		return columnClass;
	}

	public boolean isCellEditable () {
		if (crabSetter == null || crabSetter.length <=0 || crabSetter[0] == null) {
			return false;
		} else {
			return true;
		}
	}
	
	public void setValue (Object aValue,ListenableObject target) {
		if (target == null) {
			throw new IllegalArgumentException("No object found.");
		}
		// A null target is rejected before this, even for the identity column.
		if (identity) {
			return;
		}
		Method[] setters = crabSetter;
		if (setters == null) {
			return;
		} else {
			Object obj = target;
			for (int i = 0; i < setters.length; i++) {
				try {
					if (i == setters.length - 1) {
						setters[i].invoke(obj, aValue);
					} else {
						// Intermediate entries are getters, invoked with that step's arguments to
						// walk down to the object that owns the setter.
						obj = setters[i].invoke(obj, arguments[i]);
					}
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}
	
	public Object getValue (ListenableObject target) {
		if (identity) {
			return target;
		} else if (target == null) {
			return null;
		} else {
			Method[] getters = crabGetter;
			Object obj = target;
			for (int i = 0; i < getters.length; i++) {
				try {
					obj = getters[i].invoke(obj, arguments[i]);
					// A null anywhere along the chain makes the whole value null instead of
					// raising an error.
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
	}
	
	public RenderableTableModel.ColumnType getType () {
		return columnType;
	}
}
