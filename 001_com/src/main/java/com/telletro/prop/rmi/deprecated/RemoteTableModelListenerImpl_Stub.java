/*
 * Client-side proxy for a remote table listener: its one method sends a table event through a
 * RemoteRef to the exported listener, rethrowing runtime and remote failures unchanged and
 * wrapping any other checked exception.
 */
package com.telletro.prop.rmi.deprecated;

import com.telletro.prop.rmi.remote.RemoteTableModelEvent;
import com.telletro.prop.rmi.remote.RemoteTableModelListener;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class RemoteTableModelListenerImpl_Stub extends RemoteStub implements RemoteTableModelListener, Remote {

	private static final long serialVersionUID = 2;

	private static Method $method_tableChanged_0;

	static {
		try {
			// The Method is looked up once when the class loads; if the interface lacks it,
			// loading fails with NoSuchMethodError rather than failing on the first call.
			$method_tableChanged_0 = RemoteTableModelListener.class.getMethod("tableChanged", new Class[] { RemoteTableModelEvent.class });
		} catch (NoSuchMethodException e) {
			throw new NoSuchMethodError("stub class initialization failed");
		}
	}

	public RemoteTableModelListenerImpl_Stub(RemoteRef ref) {
		super(ref);
	}
	public void tableChanged(RemoteTableModelEvent event) throws RemoteException {
		try {
			ref.invoke(this, $method_tableChanged_0, new Object[] { event}, 7649476948657065969L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			// Only checked exceptions other than RemoteException reach here.
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
}
