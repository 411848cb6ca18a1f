/*
 * Read-only view of one HTTP reply: code, reason, body, headers.
 */
package com.telletro.prop.http;

import java.util.Map;

public interface HttpMiniResponse {
	int getResponseCode();
	String getResponseString();
	String getBody();
	Map getHeaders();
}
