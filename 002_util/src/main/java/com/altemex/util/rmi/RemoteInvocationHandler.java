/*
 * Remote contract a LocalInvocationHandler talks to: runs a described method with marshalled
 * arguments, lists the interfaces it serves and hands out one Remote delegate per interface name.
 */
package com.altemex.util.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;

public interface RemoteInvocationHandler extends Remote
{
	public Object remoteInvoke(MethodDescriptor method,Object[] args) throws RemoteException;
	public String[] getInterfaceNames() throws RemoteException;
	public Remote getDelegate(String interfaceName) throws RemoteException;
	public void removeRemotes(RemoteInvocationHandler[] toRemove) throws RemoteException;
	public String whoAmI() throws RemoteException, ServerNotActiveException;
}
