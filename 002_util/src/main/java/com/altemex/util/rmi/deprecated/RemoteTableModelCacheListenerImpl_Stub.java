/*
 * Client-side proxy for a remote RemoteTableModelCacheListener: it holds a RemoteRef and sends
 * each tableCacheUpdate call through ref.invoke. The reflective Method for the call is resolved
 * once in a static initializer and reused.
 */
package com.altemex.util.rmi.deprecated;

import com.altemex.util.rmi.remote.RemoteTableModelCacheListener;
import com.altemex.util.rmi.remote.RemoteTableModelCacheUpdate;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class RemoteTableModelCacheListenerImpl_Stub extends RemoteStub
        implements RemoteTableModelCacheListener, Remote {
    private static final long serialVersionUID = 2;
    private static Method tableCacheUpdateMethod;
    static {
        try {
            tableCacheUpdateMethod = RemoteTableModelCacheListener.class
                    .getMethod("tableCacheUpdate",
                            new Class[] { RemoteTableModelCacheUpdate.class });
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }

    public RemoteTableModelCacheListenerImpl_Stub(RemoteRef ref) {
        super(ref);
    }

    public void tableCacheUpdate(com.altemex.util.rmi.remote.RemoteTableModelCacheUpdate rtmcu)
            throws RemoteException {
        try {
            // ref is the RemoteRef inherited from RemoteStub, the one given to the constructor.
            ref.invoke(this, tableCacheUpdateMethod,
                    new Object[] { rtmcu }, -1073945843967861984L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
}
