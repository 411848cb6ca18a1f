/*
 * Command-line probe: loads the named interface, finds the named no-argument method on it, fetches
 * the object bound under the RMI name, invokes the method and prints the result.
 */
package com.altemex.util.rmi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

public class Ping
{
	private Ping()
	{
		
	}
	
	public static void main(String[] args) throws ClassNotFoundException, 
												  SecurityException, 
												  NoSuchMethodException, 
												  MalformedURLException, 
												  RemoteException, 
												  IllegalArgumentException, 
												  NotBoundException, 
												  InstantiationException, 
												  IllegalAccessException, 
												  InvocationTargetException
	{
		if (args.length < 3)
		{
			System.out.println("Specify [Remote Interface] [Remote Method] [RMI Name]");
			return;
		}
		Class clazz = Class.forName(args[0]);
		Method method = clazz.getMethod(args[1]);
		Object obj = null;
		try
		{
			obj = RemoteInvocationHandlerImpl.lookup(args[2]);
			obj = clazz.cast(obj);
			Object result = method.invoke(obj);
			System.out.println(result);
		}
		finally
		{
			// Release runs in finally even when the cast or call throws, but only once lookup has
			// returned an object.
			if (obj != null)
				RemoteInvocationHandlerImpl.release(obj);
		}
	}
}
