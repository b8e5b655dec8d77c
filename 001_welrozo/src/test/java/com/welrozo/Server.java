package com.welrozo;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Test helper: starts the server once per JVM the way its users do (INI path and host IP as
 * arguments, settings installed by install.sh) and calls its endpoints on port 8989.
 */
public final class Server {
	private static boolean started;
	private static final HttpClient http = HttpClient.newHttpClient();

	public static synchronized void start() throws Exception {
		if (!started) {
			WebSocketServer.main(new String[] { "/etc/default/coral", "127.0.0.1" });
			started = true;
		}
	}

	public static String get(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8989" + path)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	public static String post(String path, String json) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8989" + path))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}
}
