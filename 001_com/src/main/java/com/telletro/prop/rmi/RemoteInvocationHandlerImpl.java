package com.telletro.prop.rmi;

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

/**
 * A {@code RemoteInvocationHandlerImpl} is the implementation that allows for invocation over RMI.
 * Objects are bound into a RemoteInvocationHandler, and clients lookup the RemoteInvocationHandler
 * and use it to make calls onto the server. Methods are mapped with a MethodDescriptor.<br/>
 * <br/>
 * On the client side a local proxy is created which implements every interface of the server
 * object that the client is able to load, so clients can use {@code instanceof SomeInterfaceName}
 * on it.<br/>
 */
@SuppressWarnings("deprecation")
public class RemoteInvocationHandlerImpl extends UnicastRemoteObject implements RemoteInvocationHandler,
		Unreferenced {

	// the object the server is using
	private final Object localObject;
	// the list of interfaces the server object implements
	private final String[] interfaceNames;

	/**
	 * Classes registered here will not get serialized; their instances are exported
	 * as remote handlers instead.
	 */
	private static final Set<Class<?>> doNotSerialize =
		Collections.synchronizedSet(new HashSet<Class<?>>());

	/**
	 * Converts a RIH client side to a proxy to be used locally.<br/>
	 * <br/>
	 * Note: This cache lives in the life of the virtual machine, it is not period based, so it could
	 * grow unbounded. Entries are removed through {@link #release(Object)} and {@link #unreferenced()}.
	 */
	private static final Map<RemoteInvocationHandler, Object> remoteToLocalProxy =
		Collections.synchronizedMap(new HashMap<RemoteInvocationHandler, Object>());
	/**
	 * Converts the remote reference of an exported RIH back to its local object - server side.<br/>
	 * <br/>
	 * Note: This cache works just like the remoteToLocalProxy cache, and lives in the life
	 * of the virtual machine.
	 */
	private static final Map<RemoteObjectInvocationHandler, Object> remoteToLocalObject =
		Collections.synchronizedMap(new HashMap<RemoteObjectInvocationHandler, Object>());
	/**
	 * Maps each handler exported here to its local object, server side. Its keys are what release
	 * sends to the peer's removeRemotes.
	 */
	private static final Map<RemoteInvocationHandler, Object> remoteIHToLocalObject =
			Collections.synchronizedMap(new HashMap<RemoteInvocationHandler, Object>());
	/**
	 * A plain HashMap: every access is under synchronized(localObjectToRemote). That same lock
	 * makes the check-then-create of a handler atomic in the constructor, marshal and rebind.
	 */
	private static final Map<Object, RemoteInvocationHandler> localObjectToRemote =
		new HashMap<Object, RemoteInvocationHandler>();
	/**
	 * Converts a Local Proxy Object to a RIH remote interface - client side.<br/>
	 * <br/>
	 * Note: this means that when exporting a local object onto the wire, if we've seen it as a
	 * local proxy, we should just return the same RIH again.<br/>
	 * <br/>
	 * Note: This cache works just like the remoteToLocalProxy cache, and lives in the life
	 * of the virtual machine.
	 */
	private static final Map<Object, RemoteInvocationHandler> localProxyToRemote =
		Collections.synchronizedMap(new HashMap<Object, RemoteInvocationHandler>());

	/**
	 * Delegates created for this object, keyed by interface name.
	 */
	private final Map<String, Remote> myDelegates =
		Collections.synchronizedMap(new HashMap<String, Remote>());
	/**
	 * Delegate classes registered per interface.
	 */
	private static final Map<Class<?>, Class<?>> remoteDelegates =
		Collections.synchronizedMap(new HashMap<Class<?>, Class<?>>());

	/**
	 * Registers a delegate class for an interface.<br/>
	 * <br/>
	 * When an exported object implements {@code iface}, every public constructor of
	 * {@code remoteClass} taking a single object parameter is called with the exported object,
	 * and the result is kept as the {@link Remote} delegate for that interface.<br/>
	 *
	 * @param iface
	 * @param remoteClass
	 */
	public static final void addRemoteDelegate(final Class<?> iface, final Class<?> remoteClass) {
		// A later registration for the same interface replaces the earlier one. Delegates are
		// built in the constructor, so objects already exported keep theirs.
		remoteDelegates.put(iface, remoteClass);
	}

	/**
	 * Makes instances of the given class get exported as remote handlers instead of being serialized.
	 *
	 * @param cls
	 */
	public static final void doNotSerialize(final Class<?> cls) {
		// Matched on the exact runtime class, not subclasses. It applies only to objects that do
		// not implement Remote.
		doNotSerialize.add(cls);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeRemotes(final RemoteInvocationHandler[] remotes) throws RemoteException {

		// drop the local proxies of these handlers
		for(final RemoteInvocationHandler rih : remotes) {
			// Handlers with no local proxy here are ignored. The reverse entry is removed too, so
			// marshal cannot hand out a forgotten handler.
			Object o = remoteToLocalProxy.remove(rih);
			if(o != null) {
				localProxyToRemote.remove(o);
			}
		}


	}

	/**
	 * Walks the type hierarchy of obj. Only interfaces that are not member types are recorded.
	 * Classes, anonymous types and member types are skipped, but their interfaces and superclass
	 * are still walked.
	 */
	private void addImplementation(final Set<String> set, final Class<?> cls, Object obj)
	throws SecurityException, NoSuchMethodException, IllegalArgumentException,
	InstantiationException, IllegalAccessException, InvocationTargetException {

		// Ends the recursion: getSuperclass is null for Object and for every interface.
		if(cls == null) {
			return;
		}
		if(!cls.isInterface() || cls.isAnonymousClass() || cls.isMemberClass()) {
			for(final Class<?> iface : cls.getInterfaces()) {
				addImplementation(set, iface, obj);
			}
			addImplementation(set, cls.getSuperclass(), obj);
			return;
		}

		// Member types never reach here, so this canonical name is also the name Class.forName
		// takes on the client.
		set.add(cls.getCanonicalName());
		if(remoteDelegates.containsKey(cls)) {
			Class<?> delegateClass = remoteDelegates.get(cls);
			Constructor<?>[] constructors = delegateClass.getConstructors();
			// Any one-argument constructor with a reference parameter matches. Each match is
			// called, and the last one called wins the map slot. An interface reached twice gets
			// its delegate rebuilt.
			for(Constructor<?> constructor : constructors) {
				if(constructor.getParameterTypes().length == 1 &&
						Object.class.isAssignableFrom(constructor.getParameterTypes()[0])) {
					Remote r = (Remote)constructor.newInstance(obj);
					myDelegates.put(cls.getCanonicalName(), r);
				}
			}
		}

		// For an interface this walks its superinterfaces; getSuperclass then returns null.
		for(final Class<?> iface : cls.getInterfaces()) {
			addImplementation(set, iface, obj);
		}
		addImplementation(set, cls.getSuperclass(), obj);

	}
	private void addImplementation(final Set<String> set, Object obj) throws SecurityException,
	NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException,
	InvocationTargetException {
		addImplementation(set, obj.getClass(), obj);
	}

	/**
	 * Only one handler may exist per local object, compared by equals; a second one throws
	 * IllegalArgumentException. Callers look up localObjectToRemote first under its lock.
	 */
	public RemoteInvocationHandlerImpl(final Object obj)
		throws RemoteException, SecurityException, NoSuchMethodException,
		IllegalArgumentException, InstantiationException, IllegalAccessException,
		InvocationTargetException {

		this.localObject = obj;


		synchronized(localObjectToRemote) {
			// add our remote
			if(localObjectToRemote.containsKey(obj)) {
				throw new IllegalArgumentException("Unable to create another "+obj);
			}
			// A stub of this object coming back from a client is a proxy whose
			// RemoteObjectInvocationHandler wraps the same ref. RemoteObject equality compares
			// refs, so unmarshal can find the local object again.
			remoteToLocalObject.put(new RemoteObjectInvocationHandler(this.getRef()), obj);
			remoteIHToLocalObject.put(this, obj);
			localObjectToRemote.put(obj, this);
		}
		// gather up interfaces

		Set<String> ifaces = new HashSet<String>();
		addImplementation(ifaces, obj);

		// Order is unspecified because it comes from a HashSet.
		interfaceNames = ifaces.toArray(new String[0]);

	}

	public String[] getInterfaceNames() throws RemoteException {
		return interfaceNames;
	}

	/**
	 * Keyed by interface canonical name; null when no delegate was registered for it.
	 */
	public Remote getDelegate(final String name) throws RemoteException {
		return (Remote)myDelegates.get(name);
	}

	/**
	 * Returns the caller's own address as this server sees it; lookup uses it to set
	 * java.rmi.server.hostname.
	 */
	public String whoAmI() throws RemoteException, ServerNotActiveException {
		return getClientHost();
	}

	/**
	 * The method is resolved on the runtime class of the local object. Arguments are unmarshalled
	 * to its parameter types and the result is marshalled to its declared return type.
	 */
	public Object remoteInvoke(final MethodDescriptor method, final Object[] params)
			throws RemoteException {

			Method m = method.findEquivalentMethod(localObject.getClass());
			if(m == null) {
				throw new RemoteException("Could not find method "+method+" on type "+
						localObject.getClass());
			}
			Object result = null;
			if(m != null) {
				try {
					// params is converted in place and may be null for a no-argument method. Any
					// failure, including an exception thrown by the target, becomes a
					// RemoteException.
					result = m.invoke(localObject, unmarshal(params, m.getParameterTypes()));
				} catch (Exception e) {
					throw new RemoteException("Error making invocation", e);
				}
			}
			try {
				// A void method yields null, which marshal returns unchanged.
				result = marshal(result, m.getReturnType());
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}


		return result;

	}

	/**
	 * Returns a RIH object prepared to go the client<br/>
	 * <br/>
	 * When sending objects over the wire, using this call to prepare your objects for rmi and it will<br/>
	 * ensure that objects that appear to be local proxies to remote objects from the server side<br/>
	 * will be converted to RemoteInvocationHandler objects (those that have previously inlined),<br/>
	 * or those that are interface reflected Serializable Objects to be sent as Serializable objects<br/>
	 * or those that are implementing Remote (without having a $Proxy as its class, will be sent properly
	 *
	 * @param obj
	 * @param targetType
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws IllegalArgumentException
	 */
	public static final Object marshal(Object obj, final Class<?> targetType)
	throws IllegalArgumentException, InstantiationException, IllegalAccessException,
	InvocationTargetException {
		if(obj == null) {
			return null;
		}

		// A proxy built by unmarshal goes back as the handler it wraps. The peer then resolves it
		// to its own local object instead of wrapping it again.
		if(Proxy.isProxyClass(obj.getClass()) &&
				Proxy.getInvocationHandler(obj) instanceof LocalInvocationHandler) {
			// a local proxy of a remote object: send its RIH back
			InvocationHandler ih = Proxy.getInvocationHandler(obj);
			if(ih instanceof LocalInvocationHandler) {
				obj = ((LocalInvocationHandler)ih).getRemoteObject();
			}
		} else if(targetType.isEnum()) {
			// The enum travels as its name; unmarshal rebuilds it with valueOf on the parameter
			// type.
			obj = ((Enum<?>)obj).name();
		} else if(!targetType.isArray() || (targetType.isArray() && targetType.getComponentType().isPrimitive())) {

			// Exported as a handler: AWT components, types with a registered delegate, any other
			// dynamic proxy, and non-Serializable or doNotSerialize objects. Because && binds
			// tighter than ||, the Remote exclusion applies only to that last group.
			if(Component.class.isAssignableFrom(obj.getClass()) ||
				remoteDelegates.containsKey(targetType) ||
				Proxy.isProxyClass(obj.getClass()) ||
				(!(obj instanceof Serializable) || doNotSerialize.contains(obj.getClass())) &&
				!(obj instanceof Remote)) {
				try {
					// make an RIH
					synchronized(localObjectToRemote) {
						// An existing handler is reused, since a second constructor call for the
						// same object throws.
						if(localObjectToRemote.containsKey(obj)) {
							obj = localObjectToRemote.get(obj);
						} else if(localProxyToRemote.containsKey(obj)) {
							obj = localProxyToRemote.get(obj);
						} else {
							RemoteInvocationHandler r = new RemoteInvocationHandlerImpl(obj);
							obj = r;
						}
					}
				} catch (RemoteException e) {
					throw new RuntimeException(e);
				} catch (SecurityException e) {
					throw new RuntimeException(e);
				} catch (NoSuchMethodException e) {
					throw new RuntimeException(e);
				}
			} else if(Collection.class.isAssignableFrom(obj.getClass())) {
				// The collection is rebuilt rather than changed: Sets become a LinkedHashSet,
				// keeping iteration order, and all others become an ArrayList.
				@SuppressWarnings("unchecked")
				Collection<Object> objs = (Collection<Object>)obj;
				Object[] items = objs.toArray();
				objs = (objs instanceof Set) ? new LinkedHashSet<Object>() : new ArrayList<Object>();
				for(Object o2: items) {
					// Elements are marshalled against Object, so enum elements are not turned into
					// names.
					objs.add(marshal(o2, Object.class));
				}
				obj = objs;
			}
		} else if (targetType.isArray()) {
			// Copies into a plain Object[] so the caller's array is left untouched. The result is
			// an Object[] whatever the declared component type.
			Object[] objs = new Object[((Object[])obj).length];
			System.arraycopy(obj, 0, objs, 0, ((Object[])obj).length);
			// The static type Object[] selects the array overload, which marshals each element
			// against the component type.
			obj = marshal(objs, targetType.getComponentType());
		}
		return obj;
	}


	/**
	 * Returns a RIH array of objects prepared to go the client
	 * @param obj
	 * @param paramType
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws IllegalArgumentException
	 */
	public static final Object[] marshal(Object[] obj, final Class<?> paramType)
		throws IllegalArgumentException, InstantiationException, IllegalAccessException,
		InvocationTargetException {
		// Converts the array in place and returns the same array.
		if(obj == null) {
			return null;
		}
		for(int i=0; i < obj.length; i++) {
			obj[i] = marshal(obj[i], paramType);
		}
		return obj;
	}

	/**
	 * Returns a RIH array of objects prepared to go the client
	 * @param obj
	 * @param paramTypes
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws IllegalArgumentException
	 */
	public static final Object[] marshal(Object[] obj, final Class<?>[] paramTypes)
		throws IllegalArgumentException, InstantiationException, IllegalAccessException,
		InvocationTargetException {
		if(obj == null) {
			return null;
		}
		for(int i=0; i < obj.length; i++) {
			// paramTypes must be at least as long as obj.
			obj[i] = marshal(obj[i], paramTypes[i]);
		}
		return obj;
	}
	/**
	 * Returns a local object from what the client inlined when marshalling<br/>
	 * This method will convert what the RIH really is to that of a LocalProxy
	 * for those objects that were inlined.<br/>
	 *
	 * @param obj
	 * @param paramType
	 * @throws IllegalArgumentException
	 * @throws RemoteException
	 * @throws SecurityException
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	public static final Object unmarshal(Object obj, final Class<?> paramType)
		throws IllegalArgumentException, RemoteException, SecurityException, ClassNotFoundException,
		NoSuchMethodException, InstantiationException, IllegalAccessException,
		InvocationTargetException {
		if(obj == null) {
			return null;
		}
		// A handler is resolved in this order: one exported here, then a cached proxy, then a new
		// proxy.
		if(obj instanceof RemoteInvocationHandler) {
			RemoteInvocationHandler rih = (RemoteInvocationHandler)obj;
			// rih must be a dynamic proxy stub; Proxy.getInvocationHandler throws
			// IllegalArgumentException otherwise.
			if(remoteToLocalObject.containsKey(Proxy.getInvocationHandler(rih))) {
				obj = remoteToLocalObject.get(Proxy.getInvocationHandler(rih));
			} else if(remoteToLocalProxy.containsKey(rih)) {
				obj = remoteToLocalProxy.get(rih);
			} else {

				// build a proxy implementing every interface of the remote object
				// that can be loaded here

				Class<?>[] cls = null;
				String[] names = rih.getInterfaceNames();
					Set<Class<?>> clses = new HashSet<Class<?>>();
					for(int i=0; i < names.length; i++) {
						Class<?> c = null;
						try {
							c = Class.forName(names[i]);
							c.getMethods(); // make sure not null
							// A proxy can only implement interfaces, so RemoteObject is used in
							// place of Object.
							if(c != null && c.equals(Object.class)) {
								c = RemoteObject.class;
							}
						} catch(ClassNotFoundException ex) {
							// if a client cannot load the interface, move on its
							// probably a server thing
							c = null;
							System.err.println("Cannot unmarshal RemoveInvocationHandler with interface "+
									names[i]+" but continuing...");
						} catch (NoClassDefFoundError ndfe) {
							// if a client cannot load the interface, then continue on
							// this is okay as long at the client can get the interfaces
							// it needs.
							c = null;
							System.err.println("Cannot unmarshal RemoveInvocationHandler with interface "+
									names[i]+" but continuing...");
						}
						// Interfaces that cannot be loaded are dropped. With none left, the proxy
						// answers only Object methods.
						if(c != null) {
							clses.add(c);
						}
					}
					cls = clses.toArray(new Class<?>[0]);
				// Every interface must be visible from this loader, or newProxyInstance throws
				// IllegalArgumentException.
				obj = Proxy.newProxyInstance(RemoteInvocationHandler.class.getClassLoader(),
						cls, new LocalInvocationHandler(rih));
				// Both directions are recorded so marshal and release can find the handler behind
				// the proxy.
				remoteToLocalProxy.put(rih, obj);
				localProxyToRemote.put(obj, rih);
			}
		} else if(paramType.isEnum()) {
			// An unknown name surfaces as InvocationTargetException wrapping
			// IllegalArgumentException.
			Method m = paramType.getMethod("valueOf", String.class);
			obj = m.invoke(null, obj);
		} else if (paramType.isArray() && !paramType.getComponentType().isPrimitive()) {
			// The new array has the declared component type, so it can be passed to the parameter
			// directly.
			Object[] objs = (Object[])Array.newInstance(paramType.getComponentType(),
					((Object[])obj).length);
			for(int i=0; i < ((Object[])obj).length; i++)
				objs[i] = unmarshal(((Object[])obj)[i],paramType.getComponentType());
			return objs;
		} else if(!paramType.isArray() || (paramType.isArray() && paramType.getComponentType().isPrimitive())) {
			// Converted in place, so the collection must be mutable. For a List, each element is
			// removed and re-appended, which keeps the order: [x, y] becomes [y, x'] and then [x',
			// y'].
			if(Collection.class.isAssignableFrom(obj.getClass())) {
				@SuppressWarnings("unchecked")
				Collection<Object> objs = (Collection<Object>)obj;
				Object[] items = objs.toArray();
				for(Object o2: items) {
					objs.remove(o2);
					objs.add(unmarshal(o2, Object.class));
				}
			}
		}
		return obj;
	}

	/**
	 * Returns a local object(s) from what the client inlined when marshalling<br/>
	 * This method will convert what the RIH really is to that of a LocalProxy
	 * for those objects that were inlined.
	 *
	 * @param obj
	 * @param paramType
	 * @throws IllegalArgumentException
	 * @throws RemoteException
	 * @throws SecurityException
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	public static final Object[] unmarshal(Object[] obj, final Class<?> paramType)
		throws IllegalArgumentException, RemoteException, SecurityException, ClassNotFoundException,
		NoSuchMethodException, InstantiationException, IllegalAccessException,
		InvocationTargetException {
		if(obj == null) {
			return null;
		}
		// Converts the array in place and returns the same array.
		for(int i=0; i < obj.length; i++) {
			obj[i] = unmarshal(obj[i], paramType);
		}
		return obj;
	}

	/**
	 * Returns a local object(s) from what the client inlined when marshalling<br/>
	 * This method will convert what the RIH really is to that of a LocalProxy
	 * for those objects that were inlined.
	 *
	 * @param obj
	 * @param paramType
	 * @throws IllegalArgumentException
	 * @throws RemoteException
	 * @throws SecurityException
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	public static final Object[] unmarshal(Object[] obj, final Class<?>[] paramType)
		throws IllegalArgumentException, RemoteException, SecurityException, ClassNotFoundException,
		NoSuchMethodException, InstantiationException, IllegalAccessException,
		InvocationTargetException {
		if(obj == null) {
			return null;
		}
		for(int i=0; i < obj.length; i++) {
			// paramType must be at least as long as obj.
			obj[i] = unmarshal(obj[i], paramType[i]);
		}
		return obj;
	}

	/**
	 * Looks up a RemoteInvocationHandler object bound to an rmi registry (URL gives
	 * port and hostname), then unmarshals it and returns the implementation.
	 *
	 * @param url
	 * @throws MalformedURLException
	 * @throws RemoteException
	 * @throws NotBoundException
	 * @throws IllegalArgumentException
	 * @throws SecurityException
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static Object lookup(final String url) throws MalformedURLException, RemoteException,
	NotBoundException, IllegalArgumentException, SecurityException, ClassNotFoundException,
	NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		RemoteInvocationHandler rih = (RemoteInvocationHandler)Naming.lookup(url);
		if(rih == null) {
			return null;
		}
		// set the hostname correctly
		String whoIAm = null;
		try {
			whoIAm = rih.whoAmI();
			System.out.println("Remote Hostname:"+whoIAm);
			// Sets the property for the whole JVM and affects objects exported afterwards. If
			// whoAmI fails, the property is left as it was.
			System.setProperty("java.rmi.server.hostname", whoIAm);
		} catch(Exception ex) {
			whoIAm = null;
		}
		// Returns a proxy of the loadable interfaces, or the local object itself if the handler
		// was exported by this JVM.
		return unmarshal(rih, Object.class);
	}

	/**
	 * Releases a local proxy you are done with.<br/>
	 * Returns {@code false} for {@code null} or for objects that are not proxies.<br/>
	 *
	 * @param proxy
	 * @throws RemoteException
	 * @throws MalformedURLException
	 * @throws NotBoundException
	 */
	public static boolean release(Object proxy)
	throws RemoteException, MalformedURLException, NotBoundException {
		// if its a proxy, then lets go see whether they want to release it
		if(proxy == null || !Proxy.isProxyClass(proxy.getClass())) {
			return false;
		}
		// Only proxies built by unmarshal are known here; any other proxy throws.
		RemoteInvocationHandler remote = localProxyToRemote.get(proxy);
		if(remote == null) {
			throw new IllegalArgumentException(proxy+
					" is not a proxy that I gave you.");
		}

		// A snapshot of every handler this JVM exported; the peer drops its local proxies for all
		// of them.
		RemoteInvocationHandler[] remotes = remoteIHToLocalObject.keySet().
			toArray(new RemoteInvocationHandler[0]);

		remote.removeRemotes(remotes);

		return true;
	}

	public static Remote rebind(final String url, final Class<?> iface, final Object obj)
		throws RemoteException, MalformedURLException, IllegalArgumentException, InstantiationException,
		IllegalAccessException, InvocationTargetException {

		try {
			// 1099 is the default RMI registry port. createRegistry throws if a registry already
			// exists or the port is taken; binding then goes to whatever registry the url names.
			LocateRegistry.createRegistry(1099);
		} catch(RemoteException e) {
			System.err.println("Unable to create an RMI Registry, maybe it already exists.");
		}

		// marshal can return a Serializable object unchanged, but the registry only binds Remote
		// objects.
		Object m = marshal(obj, iface);
		if(!(m instanceof Remote)) {
			try {
				synchronized(localObjectToRemote) {
					// An existing handler is reused, since the constructor rejects a second one
					// for the same object.
					m = localObjectToRemote.containsKey(obj) ? localObjectToRemote.get(obj) :
						new RemoteInvocationHandlerImpl(obj);
				}
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
		}
		Remote r = (Remote)m;
		Naming.rebind(url, r);
		return r;
	}

	/**
	 * Called by the RMI runtime once no client holds a reference. Dropping the server mappings
	 * lets a later marshal export the same object afresh.
	 */
	public void unreferenced() {
		Object obj = remoteIHToLocalObject.get(this);
		if(obj != null) {
			remoteIHToLocalObject.remove(this);
			remoteToLocalObject.remove(new RemoteObjectInvocationHandler(this.getRef()));
			synchronized(localObjectToRemote) {
				localObjectToRemote.remove(obj);
			}
		}
		obj = remoteToLocalProxy.get(this);
		if(obj != null) {
			remoteToLocalProxy.remove(this);
			localProxyToRemote.remove(obj);
		}
		System.err.println("Removed an RIH: "+this);
	}

}
