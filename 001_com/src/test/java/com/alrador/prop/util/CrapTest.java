/*
 * Runs a Crap instance on its own thread over a loopback socket and checks its byte protocol: a
 * two-byte handshake echoed back, then a subscribe request for topic id 42 answered by repeated
 * price updates.
 */
package com.alrador.prop.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class CrapTest {

	/* main() listens on the fixed port 81; the test accepts on a free port and hands the socket to Crap as main does */
	@Test
	public void priceServerAnswersTheHandshakeAndStreamsASubscribedTopic() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			Socket client = new Socket("localhost", server.getLocalPort());
			Thread served = new Thread(new Crap(server.accept()));
			served.start();
			try {
				DataOutputStream out = new DataOutputStream(client.getOutputStream());
				DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
				// The handshake is the bytes 0 then 1, and the same two bytes must come back
				// before subscribing.
				out.writeByte(0);
				out.writeByte(1);
				out.flush();
				assertEquals(0, in.readByte());
				assertEquals(1, in.readByte());
				// The subscribe request is the tag byte 1, id 42, an int 1, the symbol length 3,
				// then "IBM" as three 2-byte chars from writeChars.
				out.writeByte(1);
				out.writeInt(42);
				out.writeInt(1);
				out.writeInt(3);
				out.writeChars("IBM");
				out.flush();
				// Each of the first three replies must echo tag 1 and id 42, then carry a byte 2
				// and a float price in [0, 10000).
				for (int i = 0; i < 3; i++) {
					assertEquals(1, in.readByte());
					assertEquals(42, in.readInt());
					assertEquals(2, in.readByte());
					float price = in.readFloat();
					assertTrue(price >= 0 && price < 10000);
				}
			} finally {
				// The join is capped at 10 seconds so a server thread that does not end cannot
				// hang the test.
				client.close();
				served.join(10000);
			}
		}
	}
}
