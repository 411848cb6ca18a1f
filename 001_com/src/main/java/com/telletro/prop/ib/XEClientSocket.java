/*
 * IB client socket whose callback wrapper is always a DispatchWrapperImpl, so listeners can be
 * attached to or detached from one connection; it also records the client id passed to the last
 * eConnect.
 */
package com.telletro.prop.ib;

import com.ib.client.EClientSocket;
import com.ib.client.EWrapper;

import java.io.IOException;
import java.net.Socket;

public class XEClientSocket extends EClientSocket {

	/**
	 * Runs after the super constructor, so wrapper() already returns the DispatchWrapperImpl
	 * passed there. The cast holds because both constructors go through the no-arg one.
	 */
	private final DispatchWrapper dispatchWrapper=(DispatchWrapper)this.wrapper();
	
	public XEClientSocket() {
		super(new DispatchWrapperImpl());
	}
	
	public XEClientSocket(EWrapper wrapper) {
		this();
		addWrapper(wrapper);
	}
	
	public void addWrapper(EWrapper wrapper) {
		dispatchWrapper.addWrapper(wrapper);
	}
	
	public void removeWrapper(EWrapper wrapper) {
		dispatchWrapper.removeWrapper(wrapper);
	}
	
	private int clientId;
	@Override
	public synchronized void  eConnect(Socket socket, int clientId) throws IOException {
		// Stored before delegating, so getClientId reports this id even if connecting then throws.
		this.clientId = clientId;
		super.eConnect( socket,  clientId);
	}
	
	@Override
	public synchronized void eConnect(String host, int port, int clientId) {
		this.clientId = clientId;
		super.eConnect( host,  port,  clientId);
	}
	
	public int getClientId() {
		return this.clientId;
	}
	
}
