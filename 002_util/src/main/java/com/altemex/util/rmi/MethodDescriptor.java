/*
 * Serializable description of a method by its name and the canonical names of its parameters and
 * return type, so a call can be named across JVMs and matched to a Method on whichever class
 * implements it. findEquivalentMethod scans public methods and caches each hit in a static map
 * keyed by descriptor, then by class.
 */
package com.altemex.util.rmi;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MethodDescriptor implements Serializable
{
	private final String name;
	private final String[] args;
	private final String returnType;

	@Override
	public int hashCode()
	{
		// Parameters are left out of the hash, so overloads with the same name and return type
		// collide, but equals still tells them apart, and equal descriptors always hash the same.
		return (""+name+returnType).hashCode();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof MethodDescriptor)
		{
			MethodDescriptor md = (MethodDescriptor)obj;
			if (name.equals(md.name))
			{
				if (returnType.equals(md.returnType))
				{
					if (Arrays.equals(args,md.args))
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public MethodDescriptor(Method m)
	{
		name = m.getName();
		args = new String[m.getParameterTypes().length];
		for (int i = 0 ; i < m.getParameterTypes().length ; i++)
			args[i] = m.getParameterTypes()[i].getCanonicalName();
		returnType = m.getReturnType().getCanonicalName();
	}
	private static boolean argsMatch(Class[] argTypes,String[] args)
	{
		if (argTypes.length != args.length)
			return false;
		for (int j = 0 ; j < argTypes.length ; j++)
			if (!args[j].equals(argTypes[j].getCanonicalName()))
				return false;
		return true;
	}
	
	private static final Map<MethodDescriptor,Map<Class,Method>> methods = Collections.synchronizedMap(new HashMap<MethodDescriptor,Map<Class,Method>>());
	
	/**
	 * This method will find an implementation of a method described by this descriptor on some other class
	 */
	public Method findEquivalentMethod(Class cls)
	{
		if (cls == null)
			return null;
		
    	Map<Class,Method> clsToMethod = methods.get(this);
    	if (clsToMethod == null)
    	{
    		clsToMethod = new HashMap<Class,Method>();
    		methods.put(this,clsToMethod);
    	}
    	
    	// Only hits are cached, so a class with no match is scanned again on every call.
    	Method m = clsToMethod.get(cls);
    	if (m != null)
    		return m;
    	
    	Method[] methods = cls.getMethods();
    	for (int i = 0 ; i < methods.length ; i++)
        {    		
    		if  (    (name.equals(methods[i].getName())) && 
    				 (returnType.equals(methods[i].getReturnType().getCanonicalName())) &&
    				 (argsMatch(methods[i].getParameterTypes(), args))
    			)
    		{
    			clsToMethod.put(cls, methods[i]);
    			return methods[i];
    		}
        }
    	return null;
	}
	
	@Override
	public String toString()
	{
		// Example: name foo, returnType int and args java.lang.String and int give "int
		// foo(java.lang.String,int)"; the trailing comma is cut before the closing parenthesis.
		String s = returnType + " " + name;
		if (args.length != 0)
		{
			s += "(";
			for (int i = 0 ; i < args.length ; i++)
				s += args[i] +",";
			s = s.substring(0,s.length()-1);
			s += ")";
		}
		else
			s += "()";
		return s;
	}
}
