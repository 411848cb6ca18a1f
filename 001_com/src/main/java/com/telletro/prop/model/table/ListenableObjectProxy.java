/*
 * Acts as a dynamic proxy handler that caches the results of a ListenableObject's zero-argument
 * get methods, keyed by method name. It clears that cache whenever the object reports a change.
 * wrap builds a proxy exposing the single given interface. The handler registers itself as the
 * object's listener on construction and unregisters when the object is destroyed.
 */
package com.telletro.prop.model.table;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ListenableObjectProxy implements InvocationHandler, ObjectListener {
	private ListenableObject object;
	private Map<String, Object> cache = Collections.synchronizedMap(new HashMap<String, Object>());

	public ListenableObjectProxy(ListenableObject object) {
		this.object = object;
		this.object.addListener(this);
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Object res = null;

		res = cache.get(method.getName());

		// A null result is never stored, so a getter that returns null is invoked again on every
		// call.
		if (res == null) {
			res = method.invoke(object, args);

			if (method.getName().startsWith("get") && method.getParameterTypes().length == 0) {
				cache.put(method.getName(), res);
			}
		}

		return res;
	}

	public void objectChanged(ListenableObject object, Object moreInfo, boolean transientStateChange) {
		cache.clear();
	}

	public void objectDestroyed(ListenableObject object, Object moreInfo) {
		this.object.removeListener(this);
	}

	public void objectError(ListenableObject object, Object moreinfo) {
	}

	public static final ListenableObject wrap(Class<?> cls, ListenableObject obj) {
		return (ListenableObject) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { cls },
				new ListenableObjectProxy(obj));
	}
}
