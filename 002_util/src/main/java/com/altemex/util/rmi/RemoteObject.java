/*
 * Interface unmarshal uses in place of Object when building proxies; declares a typed equals.
 */
package com.altemex.util.rmi;

public interface RemoteObject {

	public boolean equals(RemoteObject obj);
	
}
