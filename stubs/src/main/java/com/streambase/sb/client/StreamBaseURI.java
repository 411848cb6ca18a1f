package com.streambase.sb.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the TIBCO StreamBase client's StreamBaseURI: only the form sb://host:port.
 */
public class StreamBaseURI {

	/**
	 * Any container path after the port throws here, unlike StreamBase URIs.
	 */
	private static final Pattern FORM = Pattern.compile("sb://([^:/]+):(\\d+)/?");

	private final String uri;
	private final String host;
	private final int port;

	public StreamBaseURI(String uri) throws URIException {
		Matcher m = FORM.matcher(uri);
		if (!m.matches())
			throw new URIException("Not a StreamBase URI of the form sb://host:port: " + uri);
		this.uri = uri;
		this.host = m.group(1);
		this.port = Integer.parseInt(m.group(2));
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return uri;
	}
}
