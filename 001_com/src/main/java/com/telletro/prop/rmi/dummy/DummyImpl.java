/*
 * A mutable Dummy that holds a string and a link to another Dummy. Both are set in the constructor
 * and can be replaced through the setters; neither is checked for null.
 */
package com.telletro.prop.rmi.dummy;

public class DummyImpl implements Dummy {

	private String myString;

	private Dummy dummy;
	
	public DummyImpl( Dummy dummy, String myString ) {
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

}
