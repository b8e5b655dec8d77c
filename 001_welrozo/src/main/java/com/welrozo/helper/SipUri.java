package com.welrozo.helper;

/**
 * Splits a SIP URI such as "sip:user@host:port;params" (angle brackets allowed) into its user,
 * host and port; an absent port is an empty string, and without "@" (a bare number) the user is
 * the whole value.
 */
public class SipUri {
	private String user = "";
	private String host = "";
	private String port = "";

	public SipUri(String uri) {
		String value = uri == null ? "" : uri.replaceAll("[<>]", "").trim();
		value = value.replaceFirst("^sips?:", "");
		int end = value.indexOf(';');
		if (end >= 0) {
			value = value.substring(0, end);
		}
		// lastIndexOf keeps a user part that contains '@' whole.
		int at = value.lastIndexOf('@');
		if (at >= 0) {
			user = value.substring(0, at);
			value = value.substring(at + 1);
		}
		int colon = value.lastIndexOf(':');
		// A ']' after the colon means it is inside an IPv6 literal: "[::1]" has no port,
		// "[::1]:5060" has 5060.
		if (colon >= 0 && value.indexOf(']', colon) < 0) {
			port = value.substring(colon + 1);
			value = value.substring(0, colon);
		}
		host = value;
		if (at < 0) {
			user = host;
		}
	}

	public String getUser() {
		return user;
	}
	public String getHost() {
		return host;
	}
	public String getPort() {
		return port;
	}
}
