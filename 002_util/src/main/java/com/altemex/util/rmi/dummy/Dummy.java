/*
 * Getter and setter pairs for a string and a linked Dummy.
 */
package com.altemex.util.rmi.dummy;

public interface Dummy {
	public String getHello();
	public Dummy getDummy();
   public void setHello(String hello);
   public void setDummy(Dummy dummy);
}
