/*
 * Turns a text expression such as "Add(a, b)" into a VirtualColumn by reflection.
 * buildVirtualColumn runs parseFunction, findClass and instantiate in that order, and each step
 * reads fields set by the one before. A failing step records a message in lastError and returns
 * false, which ends the chain. The working fields are shared between the steps, so concurrent
 * builds on one factory would overwrite each other; this is why the public entry point is
 * synchronized.
 */
package com.altemex.util.model.table;

import com.altemex.util.ReflectionTools;
import com.altemex.util.model.table.RenderableTableModel.ColumnType;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VirtualColumnFactory {

	private String function;
	private String[] args;
	private Class cls;
	private Object instance;
	private Object[] parameters;
	private ColumnType columnType;
	private String name;

	private String lastError;

	protected VirtualColumnFactory() {
	}

	/**
	 * matches() requires the whole input to fit, so the text must end with ")". Group 1 is the
	 * name and group 2 is everything inside the outer parentheses. "Add(a, b)" gives function
	 * "Add" and args ["a","b"], while "Add()" gives args [""], a single empty argument.
	 */
	private Pattern functionPattern = Pattern
			.compile("^(\\w+)\\((.*)\\)");

	protected boolean parseFunction(String exp) {
		Matcher m = functionPattern.matcher(exp);
		if (m.matches()) {
			function = m.group(1);
			args = m.group(2).split(",");
			for (int i = 0; i < args.length; i++) {
				args[i] = args[i].trim();
			}
			return true;
		}
		lastError = "Cannot parse expression \"" + exp + "\"";
		return false;
	}

	protected boolean findClass() {
		// The function name maps to <this package>.<Function>VirtualColumn
		String clsName = Character.toUpperCase(function.charAt(0))
				+ function.substring(1);
		// getClass() is the runtime class, so a subclass in another package searches its own
		// package instead. For "pnl" this yields com.altemex.util.model.table.PnlVirtualColumn.
		clsName = getClass().getName().substring(0,
				getClass().getName().lastIndexOf('.') + 1)
				+ clsName + "VirtualColumn";

		try {
			cls = Class.forName(clsName);
			return true;
		} catch (ClassNotFoundException e) {
			lastError = "Cannot find class \"" + clsName + "\"";
			return false;
		}

	}

	/**
	 * The result array's element type is the boxed form of the target's component type, so every
	 * slot can hold an object. Any argument that fails to convert is left as null.
	 */
	protected Object mapStringsToObjects(String[] s, Class target) {
		Class cls = ReflectionTools
				.boxedIfPrimitive(target.getComponentType());

		Object myArray = Array.newInstance(cls, s.length);
		for (int i = 0; i < s.length; i++) {
			Object o = mapStringToObject(s[i], target.getComponentType());
			Array.set(myArray, i, o);
		}
		return myArray;
	}

	/**
	 * Converts through the boxed target's public constructor that takes one String, so "12"
	 * becomes Integer 12 for an int parameter. Any reflective failure gives null, including a
	 * constructor that throws NumberFormatException, which arrives wrapped as
	 * InvocationTargetException. Callers treat null as a mismatch.
	 */
	protected Object mapStringToObject(String s, Class target) {

		Class boxedTarget = ReflectionTools.boxedIfPrimitive(target);
		boolean boxed = !target.equals(boxedTarget);

		Object obj = null;

		System.err.println("Map \"" + s + "\" to a " + target.getName());
		if (target == String.class) {
			return s;
		}
		try {
			Constructor c = boxedTarget.getConstructor(String.class);
			if (c == null)
				return null;
			try {
				obj = c.newInstance(s);
			} catch (IllegalArgumentException e) {
				return null;
			} catch (InstantiationException e) {
				return null;
			} catch (IllegalAccessException e) {
				return null;
			} catch (InvocationTargetException e) {
				return null;
			}
		} catch (SecurityException e) {
			return null;
		} catch (NoSuchMethodException e) {
			return null;
		}

		return obj;
	}

	/**
	 * Accepts only constructors whose first two parameters are String and ColumnType; these
	 * receive name and columnType. The remaining parameters take args in order, and a trailing
	 * array parameter gathers all leftover args. For (String, ColumnType, String, String[]) with
	 * args [a,b,c], this gives parameters[2]="a" and parameters[3]={"b","c"}. Surplus args with no
	 * array to absorb them are ignored.
	 */
	protected boolean matchParameters(Class[] parameterTypes) {
		if (parameterTypes.length < 2)
			return false;
		if (!parameterTypes[0].equals(String.class))
			return false;
		if (!parameterTypes[1].equals(ColumnType.class))
			return false;

		parameters = new Object[parameterTypes.length];
		parameters[0] = name;
		parameters[1] = columnType;

		// A trailing array still counts as one required slot, so it must receive at least one
		// argument.
		if (args.length >= parameters.length - 2) {
			for (int i = 2; i < parameters.length; i++) {
				if (parameterTypes[i].isArray()
						&& i >= parameterTypes.length - 1) {
					String[] remainingArgs = new String[args.length
							- (i - 2)];
					System.arraycopy(args, i - 2, remainingArgs, 0,
							args.length - (i - 2));
					parameters[i] = mapStringsToObjects(remainingArgs,
							parameterTypes[i]);
					for (Object o : (Object[]) parameters[i]) {
						if (o == null)
							return false;
					}
				} else {
					parameters[i] = mapStringToObject(args[i - 2],
							parameterTypes[i]);
					if (parameters[i] == null)
						return false;
				}
			}
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Constructors are tried in the order getConstructors returns them, which the reflection API
	 * leaves unspecified. The first one whose parameters match is invoked. If that call throws,
	 * the method gives up rather than trying the remaining constructors. Each matchParameters call
	 * overwrites the parameters field.
	 */
	protected boolean instantiate() {
		for (Constructor c : cls.getConstructors()) {
			Class[] parameterTypes = c.getParameterTypes();
			if (matchParameters(parameterTypes)) {
				try {
					instance = c.newInstance(parameters);
					return true;
				} catch (IllegalArgumentException e) {
					lastError = e.getMessage();
					return false;
				} catch (InstantiationException e) {
					lastError = e.getMessage();
					return false;
				} catch (IllegalAccessException e) {
					lastError = e.getMessage();
					return false;
				} catch (InvocationTargetException e) {
					lastError = e.getMessage();
					return false;
				}
			}
		}
		lastError = "No constructors for "
				+ cls.getCanonicalName() + " taking";
		// Each arg is a String, so this appends java.lang.String once per argument.
		for (int i = 0; i < args.length; i++)
			lastError += " " + args[i].getClass().getName();
		return false;
	}

	public String getLastError() {
		return lastError;
	}

	/**
	 * Returns null on failure, and getLastError then gives the reason.
	 */
	public synchronized VirtualColumn buildVirtualColumn(String name,
			ColumnType columnType, String expression) {
		lastError = null;
		VirtualColumn vc = null;
		this.name = name;
		this.columnType = columnType;

		if (!parseFunction(expression))
			return null;

		if (!findClass())
			return null;

		if (!instantiate())
			return null;

		// Per-call fields are cleared only on success. On failure they keep their values until the
		// next call overwrites them. instance is never cleared.
		args = null;
		cls = null;
		function = null;
		this.name = null;
		this.columnType = null;
		this.parameters = null;

		return (VirtualColumn) instance;
	}

	public static void main(String args[]) {
		// A primitive class has no public constructors, so this loop prints nothing.
		for (Constructor c : double.class.getConstructors()) {
			System.err.println(c);
		}
		VirtualColumnFactory vcf = new VirtualColumnFactory();
		VirtualColumn vc = vcf.buildVirtualColumn("", ColumnType.Cents,
				"Add(arg1)");
		if (vc == null)
			System.err.println(vcf.lastError);
		System.err.println(vc);
	}

}
