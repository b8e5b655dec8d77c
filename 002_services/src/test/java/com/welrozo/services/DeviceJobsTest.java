package com.welrozo.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * Device jobs from their main(): NGX inventory through the expect scripts and the gateway CLI stand-in
 * (stubs/mgw_cli.py), TMG PRI status walked from snmpd, SNMP traps sent with snmptrap reaching the in-JVM server's
 * STOMP topic. Needs install.sh and stubs/start.sh.
 */
class DeviceJobsTest {
	/**
	 * Set once per JVM under the class lock. It is shared with GatewayJobsTest, which also calls
	 * subscribe.
	 */
	private static boolean serverStarted;

	@Test
	void ngxInventoryOfAnNgxAndAnSbdxGatewayIsStored() throws Exception {
		// Clears all five tables for both node ids first, so a rerun starts from no rows.
		String clean = "";
		for (String t : new String[] { "getngxip where childnodeid", "t_ngxnodedetails where nodeid", "t_ngxpridetails where nodeid",
				"t_ngxflexdetails where nodeid", "t_ngxflexstatusdetails where nodeid" })
			clean += "delete from coralnms." + t + " in (811,812);";
		// 811 is read with the NGX layout and 812 with the SBDX one, both at 127.0.0.1.
		sql("nms", clean
				+ "insert into coralnms.getngxip values (811,'127.0.0.1','ngx_811.txt','ngx'),(812,'127.0.0.1','sbdx_812.txt','sbdx')");
		Thread daemon = start(() -> NGXDataCollector.main(new String[0]));
		try {
			// the last step of a pass is the flex status of each gateway: 4 rows on the NGX, 2 on the SBDX
			poll("nms", "select count(*) from coralnms.t_ngxflexstatusdetails where nodeid in (811,812)", "6", 120);
		} finally {
			// Interrupting ends the collector's sleep and so its loop. The node rows are removed
			// after that, so nothing is collected for them again.
			daemon.interrupt();
			sql("nms", "delete from coralnms.getngxip where childnodeid in (811,812)");
		}
		String n = "coralnms.t_ngxnodedetails where nodeid = ";
		// Six card rows for the NGX node.
		assertEquals("6", query("nms", "select count(*) from " + n + "811"));
		assertEquals("UPRI Active", query("nms", "select card || ' ' || status from " + n + "811 and rsuid = 1 and slot = 5"));
		assertEquals("1:2 PRI,1:3 UPRI", query("nms", "select string_agg(rsuid || ':' || slot || ' ' || card, ',' order by slot) from " + n
				+ "812 and lower(card) like '%pri'"));
		// PRI links only of the PRI/UPRI slots, as each slot's card reports them
		assertEquals("2 UP OFF,3 DOWN ON,5 UP OFF", query("nms", "select string_agg(slot || ' ' || linkstatus || ' ' || los, ',' order by slot)"
				+ " from coralnms.t_ngxpridetails where nodeid = 811"));
		assertEquals("2:1 F11,3:1 F12", query("nms", "select string_agg(slot || ':' || port || ' ' || flex, ',' order by slot)"
				+ " from coralnms.t_ngxflexdetails where nodeid = 812"));
		assertEquals("F03 PRI Down", query("nms", "select flex || ' ' || flextype || ' ' || flexstatus"
				+ " from coralnms.t_ngxflexstatusdetails where nodeid = 811 and slot = 3 and card = 'PRI'"));
	}

	@Test
	void cardNameWithAnApostropheIsStored() throws Exception {
		// a gateway in the SBDX layout whose card list names a D'Link card
		Path script = Path.of("/root/quote.sh");
		// Tcl braces keep the apostrophe literal, so it has to survive all the way into the SQL
		// insert.
		Files.writeString(script, "puts {_____ On-Board Cards _____}\nputs { Slot Card Status}\nputs {[ 1 D'Link Active]}\n");
		sql("nms", "delete from coralnms.t_ngxnodedetails where nodeid = 813");
		NGXNodeDetails node = new NGXNodeDetails("813", "127.0.0.1", "quote_813.txt", "quote");
		try {
			// One pass called directly, so no polling is needed.
			new CollectNGXDataThread("813", false, 0, node, true).performAction(node);
		} finally {
			// Removed in finally so a failed pass does not leave the script behind.
			Files.delete(script);
		}
		assertEquals("1 D'Link Active", query("nms", "select slot || ' ' || card || ' ' || status from coralnms.t_ngxnodedetails where nodeid = 813"));
	}

	@Test
	void gatewayCommandReportsItsExitStatus() {
		NGXDataCollector collector = new NGXDataCollector();
		// Any non-zero exit is reported as 1, not as the shell's own status 3.
		assertEquals(1, collector.executeSystemCommand("exit 3"));
		// more error output than a pipe holds
		assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(20), () -> collector.executeSystemCommand("head -c 200000 /dev/zero >&2")));
	}

	@Test
	void tmgPriStatusHasOneRowPerSlot() throws Exception {
		// Slot 1 is seeded as Down. The expected "1 Up,2 Down" means slot 1 is updated in place
		// and slot 2 is added, with no duplicates.
		sql("nms", "delete from coralnms.m_tmgnodesdetails where nodeid = 821; delete from coralnms.t_tmgpridetails where nodeid = 821;"
				+ "insert into coralnms.m_tmgnodesdetails values (821,'127.0.0.1');"
				+ "insert into coralnms.t_tmgpridetails values (821,'127.0.0.1',1,'Down')");
		Thread daemon = start(() -> TMGPRIStatus.main(new String[0]));
		try {
			poll("nms", "select string_agg(slot || ' ' || status, ',' order by slot) from coralnms.t_tmgpridetails where nodeid = 821",
					"1 Up,2 Down", 30);
			// each connection reads the config file and closes it again
			for (File fd : new File("/proc/self/fd").listFiles())
				assertTrue(!fd.getCanonicalPath().equals("/etc/coraltelecom/nmsapp.config"), "config file left open");
		} finally {
			sql("nms", "delete from coralnms.m_tmgnodesdetails where nodeid = 821");
			daemon.interrupt();
		}
	}

	@Test
	void linkDownAndUpTrapsReachTheServersTopic() throws Exception {
		BlockingQueue<Map<String, Object>> events = subscribe("nmsalerts");
		// Called directly, not through start: main must return after starting the receiver, or the
		// test hangs here.
		SNMPTrapReceiver.main(new String[0]);
		// A link-down on ifIndex 3 (state 2), then a link-up on ifIndex 4 (state 1).
		trap("3", "2");
		trap("4", "1");
		StringBuilder seen = new StringBuilder();
		for (int i = 0; i < 2; i++) {
			Map<String, Object> e = events.poll(20, TimeUnit.SECONDS);
			assertNotNull(e, "event " + i);
			assertEquals("127.0.0.1", e.get("name"));
			seen.append(e.get("number")).append('=').append(e.get("state")).append(' ');
		}
		// the two traps are handled by the receiver's pool threads, in either order
		assertTrue(seen.toString().contains("3=2") && seen.toString().contains("4=1"), seen.toString());
	}

	/** linkDown/linkUp trap of an interface: ifIndex, ifAdminStatus, ifOperStatus (1 up, 2 down) */
	private static void trap(String ifIndex, String operStatus) throws Exception {
		// ifEntry columns: .1 ifIndex, .7 ifAdminStatus, .8 ifOperStatus. The trap OID .5.3 is
		// linkDown and .5.4 is linkUp.
		String i = ".1.3.6.1.2.1.2.2.1.";
		Process p = new ProcessBuilder("snmptrap", "-v", "2c", "-c", "public", "127.0.0.1:162", "",
				".1.3.6.1.6.3.1.1.5." + ("2".equals(operStatus) ? "3" : "4"), i + "1." + ifIndex, "i", ifIndex,
				i + "7." + ifIndex, "i", "1", i + "8." + ifIndex, "i", operStatus).inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	/** Starts the server in this JVM (once, if none runs) and subscribes a STOMP client to /topic/<topic>. */
	static BlockingQueue<Map<String, Object>> subscribe(String topic) throws Exception {
		// The class lock lets concurrent callers start only one server.
		synchronized (DeviceJobsTest.class) {
			if (!serverStarted) {
				// a server of another run on 8989: wait a little for it to end, else the events go to that server
				for (int i = 0; i < 15 && portInUse(); i++)
					Thread.sleep(2000);
				if (!portInUse())
					com.welrozo.WebSocketServer.main(new String[] { "/etc/default/coral", "127.0.0.1" });
				// Set even when the port stayed busy; the client then subscribes to whichever
				// server holds 8989.
				serverStarted = true;
			}
		}
		WebSocketStompClient stomp = new WebSocketStompClient(new StandardWebSocketClient());
		// The Jackson converter turns each JSON frame into the Map that getPayloadType asks for.
		stomp.setMessageConverter(new MappingJackson2MessageConverter());
		StompSession session = stomp.connect("ws://127.0.0.1:8989/websocket", new StompSessionHandlerAdapter() {
		}).get(20, TimeUnit.SECONDS);
		BlockingQueue<Map<String, Object>> queue = new LinkedBlockingQueue<>();
		session.subscribe("/topic/" + topic, new StompFrameHandler() {
			public Type getPayloadType(StompHeaders headers) {
				return Map.class;
			}

			@SuppressWarnings("unchecked")
			public void handleFrame(StompHeaders headers, Object payload) {
				queue.add((Map<String, Object>) payload);
			}
		});
		// Gives the subscription a second to register; events sent before that are not received.
		Thread.sleep(1000);
		return queue;
	}

	private static boolean portInUse() {
		try (java.net.Socket s = new java.net.Socket("127.0.0.1", 8989)) {
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	interface Main {
		void run() throws Exception;
	}

	/** Runs a daemon's main() on a daemon thread; interrupting its sleep ends the loop of most of them. */
	static Thread start(Main main) {
		Thread t = new Thread(() -> {
			try {
				main.run();
			} catch (Exception e) {
				// Only printed, so a main that fails shows up as a poll or event timeout.
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	static void sql(String db, String sql) throws Exception {
		// Opens and closes a connection per call.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "postgres", "")) {
			c.createStatement().execute(sql);
		}
	}

	static String query(String db, String sql) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "postgres", "");
				ResultSet rs = c.createStatement().executeQuery(sql)) {
			// null when the query returns no row.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	static String poll(String db, String sql, String expected, int seconds) throws Exception {
		String value = null;
		// seconds × 2 reads, 500 ms apart: 120 gives 240 reads, about 2 minutes. The last value
		// read is the one asserted.
		for (int i = 0; i < seconds * 2 && !expected.equals(value = query(db, sql)); i++)
			Thread.sleep(500);
		assertEquals(expected, value, sql);
		return value;
	}
}
