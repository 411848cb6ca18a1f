/*
 * Client side of a dynamic-proxy remoting scheme: each proxy call becomes a cached
 * MethodDescriptor plus marshalled arguments sent to the held RemoteInvocationHandler, and the
 * reply is unmarshalled against the method's return type. Calls on an interface with a local
 * delegate run in this JVM instead, and toString, hashCode and self-equals are answered from cache
 * or by a shortcut. Delegate classes are registered per interface through the static addDelegate
 * and are only picked up when a handler is constructed.
 */
package com.altemex.util.rmi;

import com.altemex.util.rmi.dummy.Dummy;
import com.altemex.util.rmi.dummy.DummyImpl;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LocalInvocationHandler implements InvocationHandler
{
	private RemoteInvocationHandler remoteObject;
	
	private static final Map<Class,Class> invocationDelegates = Collections.synchronizedMap(new HashMap<Class,Class>());
	/**
	 * Delegate instances for this handler, keyed by interface; invoke matches the called method's
	 * declaring class against these keys.
	 */
	private final Map<Class,Object> myDelegates = Collections.synchronizedMap(new HashMap<Class,Object>());
	
	public static final void addDelegate(Class iface,Class localDelegate)
	{
		invocationDelegates.put(iface, localDelegate);
	}
	
	/**
	 * Set from the first remote toString and hashCode replies, then returned without another round
	 * trip.
	 */
	private String myStringRepresentation = null;
	private Integer myHashCode = null;
	
	public LocalInvocationHandler(RemoteInvocationHandler remoteObject) throws RemoteException, 
																			  ClassNotFoundException, 
																			  SecurityException, 
																			  NoSuchMethodException, 
																			  IllegalArgumentException, 
																			  InstantiationException, 
																			  IllegalAccessException, 
																			  InvocationTargetException
	{
		this.remoteObject = remoteObject;
		
		// For each interface the remote reports, a registered delegate class is instantiated
		// through any public one-argument constructor that takes a Remote type, and is given the
		// remote's delegate for that interface.
		String[] s = remoteObject.getInterfaceNames();
		for (int i = 0 ; i < s.length ; i++)
		{
			Class cls = null;
			try
			{
				cls= Class.forName(s[i]);
			}
			catch (ClassNotFoundException cnfe)
			{
				// An interface whose class cannot be loaded is reported and skipped rather than
				// failing construction.
				System.err.println("Cannot find definition for interface "+s[i] + " continuing...");
			}
			if (invocationDelegates.containsKey(cls))
			{
				Class implCls = invocationDelegates.get(cls);
				for (Constructor c : implCls.getConstructors())
				{
					if (c.getParameterTypes().length == 1)
					{
						if (Remote.class.isAssignableFrom(c.getParameterTypes()[0]))
						{
							Object ih = c.newInstance(remoteObject.getDelegate(s[i]));
							// Register the local delegate under every interface its class hierarchy implements
							Class ihClass = ih.getClass();
							while (ihClass != null)
							{
								for (Class iface : ihClass.getInterfaces())
								{
									while (iface != null)
									{
										myDelegates.put(iface, ih);
										iface = iface.getSuperclass();
									}
								}
								ihClass = ihClass.getSuperclass();
							}
						}
					}
				}
			}			
		}
	}
	public RemoteInvocationHandler getRemoteObject()
	{
		return remoteObject;
	}

	
	/**
	 * Shared by all handlers so that each Method's descriptor is built once.
	 */
	private static Map<Method,MethodDescriptor> methodDescriptors = Collections.synchronizedMap(new HashMap<Method,MethodDescriptor>());	
	
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		Class cls = method.getDeclaringClass();
		// The local result still goes through unmarshal, so it matches what a remote call would
		// return.
		if (myDelegates.containsKey(cls))
			return RemoteInvocationHandlerImpl.unmarshal(method.invoke(myDelegates.get(cls),args), method.getReturnType());
		
		boolean toString = "toString".equals(method.getName());
		boolean hashCode = "hashCode".equals(method.getName());
		boolean equals = "equals".equals(method.getName());

		if (hashCode && myHashCode != null)
			return myHashCode;
		else if (toString && myStringRepresentation != null)
			return myStringRepresentation;
		else if (equals && args != null && args.length > 0 && args[0] == proxy)
			return true;

		
		Object[] marshalledArgs = RemoteInvocationHandlerImpl.marshal(args, method.getParameterTypes());
		
		Object o = null;

		MethodDescriptor md = methodDescriptors.get(method);
		if (md == null)
		{
			md = new MethodDescriptor(method);
			methodDescriptors.put(method, md);
		}
		
		o = remoteObject.remoteInvoke(md, marshalledArgs);
		
		o = RemoteInvocationHandlerImpl.unmarshal(o, method.getReturnType());
		
		// Caching happens after unmarshalling, so later calls get exactly what the first caller
		// got.
		if (toString)
			myStringRepresentation = (String) o;
					
		if (hashCode)
			myHashCode = (Integer) o;
		
					
		if (o instanceof RemoteInvocationHandler)
		{
			return new LocalInvocationHandler((RemoteInvocationHandler) o);
		}
			
		return o;
	}
	
	public static void main(String args[]) throws IOException, 
												  NotBoundException, 
												  IllegalArgumentException, 
												  SecurityException, 
												  ClassNotFoundException, 
												  NoSuchMethodException, 
												  InstantiationException, 
												  IllegalAccessException, 
												  InvocationTargetException
	{
		// The first argument picks the role: "server" starts a registry on port 1099 and binds
		// nested DummyImpl objects under /Dummy until enter is pressed, and anything else looks
		// that up and calls it through a proxy.
		if (args[0].equals("server"))
		{
			LocateRegistry.createRegistry(1099);
			Dummy d = new DummyImpl(new DummyImpl(null,"GOODBYE WORLD"),"HELLO WORLD");
			RemoteInvocationHandler rih = new RemoteInvocationHandlerImpl(d);
			Naming.rebind("/Dummy", rih);
			System.err.println("Bound, press enter to exit");
			System.in.read();
			System.exit(0);
			
		}
		else
		{
			Remote r = Naming.lookup("/Dummy");
			Dummy d = (Dummy) Proxy.newProxyInstance(Dummy.class.getClassLoader(), new Class<?>[]{Dummy.class}, new LocalInvocationHandler((RemoteInvocationHandler)r));
			System.out.println(d.getDummy().getHello());			
			d.getDummy().setHello("HOLY COW!");
			System.out.println(d.getDummy().getHello());
			System.out.println(d.getDummy().equals(d.getDummy()));
			
		}
		
	}

}
