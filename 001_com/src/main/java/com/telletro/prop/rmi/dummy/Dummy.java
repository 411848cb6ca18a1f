/*
 * Minimal contract for a string value plus a reference to another Dummy.
 */
package com.telletro.prop.rmi.dummy;

public interface Dummy {
	public String getHello();
	public Dummy getDummy();
	public void setHello(String s);
	public void setDummy(Dummy d);
	
}
