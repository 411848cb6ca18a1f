package com.telletro.prop.http;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.Test;

public class HttpMiniServerTest {

	@Test
	public void postIsAnsweredWithWhatTheListenerComputed() throws Exception {
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		HttpMiniServer server = new HttpMiniServer(port, new HttpMiniServerListener() {
			public HttpMiniResponse doPost(String uri, String body) {
				return new HttpMiniResponseImpl(200, "OK", uri + ":" + body.toUpperCase(), null);
			}
			public HttpMiniResponse doGet(String uri) {
				return null;
			}
			public HttpMiniResponse doPut(String uri, String body) {
				return null;
			}
		});
		HttpMiniClient client = new HttpMiniClient("localhost", port);
		try {
			HttpMiniResponse response = client.doPost("/orders/new", "buy 100");
			assertEquals(200, response.getResponseCode());
			assertEquals("/orders/new:BUY 100", response.getBody());
			Map headers = response.getHeaders();
			assertEquals("19", headers.get("Content-Length"));
			assertEquals("/second:", client.doPost("/second", "").getBody());
		} finally {
			client.close();
			server.close();
		}
	}
}
