/*
 * Remote interface of the server-side handler: clients fetch its interface names and named
 * delegates, then send each call as a MethodDescriptor plus argument array to remoteInvoke.
 */
package com.telletro.prop.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;

public interface RemoteInvocationHandler extends Remote {
	public Object remoteInvoke(MethodDescriptor md, Object[] args) throws RemoteException;
	public String[] getInterfaceNames() throws RemoteException;
	public Remote getDelegate(String delegateName) throws RemoteException;
	public void removeRemotes(RemoteInvocationHandler[] proxies) throws RemoteException;
	
	public String whoAmI() throws RemoteException, ServerNotActiveException;
}
