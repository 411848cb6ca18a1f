/*
 * Describes a method by name, return type and parameter types as canonical class-name strings, so
 * a call can travel in serializable form and be matched against another class's methods by
 * findEquivalentMethod, which caches results per descriptor and class.
 */
package com.telletro.prop.rmi;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MethodDescriptor implements Serializable {

	@Override
	public int hashCode() {
		// Hashes only name and return type while equals also compares parameters, so overloads
		// sharing both collide but stay distinct, and equal descriptors always share a hash.
		return (name + returnType).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MethodDescriptor) {
			MethodDescriptor md = (MethodDescriptor)obj;
			if (name.equals(md.name)) {
				if (returnType.equals(md.returnType)) {
					if (Arrays.equals(args, md.args)) {
						return true;
					}
					else {
						return false;
					}
				}
				else {
					return false;
				}
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	private final String name;
	private final String[] args;
	private final String returnType;
	public MethodDescriptor(Method method) {
		name = method.getName();
		args = new String[method.getParameterTypes().length];
		for (int i = 0; i < method.getParameterTypes().length; i++) {
			// Matching compares these strings, not Class objects, so classes from different
			// loaders can still match.
			args[i] = method.getParameterTypes()[i].getCanonicalName();
		}
		returnType = method.getReturnType().getCanonicalName();
	}

	private static boolean argsMatch(Class[] argTypes, String[] args) {
		if (argTypes.length != args.length) return false;
		for (int j = 0; j < argTypes.length; j++) {
			if (!args[j].equals(argTypes[j].getCanonicalName())) return false;
		}
		return true;
	}

	// Cache of resolved methods per descriptor and target class
	private static final Map<MethodDescriptor, Map<Class, Method>> methods = Collections.synchronizedMap(new HashMap<MethodDescriptor, Map<Class, Method>>());
	public Method findEquivalentMethod(Class cls) {
		if (cls == null) { return null; }
		// The outer cache is keyed by descriptor equality, so descriptors built from different
		// Method objects with one signature share an entry.
		Map<Class, Method> clsToMethod = methods.get(this);
		if (clsToMethod == null) {
			clsToMethod = new HashMap<Class, Method>();
			methods.put(this, clsToMethod);
		}
		Method cached = clsToMethod.get(cls);
		if (cached != null) { return cached; }
		Method[] methods = cls.getMethods();
		for (int i = 0; i < methods.length; i++) {
        	if (name.equals(methods[i].getName())) {
        		if (returnType.equals(methods[i].getReturnType().getCanonicalName())) {
        			if (argsMatch(methods[i].getParameterTypes(), args)) {
        				clsToMethod.put(cls, methods[i]);
        				return methods[i];
        			}
        		}
        	}
		}
		return null;
	}

	@Override
	public String toString() {
		// For int foo(String, int) this builds "int foo(java.lang.String,int," and dropping the
		// last comma gives "int foo(java.lang.String,int)"; no parameters gives "int foo()".
		String s = returnType + " " + name;
		if (args.length != 0)  {
			s = s + "(";
			for (int i = 0; i < args.length; i++) {
				s = s + args[i] + ",";
			}
			s = s.substring(0, s.length() - 1);
			s += ")";
			return s  ;
		}
		else {
			s = s + "()";
			return s;
		}
	}

}
