/*
 * Client-side proxy for a remote RemoteTableModelCacheListener that sends each tableCacheUpdate
 * call through its RemoteRef. The static block looks up the interface Method once; if it cannot be
 * found, loading the class fails with NoSuchMethodError.
 */
package com.telletro.prop.rmi.deprecated;

import com.telletro.prop.rmi.remote.RemoteTableModelCacheListener;
import com.telletro.prop.rmi.remote.RemoteTableModelCacheUpdate;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class RemoteTableModelCacheListenerImpl_Stub extends RemoteStub implements RemoteTableModelCacheListener, Remote {
	private static final long serialVersionUID = 2;

	private static Method $method_tableCacheUpdate_0;

	static {
		try {
			$method_tableCacheUpdate_0 = com.telletro.prop.rmi.remote.RemoteTableModelCacheListener.class.getMethod("tableCacheUpdate",
					new Class[] { com.telletro.prop.rmi.remote.RemoteTableModelCacheUpdate.class });
		} catch (NoSuchMethodException e) {
			throw new NoSuchMethodError("stub class initialization failed");
		}
	}

	// constructors
	public RemoteTableModelCacheListenerImpl_Stub(RemoteRef ref) {
		super(ref);
	}

	// methods from remote interfaces

	// implementation of tableCacheUpdate(RemoteTableModelCacheUpdate)
	public void tableCacheUpdate(RemoteTableModelCacheUpdate rtmcu) throws RemoteException {
		try {
			// Runtime and remote exceptions are rethrown as they are. Any other checked exception
			// is wrapped in UnexpectedException, because the interface method declares only
			// RemoteException.
			ref.invoke(this, $method_tableCacheUpdate_0, new java.lang.Object[] { rtmcu }, -4189998867742422379L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
}
