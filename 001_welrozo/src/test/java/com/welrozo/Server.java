/*
 * Drives the server under test from outside. start seeds the switch database with one
 * multi-statement SQL string and then boots the server inside this same JVM. The remaining helpers
 * send HTTP requests, parse JSON replies and poll for conditions. All state is static and shared
 * by every test class, so seeding and booting run only once, and later tests see whatever earlier
 * ones left behind.
 */
package com.welrozo;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Test helper: starts the server once per JVM the way its users do (INI path and host IP as
 * arguments, settings installed by install.sh) and calls its endpoints on port 8989. Before the
 * start it puts the rows the server tests share into the switch database: node s1 (127.0.0.1),
 * RLU rlu7 (master, virtual IP 127.0.0.1), phones 6101-6104 (6104 on DND), gateway gw7, park codes
 * 70 (cpp), 71 (vpp), 72 (ph), feature code 80.
 */
public final class Server {
	/**
	 * Read and written only inside the synchronized start, so concurrent callers cannot boot the
	 * server twice.
	 */
	private static boolean started;
	private static final HttpClient http = HttpClient.newHttpClient();
	/**
	 * DriverManagerDataSource opens a fresh connection for each call, with no pooling.
	 */
	public static final JdbcTemplate db = new JdbcTemplate(
			new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/switch", "postgres", ""));
	public static final JdbcTemplate apps = new JdbcTemplate(
			new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/coralapps", "postgres", ""));
	public static final ObjectMapper json = new ObjectMapper();

	public static synchronized void start() throws Exception {
		if (!started) {
			// Every insert is preceded by a delete of the same keys, so a rerun against a database
			// that kept the last run's rows starts from the same state. The acc,
			// registration-status and location deletes clear what earlier runs of the tests
			// produced.
			db.execute("delete from pbx.extensions where extension in ('6101','6102','6103','6104','gw7','770','771','772','780');"
					+ "insert into pbx.extensions(extension,name,rlucode,ext_groupid,did_number,registeredip,registeredport,dnd) values"
					+ " ('6101','Alice','rlu7','g1','5550101','127.0.0.11',5071,0),('6102','Bob','rlu7','','','127.0.0.12',5072,0),"
					+ " ('6103','Carol','rlu7','','',null,null,0),('6104','Dave','rlu7','','',null,null,1);"
					+ "insert into pbx.extensions(extension,name,extension_type,featurecode) values ('gw7','Gateway 1','gateway',0),"
					+ " ('770','Private park','cpp',0),('771','Public park','vpp',0),('772','Park conference','ph',0),('780','Pickup','phone',1);"
					+ "delete from pbx.m_nodeconfiguration where servercode in ('s1','s2');"
					+ "insert into pbx.m_nodeconfiguration(servercode,nodeid,nodeip,nodename,ipaddress) values ('s1',1,'127.0.0.1','welrozo1','127.0.0.1');"
					+ "delete from pbx.m_control_rluserver where rlucode = 'rlu7';"
					+ "insert into pbx.m_control_rluserver(rlucode,currentstatus,virtualip,ipaddress,routerid) values ('rlu7','master','127.0.0.1','127.0.0.1',1);"
					+ "delete from pbx.m_profilemapping where profile_name = 'rlu7';"
					+ "insert into pbx.m_profilemapping(servercode,profile_name,priority) values ('s1','rlu7',1);"
					+ "delete from pbx.m_systemconfigs; insert into pbx.m_systemconfigs(maxtry_callback,noofoldday_callback) values (3,1);"
					+ "delete from acc where src_user in ('6101','6103'); delete from pbx.t_registrationstatus where sip_user = '6101';"
					+ "delete from location where username in ('6101','6102','6103');"
					+ "insert into location(ruid,username,domain,contact,callid) values ('r6101','6101','x','sip:6101@127.0.0.11:5071','c6101')");
			// main is called directly, so the server shares this JVM and its static fields, which
			// tests change in place. started is set only after main returns, so if main throws,
			// the next call seeds and boots again.
			WebSocketServer.main(new String[] { "/etc/default/coral", "127.0.0.1" });
			started = true;
		}
	}

	/**
	 * Returns the body whatever the HTTP status is, so callers judge success only by the content.
	 */
	public static String get(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8989" + path)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	public static String post(String path, String json) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8989" + path))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	/**
	 * The body is sent as given, so callers must URL-encode their own values.
	 */
	public static String form(String path, String form) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8989" + path))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> list(String path) throws Exception {
		// Jackson reads objects into maps and small integers as Integer, which is why tests
		// compare fields with equals(3) or assertEquals(5080, ...).
		return json.readValue(get(path), List.class);
	}

	public static Map<String, Object> ext(String number) throws Exception {
		// Throws IndexOutOfBoundsException when the server returns an empty list for the number.
		return list("/extensionStatus/" + number).get(0);
	}

	/** The row of a call leg in the server's channels, or null. */
	public static Map<String, Object> leg(String callId, String entityUser) throws Exception {
		// Map equality compares entries only, so the parsed key map matches Map.of whatever its
		// map class.
		for (Map<String, Object> c : list("/channels"))
			if (c.get("channelKey").equals(Map.of("callId", callId, "entityUser", entityUser)))
				return c;
		return null;
	}

	/** Posts a channel packet to /updateChannel, the way the switch reports call legs. */
	public static void channel(String callId, String direction, String from, String to, String state, String updateType) throws Exception {
		// Map.of rejects null values, so every argument must be non-null. localTag is callId
		// followed by the caller's number, for example wj1 and 6101 give wj16101, which is the tag
		// the pgNotify posts in the tests repeat.
		post("/updateChannel", json.writeValueAsString(Map.of("callId", callId, "direction", direction, "entity", "sip:" + from + "@x",
				"localNumber", "sip:" + from + "@x", "remoteNumber", "sip:" + to + "@x", "localTag", callId + from,
				"state", state, "updateType", updateType)));
	}

	/** Lines added to a log file since the given length. */
	public static String logSince(String file, long from) throws Exception {
		// A missing file reads as empty.
		String s = Files.exists(Path.of(file)) ? Files.readString(Path.of(file)) : "";
		// from is clipped to the text's length, so a log that shrank yields an empty string
		// instead of an exception; for example, from 500 on 300 characters gives "".
		return s.substring((int) Math.min(from, s.length()));
	}

	public static long logLength(String file) {
		// File.length returns 0 for a missing file, so a log created later is read from its start.
		return Path.of(file).toFile().length();
	}

	public static boolean await(int seconds, Callable<Boolean> done) throws Exception {
		// Polls every 250 ms until the deadline; an exception thrown by done ends the wait at
		// once.
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(250))
			if (done.call())
				return true;
		// One last check after the deadline, so a condition that turns true right at the end still
		// counts.
		return done.call();
	}
}
