/*
 * Exports local objects over RMI by wrapping each in one of these handlers, and turns handlers
 * received from elsewhere back into local objects or dynamic proxies. marshal sends enums as
 * names, serializable values as copies (collections element by element), proxies backed by
 * LocalInvocationHandler as their remote object, and anything else as a handler. unmarshal
 * reverses each case. Static maps shared by all instances pair each local object with its handler
 * and each received handler with its proxy, so the same object crossing twice reuses one handler
 * or proxy. unreferenced and release remove those pairings.
 */
package com.altemex.util.rmi;

import java.awt.Component;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RemoteObjectInvocationHandler;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RemoteInvocationHandlerImpl extends UnicastRemoteObject implements RemoteInvocationHandler, Unreferenced {
	private final Object localObject;
	
	/**
	 * Canonical names of the interfaces found on the local object's type, which a receiver uses to
	 * build its proxy.
	 */
	private final String[] interfaceNames;

	/**
	 * Classes whose Serializable instances marshal still wraps in a handler instead of copying.
	 */
	private static final Set<Class<?>> doNotSerialize = Collections.synchronizedSet(new HashSet<Class<?>>());
	
	/**
	 * Handler received from another JVM, mapped to the proxy unmarshal built for it; kept in step
	 * with localProxyToRemote.
	 */
	private static final Map<RemoteInvocationHandler,Object> remoteToLocalProxy = Collections.synchronizedMap(new HashMap<RemoteInvocationHandler,Object>());
	/**
	 * Keyed by an invocation handler over this object's own ref, so a stub of it that comes back
	 * to this JVM resolves to the original local object.
	 */
	private static final Map<RemoteObjectInvocationHandler,Object> remoteToLocalObject = Collections.synchronizedMap(new HashMap<RemoteObjectInvocationHandler,Object>());
	
	private static final Map<RemoteInvocationHandler,Object> remoteIHToLocalObject = Collections.synchronizedMap(new HashMap<RemoteInvocationHandler,Object>());

	/**
	 * Not a synchronized map: every access here is inside synchronized(localObjectToRemote), which
	 * also makes the check-then-create in the constructor and marshal atomic.
	 */
	private static final Map<Object,RemoteInvocationHandler> localObjectToRemote = new HashMap<Object,RemoteInvocationHandler>();
	private static final Map<Object,RemoteInvocationHandler> localProxyToRemote = Collections.synchronizedMap(new HashMap<Object,RemoteInvocationHandler>());

	/**
	 * Delegates for this object, keyed by interface canonical name and filled by addImplementation
	 * from remoteDelegates.
	 */
	private final Map<String,Remote> myDelegates = Collections.synchronizedMap(new HashMap<String,Remote>());
	/**
	 * Interface to delegate class; marshal also never copies a value whose target type is listed
	 * here.
	 */
	private static final Map<Class<?>,Class<?>> remoteDelegates = Collections.synchronizedMap(new HashMap<Class<?>,Class<?>>());

	public static final void addRemoteDelegate(Class<?> iface, Class<?> remoteClass) {
		remoteDelegates.put(iface, remoteClass);
	}
	
	public static final void doNotSerialize(Class<?> cls) {
		doNotSerialize.add(cls);
	}

	/**
	 * Runs on the JVM that built the proxies, dropping both directions of the pairing for each
	 * given handler; handlers without a proxy are skipped.
	 */
	public void removeRemotes(RemoteInvocationHandler[] remotes) throws RemoteException {
		for (RemoteInvocationHandler rih : remotes) {
			Object localProxy = remoteToLocalProxy.remove(rih);
			if (localProxy != null) {
				localProxyToRemote.remove(localProxy);
			}
		}
	}
	
	/**
	 * Walks the type graph from cls: classes, anonymous and member types are not recorded, but
	 * their interfaces and superclass are searched. Each other interface is recorded and searched
	 * upward too, so class Foo implements Bar, with Bar extends Baz, records Bar and Baz. The
	 * recursion ends at the null superclass of Object and of interfaces.
	 */
	private void addImplementation(final Set<String> set, final Class<?> cls, final Object obj) throws SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
		if (cls == null) return;
		
		if (!cls.isInterface() || cls.isAnonymousClass() || cls.isMemberClass()) {
			for (Class<?> i : cls.getInterfaces()) {
				addImplementation(set,i,obj);
			}
			addImplementation(set,cls.getSuperclass(),obj);
			return;
		}
		
		set.add(cls.getCanonicalName());
		
		if (remoteDelegates.containsKey(cls)) {
			for (Constructor<?> c : remoteDelegates.get(cls).getConstructors() ) {
				// Any one-parameter constructor taking a reference type matches; if several do,
				// the last one built stays in myDelegates.
				if (c.getParameterTypes().length == 1 && Object.class.isAssignableFrom(c.getParameterTypes()[0])) {
					Remote r = (Remote)c.newInstance(obj);
					myDelegates.put(cls.getCanonicalName(), r);
				}
			}
		}

		for (Class<?> i : cls.getInterfaces()) {
			addImplementation(set,i,obj);
		}
		addImplementation(set,cls.getSuperclass(),obj);
	}

	private void addImplementation(final Set<String> set, final Object obj) throws SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
		addImplementation(set,obj.getClass(),obj);
	}
	
	public RemoteInvocationHandlerImpl(final Object localObject) throws RemoteException, SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
		this.localObject = localObject;
		// The duplicate check and all three registrations happen under one lock, so a local object
		// has at most one registered handler at a time.
		synchronized (localObjectToRemote) {
			if (localObjectToRemote.containsKey(localObject)) {
				throw new IllegalArgumentException("Unable to create another "+localObject);
			}
			// getRef is usable here because the UnicastRemoteObject constructor has already
			// exported this object.
			remoteToLocalObject.put(new RemoteObjectInvocationHandler(getRef()), localObject);
			remoteIHToLocalObject.put(this, localObject);
			localObjectToRemote.put(localObject, this);
		}
		final HashSet<String> ifaces = new HashSet<String>();
		addImplementation(ifaces,localObject);
		interfaceNames = ifaces.toArray(new String[0]);
	}

	public String[] getInterfaceNames() throws RemoteException {
		return interfaceNames;
	}
	
	public Remote getDelegate(final String iface) throws RemoteException {
		return myDelegates.get(iface);
	}

	/**
	 * Returns the caller's host as this server sees it; only valid during a remote call, which is
	 * how lookup uses it.
	 */
	public String whoAmI() throws RemoteException, ServerNotActiveException {
		return getClientHost();
	}
	
	public Object remoteInvoke(final MethodDescriptor method, final Object[] args) throws RemoteException {
		// Matches the descriptor against the runtime class of the local object, not the interface
		// the caller used.
		final Method m = method.findEquivalentMethod(localObject.getClass());
		if (m == null) throw new RemoteException("Could not find method "+method+" on type "+localObject.getClass());
		
		Object o = null;
		
		if (m != null) {
			try {
				// Arguments are converted in place against the parameter types; anything the
				// invoked method throws arrives wrapped and is rewrapped as a RemoteException.
				o = m.invoke(localObject, unmarshal(args, m.getParameterTypes()));
			} catch (Exception e) {
				throw new RemoteException("Error making invocation",e);
			}
		}
		
		try {
			// Converted by the declared return type, so an enum result is sent as its name.
			o = marshal(o, m.getReturnType());
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
		
		return o;
	}
	
	public static final Object marshal(Object o, final Class<?> target) throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
		if (o == null) return null;

		if (Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof LocalInvocationHandler) {
			final InvocationHandler ih = Proxy.getInvocationHandler(o);
			if (ih instanceof LocalInvocationHandler) {
				o = ((LocalInvocationHandler)ih).getRemoteObject();
			}
		} else if (target.isEnum()) {
			o = o.toString();
		} else if (target.isArray() && (!target.getComponentType().isPrimitive())) {
			// The copy leaves the caller's array untouched, because the element-wise marshal below
			// writes into the array it is given; a String[] target thus becomes an Object[] of
			// marshalled elements.
			Object[] _o = new Object[((Object[])o).length];
			System.arraycopy((Object[])o,0,_o,0,((Object[])o).length);
			o = marshal(_o,target.getComponentType());
		} else  if ((!Component.class.isAssignableFrom(o.getClass())) && 
				(!remoteDelegates.containsKey(target)) &&
				(!Proxy.isProxyClass(o.getClass())) &&
				(((o instanceof Serializable) && !doNotSerialize.contains(o.getClass())) || (o instanceof Remote))
		) {
			if (Collection.class.isAssignableFrom(o.getClass())) {
				Collection c = (Collection)o;
				// Sets become LinkedHashSet and every other collection an ArrayList, each element
				// marshalled with Object as target.
				Collection<Object> copy = (c instanceof Set) ? new LinkedHashSet<Object>() : new ArrayList<Object>();
				for (Object j : c.toArray()) {
					copy.add(marshal(j,Object.class));
				}
				o = copy;
			}
		} else {
			try {
				synchronized (localObjectToRemote) {
					// Reuse order: the handler already exporting o, then the original handler
					// behind a proxy unmarshal built, and only then a new export.
					if (localObjectToRemote.containsKey(o)) {
						o = localObjectToRemote.get(o);
					} else if (localProxyToRemote.containsKey(o)) {
						o = localProxyToRemote.get(o);
					} else {
						RemoteInvocationHandler q = new RemoteInvocationHandlerImpl(o);
						o = q;
					}
				}
			} catch (RemoteException e) {
				throw new RuntimeException(e);
			} catch (SecurityException e) {
				throw new RuntimeException(e);
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
		}

		return o;
	}

	/**
	 * Converts in place and returns the same array; null gives null.
	 */
	public static final Object[] marshal(final Object[] o, final Class<?> target) throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
		if (o == null) return null;
		
		for (int i = 0; i  < o.length; ++i) {
			o[i] = marshal(o[i], target);
		}
		
		return o;
	}
	
	/**
	 * Element i uses target[i], so target must be at least as long as o.
	 */
	public static final Object[] marshal(final Object[] o, final Class<?>[] target) throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
		if (o == null) return null;
		
		for (int i = 0; i  < o.length; ++i) {
			o[i] = marshal(o[i], target[i]);
		}
		
		return o;
	}
	
	@SuppressWarnings("unchecked")
	public static final Object unmarshal(Object o, final Class<?> target) throws IllegalArgumentException, RemoteException, SecurityException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		if (o == null) return o;
		
		if (o instanceof RemoteInvocationHandler) {
			final RemoteInvocationHandler rih = (RemoteInvocationHandler)o;

			// First a stub of an object this JVM exported, then a proxy already built for this
			// handler, and only otherwise a new proxy.
			if (remoteToLocalObject.containsKey(Proxy.getInvocationHandler(rih))) {
				o = remoteToLocalObject.get(Proxy.getInvocationHandler(rih));
			} else if (remoteToLocalProxy.containsKey(rih)) {
				o = remoteToLocalProxy.get(rih);
			} else {
				Class<?>[] cls = null;

				final String[] names = rih.getInterfaceNames();
				final Set<Class<?>> clses = new HashSet<Class<?>>();
				for (int i = 0; i < names.length; ++i) {
					Class<?> c = null;
					try  {
						c = Class.forName(names[i]);
						// Touching the methods makes a class missing from a signature fail here,
						// where the error is caught, rather than on first use of the proxy.
						c.getMethods();
						if ((c != null) && (c.equals(Object.class))) {
							// Proxy accepts only interfaces, so Object is replaced by the
							// RemoteObject interface.
							c = RemoteObject.class;
						}
					} catch (ClassNotFoundException e) {
						c = null;
						System.err.println("Cannot unmarshal RemoveInvocationHandler with interface "+names[i]+" but continuing...");
					} catch (java.lang.NoClassDefFoundError ndfe) {
						c = null;
						System.err.println("Cannot unmarshal RemoveInvocationHandler with interface "+names[i]+" but continuing...");
					}
					if (c != null) {
						clses.add(c);
					}
				}
				
				cls = clses.toArray(new Class<?>[0]);

				// Names that failed to load are skipped, so the proxy implements only the
				// interfaces visible from this class loader.
				o = Proxy.newProxyInstance(RemoteInvocationHandler.class.getClassLoader(), cls, new LocalInvocationHandler(rih));

				// Both directions are stored so marshal can send this proxy back as the same
				// handler.
				remoteToLocalProxy.put(rih,o);
				localProxyToRemote.put(o, rih);
			}
		} else if (target.isEnum()) {
			// Inverse of marshal's enum branch; an unknown name fails inside valueOf and surfaces
			// as an InvocationTargetException.
			final Method m = target.getMethod("valueOf", String.class);
			o = m.invoke(null, o);
		} else if (target.isArray() && (!target.getComponentType().isPrimitive())) {
			// Rebuilds a typed array from the Object[] marshal sent, e.g. a String[] parameter
			// receives a real String[].
			final Object[] _o = (Object[])Array.newInstance(target.getComponentType(), ((Object[])o).length);
			for (int i = 0; i < ((Object[])o).length; ++i) {
				_o[i] = unmarshal(((Object[])o)[i], target.getComponentType());
			}
			o = _o;
		} else if (Collection.class.isAssignableFrom(o.getClass())) {
			// Converts the collection in place: each element is removed and its converted form
			// added back.
			Collection c = (Collection)o;
			for (Object j : c.toArray()) {
				c.remove(j);
				c.add(unmarshal(j,Object.class));
			}
		}

		return o;
	}
	
	/**
	 * In-place conversion with one target type for every element.
	 */
	public static final Object[] unmarshal(final Object[] o, final Class<?> target) throws IllegalArgumentException, RemoteException, SecurityException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		if (o == null) return null;

		for (int i = 0; i  < o.length; ++i) {
			o[i] = unmarshal(o[i], target);
		}
		
		return o;
	}

	/**
	 * Element i is converted against target[i].
	 */
	public static final Object[] unmarshal(final Object[] o, final Class<?>[] target) throws IllegalArgumentException, RemoteException, SecurityException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		if (o == null) return null;

		for (int i = 0; i  < o.length; ++i) {
			o[i] = unmarshal(o[i], target[i]);
		}
		
		return o;
	}

	public static Object lookup(final String name) throws MalformedURLException, RemoteException, NotBoundException, IllegalArgumentException, SecurityException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		final RemoteInvocationHandler rih = (RemoteInvocationHandler)Naming.lookup(name);
		if (rih == null) return null;
		String whoIAm = null;
		// The server's view of this host is set as java.rmi.server.hostname, so objects this JVM
		// exports later advertise that address; any failure leaves it unchanged.
		try {
			whoIAm = rih.whoAmI();
			System.out.println("Remote Hostname:"+whoIAm);
			System.setProperty("java.rmi.server.hostname",whoIAm);
		} catch (Exception e) {
			whoIAm = null;
		}
		return unmarshal(rih, Object.class);
	}

	/**
	 * Returns false for null or a non-proxy, and throws for a proxy not made by unmarshal.
	 * Otherwise it asks the JVM that owns the proxy's handler to drop its proxies for every
	 * handler this JVM has exported.
	 */
	public static boolean release(final Object localProxy) throws RemoteException, MalformedURLException, NotBoundException {
		if ((localProxy == null) || (!Proxy.isProxyClass(localProxy.getClass()))) return false;

		RemoteInvocationHandler remote = localProxyToRemote.get(localProxy);
		
		if (remote == null) throw new IllegalArgumentException(localProxy+" is not a proxy that I gave you.");

		final RemoteInvocationHandler[] remotes = remoteIHToLocalObject.keySet().toArray(new RemoteInvocationHandler[0]);
		
		remote.removeRemotes(remotes);
		
		return true;
	}
	
	/**
	 * Tries to start a registry on the default RMI port 1099 and carries on if that fails. It then
	 * marshals o against iface and binds the result, so o must end up as a handler or be Remote
	 * itself.
	 */
	public static Remote rebind(final String name, final Class<?> iface, final Object o) throws RemoteException, MalformedURLException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
		try {
			LocateRegistry.createRegistry(1099);
		} catch (RemoteException e3) {
			System.err.println("Unable to create an RMI Registry, maybe it already exists.");
		}

		Remote r = (Remote)marshal(o,iface);
		Naming.rebind(name, r);
		return r;
	}

	/**
	 * Called by the RMI runtime once no client holds a reference; removes this handler's entries
	 * so its local object can be exported again.
	 */
	public void unreferenced() {
		final Object localObject = remoteIHToLocalObject.get(this);
		if (localObject != null) {
			remoteIHToLocalObject.remove(this);
			// A fresh handler over the same ref equals the key the constructor stored, so this
			// removes that entry.
			remoteToLocalObject.remove(new RemoteObjectInvocationHandler(getRef()));
			synchronized (localObjectToRemote) {
				localObjectToRemote.remove(localObject);
			}
		}
		
		Object localProxy = remoteToLocalProxy.get(this);
		if (localProxy != null) {
			remoteToLocalProxy.remove(this);
			localProxyToRemote.remove(localProxy);
		}

		System.err.println("Removed an RIH: "+this);
	}
}
