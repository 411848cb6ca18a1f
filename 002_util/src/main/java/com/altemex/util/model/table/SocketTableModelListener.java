/*
 * Forwards each table change as a small binary record over a TCP connection that is opened on the
 * first event and dropped after any write failure, so the next event reconnects. The socket and
 * stream are transient, so a deserialized copy starts unconnected. Listeners compare equal by host
 * and port.
 */
package com.altemex.util.model.table;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.Socket;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * A table model listener for network delivery.
 */
public class SocketTableModelListener implements TableModelListener,
		Serializable {
	private final String socketHost;
	private final int socketPort;
	private transient Socket socket;
	private transient DataOutputStream objectOutputStream;

	public SocketTableModelListener(final String socketHost,
			final int socketPort) {
		if (socketHost == null) {
			throw new IllegalArgumentException("socketHost is null");
		}
		this.socketHost = socketHost;
		this.socketPort = socketPort;
	}

	public synchronized void close() throws IOException {
		// Fields are cleared before closing, so a later event opens a new connection even if
		// closing throws.
		OutputStream myObjectOutputStream = objectOutputStream;
		Socket mySocket = socket;
		objectOutputStream = null;
		socket = null;
		if (myObjectOutputStream != null) {
			myObjectOutputStream.close();
			myObjectOutputStream = null;
		}
		if (mySocket != null) {
			mySocket.close();
			mySocket = null;
		}
	}

	public synchronized void open() throws IOException {
		socket = new Socket(socketHost, socketPort);
		// 19 bytes fits the largest record: two bytes, two ints, a tag byte and a double
		// (1+1+4+4+1+8).
		objectOutputStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(),19));
	}

	public synchronized void tableChanged(final TableModelEvent e) {
		try {
			if (objectOutputStream == null) {
				try {
					open();
				} catch (final ConnectException ce) {
					// A refused connection is rethrown unchecked and escapes the catch below,
					// reaching the caller; other open failures are caught and logged.
					throw new RuntimeException(ce);
				}
			}
			// Only the low eight bits of type and column are written, so ALL_COLUMNS (-1) is sent
			// as 0xFF.
			objectOutputStream.writeByte(e.getType());
			objectOutputStream.writeByte(e.getColumn());
			objectOutputStream.writeInt(e.getFirstRow());
			objectOutputStream.writeInt(e.getLastRow());
			if( e instanceof XTableModelEvent ) {
				final Object o = ((XTableModelEvent) e).getExtra();
				// A tag byte says what follows: 1 a double, 2 an int, 0 nothing.
				if( o instanceof Double ) {
					objectOutputStream.writeByte( 1 );
					objectOutputStream.writeDouble( (Double) o );
				} else if( o instanceof Integer ) {
					objectOutputStream.writeByte( 2 );
					objectOutputStream.writeInt( (Integer) o );
				} else {
					objectOutputStream.writeByte( 0 );					
				}
			} else {
				objectOutputStream.writeByte( 0 );
			}
			// Flushing each record sends it at once instead of waiting for the buffer to fill.
			objectOutputStream.flush();
		} catch (final IOException ioe) {
			System.err.println("Exception with " + socketHost + ":"
					+ socketPort);
			ioe.printStackTrace();
			try {
				close();
			} catch (final IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof SocketTableModelListener) {
			final SocketTableModelListener stml = (SocketTableModelListener) obj;
			if (socketHost.equals(stml.socketHost)
					&& socketPort == stml.socketPort) {
				return true;
			}
			return false;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return (socketHost + "" + socketPort).hashCode();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return socketHost + ":" + socketPort;
	}

}
