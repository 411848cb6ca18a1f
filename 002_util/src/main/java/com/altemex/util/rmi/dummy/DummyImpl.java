/*
 * Mutable Dummy whose hello string and linked Dummy are set at construction and can be replaced
 * through the setters.
 */
package com.altemex.util.rmi.dummy;

public class DummyImpl implements Dummy {

	/**
	 * Neither argument is checked, so either may be null.
	 */
	public DummyImpl(Dummy dummy, String myString) {
		this.dummy = dummy;
		this.myString = myString;
	}
	
	public Dummy getDummy() {
		return dummy;
	}
	public String getHello() {
		return myString;
	}
	public void setDummy(Dummy d) {
		this.dummy = d;
	}
	public void setHello(String hello) {
		this.myString = hello;
	}
	private String myString;
	private Dummy dummy;
}
