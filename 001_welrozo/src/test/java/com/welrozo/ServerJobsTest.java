/*
 * Integration tests, each driving one area of the running server over HTTP, STOMP, the JMS broker
 * or UDP HEP. They check results through its JSON endpoints, the two databases and the command
 * logs it appends to. Each test first reloads through /configure, and all tests share the seeded
 * rows and the server state, so tests that change settings or rows restore them in finally blocks.
 * Log checks remember the file length before an action and read only the text appended after it.
 */
package com.welrozo;

import static com.welrozo.Server.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Type;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

import com.welrozo.helper.MessagePublisher;
import com.welrozo.helper.Switch;

/** One test per job group of the server (shared/JOBS.md, program 1), through the running server. */
class ServerJobsTest {
	/**
	 * Logs the server appends switch commands to. Tests compare only text written after a
	 * remembered length.
	 */
	static final String KAMCMD = "/var/log/coraltelecom/kamcmd.log", XMLRPC = "/var/log/coraltelecom/switch_xmlrpc.log";

	@BeforeEach
	void reload() throws Exception {
		// start is idempotent, so only the first test in the JVM seeds and boots.
		start();
		// A reload must answer "OK" before any test runs.
		assertEquals("OK", get("/configure"));
	}

	@Test
	void eventReachesStompSubscribersWithBlfAnd183SideEffects() throws Exception {
		WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
		// The Jackson converter decodes each frame body into the Map type that getPayloadType asks
		// for.
		client.setMessageConverter(new MappingJackson2MessageConverter());
		StompSession session = client.connect("ws://127.0.0.1:8989/websocket", new StompSessionHandlerAdapter() {}).get(5, TimeUnit.SECONDS);
		// Capacity 1 holds the single frame this test expects.
		BlockingQueue<Object> got = new ArrayBlockingQueue<>(1);
		session.subscribe("/topic/BLF", new StompFrameHandler() {
			public Type getPayloadType(StompHeaders h) { return Map.class; }
			public void handleFrame(StompHeaders h, Object payload) { got.add(payload); }
		});
		// subscribe returns without waiting for the broker's confirmation, so the pause lets the
		// subscription register before the event is published.
		Thread.sleep(500);
		post("/sendEvent", "{\"topic\":\"BLF\",\"subTopic\":\"gw7\",\"number\":\"5\",\"name\":\"3\"}");
		assertEquals("gw7", ((Map<?, ?>) got.poll(5, TimeUnit.SECONDS)).get("subTopic"));
		// Shows that a BLF event stores name 3 as consumedChannel and number 5 as availableChannel
		// of the subTopic extension, gw7.
		assertTrue(await(5, () -> ext("gw7").get("consumedChannel").equals(3) && ext("gw7").get("availableChannel").equals(5)));
		session.disconnect();
		// The row must exist before the ringing event, because the assertion looks for the
		// server's update of it.
		db.update("insert into pbx.t_registrationstatus(sip_user) values ('6101')");
		post("/sendEvent", "{\"topic\":\"ucappalerts_6101\",\"talkingToNumber\":\"6101\",\"name\":\"ringing\"}");
		// A ringing event on the ucappalerts topic of 6101 writes 183 into updatedby.
		assertTrue(await(5, () -> db.queryForList("select updatedby from pbx.t_registrationstatus where sip_user = '6101'", String.class).contains("183")));
	}

	@Test
	void channelIntakeKeepsLegsAndDropPublishesBillingRecord() throws Exception {
		// A switch-side channel row for wj1, so the later check can confirm that the drop deletes
		// it.
		db.update("insert into channels values ('wj1','sofia/internal/6101') on conflict do nothing");
		channel("wj1", "initiator", "6101", "6102", "early", "cpg");
		// An initiator packet alone also creates the opposite recipient leg for the called number.
		assertEquals("recipient", leg("wj1", "6102").get("direction"));
		assertEquals("early", ext("6101").get("callStatus"));
		assertEquals("6102", ext("6101").get("remoteParty"));
		// A pgNotify with only tags confirms the call: the initiator leg becomes Confirmed and the
		// recipient leg's remoteTag takes the initiator's localTag.
		post("/updateChannel", "{\"callId\":\"wj1\",\"localTag\":\"wj16101\",\"remoteTag\":\"wj16102\",\"updateType\":\"pgNotify\"}");
		assertEquals("Confirmed", leg("wj1", "6101").get("state"));
		assertEquals("wj16101", leg("wj1", "6102").get("remoteTag"));
		Connection c = new ActiveMQConnectionFactory("tcp://127.0.0.1:9890").createConnection();
		c.start();
		// The consumer is created before the drop so the billing record published by it is not
		// missed.
		MessageConsumer cdr = c.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(new org.apache.activemq.command.ActiveMQQueue("SM.DirectCDR"));
		assertTrue(form("/dropChannel", "callId=wj1").contains("\"status\":0"));
		String billed = ""; // earlier calls' records may still wait in the queue
		// Stops at the record for wj1 or when receive times out after 10 s and returns null.
		// Records arrive as Base64 text.
		for (TextMessage m; !billed.contains("\"callId\":\"wj1\"") && (m = (TextMessage) cdr.receive(10000)) != null;)
			billed = new String(Base64.getDecoder().decode(m.getText()));
		c.close();
		assertTrue(billed.contains("\"callId\":\"wj1\"") && billed.contains("\"direction\":\"initiator\""));
		// A dropped call's legs stay listed, marked stale, instead of being removed.
		assertEquals("stale", leg("wj1", "6102").get("state"));
		assertEquals(0, db.queryForObject("select count(*) from channels where uuid = 'wj1'", Integer.class));
		// A peer's haSync packet creates the leg, and haSyncDropChannel marks it stale just as a
		// local drop does.
		post("/haSync", "{\"callId\":\"j2\",\"direction\":\"initiator\",\"entity\":\"sip:6103@x\",\"localNumber\":\"sip:6103@x\",\"remoteNumber\":\"sip:6104@x\",\"state\":\"early\"}");
		form("/haSyncDropChannel", "callId=j2");
		assertEquals("stale", leg("j2", "6103").get("state"));
		db.update("insert into channels values ('wj3','sofia/internal/6103') on conflict do nothing");
		post("/updateChannel", "{\"callId\":\"wj3\",\"direction\":\"recipient\",\"entity\":\"sip:6103@x\",\"localNumber\":\"sip:6103@x\",\"remoteNumber\":\"sip:6104@x\",\"state\":\"early\",\"updateType\":\"\"}");
		form("/dropChannel", "callId=wj3"); // a call seen only from its recipient side
		// The switch-side row is deleted even without an initiator leg.
		assertEquals(0, db.queryForObject("select count(*) from channels where uuid = 'wj3'", Integer.class));
		channel("wj4", "initiator", "6103", "6104", "early", "cpg");
		post("/updateChannel", "{\"callId\":\"wj4\",\"localTag\":\"wj46103\",\"remoteTag\":\"wj46104\",\"updateType\":\"pgNotify\"}");
		long keep = Switch.cleanConfirmedChannelsAfter;
		// The field is static in this same JVM, so the server's cleanup sees the change at once.
		// The finally block restores it so later tests keep the normal delay.
		Switch.cleanConfirmedChannelsAfter = 0; // confirmed legs expire at once
		try {
			assertTrue(await(10, () -> leg("wj4", "6103") == null));
		} finally {
			Switch.cleanConfirmedChannelsAfter = keep;
		}
	}

	@Test
	void registrationAndHookStateOfExtension() throws Exception {
		// Angle brackets are stripped from the contact, and the port 5080 is parsed out of it into
		// registrationPort.
		post("/updateRegistration", "{\"localNumber\":\"<sip:6102@x>\",\"state\":\"Registered\",\"contact\":\"<sip:6102@127.0.0.12:5080>\"}");
		assertEquals("sip:6102@127.0.0.12:5080", ext("6102").get("contact"));
		assertEquals(5080, ext("6102").get("registrationPort"));
		get("/hookStatus/6102/off_hook");
		assertEquals(false, ext("6102").get("onHook"));
		assertEquals("Registered", ext("6101").get("registrationStatus")); // kamctl online at /configure
		// Adds 2000 location rows whose long usernames make the online listing large.
		db.update("insert into location(ruid,username) select 'wl', repeat('7', 60) || i from generate_series(1000, 2999) i");
		try { // kamctl online lists more than a pipe holds
			// The preemptive timeout turns a hung reload into a failure instead of a stuck test
			// run.
			assertEquals("OK", assertTimeoutPreemptively(Duration.ofSeconds(30), () -> get("/configure")));
		} finally {
			db.update("delete from location where ruid = 'wl'");
		}
	}

	@Test
	void reloadAndHaRoleControl() throws Exception {
		// Matches the seeded control row for rlu7.
		assertEquals("master", rlu().get("currentStatus"));
		assertEquals("127.0.0.1", rlu().get("priorityHolder"));
		// wk1 is on the internal profile of rlu7, wk2 on the external profile, and wk3 on rlu70,
		// whose name merely starts with rlu7.
		db.update("insert into channels values ('wk1','sofia/internal_rlu7/6101@x'),('wk2','sofia/external/x'),('wk3','sofia/internal_rlu70/6102@x') on conflict do nothing");
		apps.update("insert into members(session_uuid) values ('wk1')");
		long log = logLength(XMLRPC);
		// Switching rlu7 to backup kills only wk1, both through the switch command log and in the
		// two databases. This shows the profile match is exact, not a prefix match.
		assertEquals("OK", get("/updateState/rlu7/backup"));
		assertTrue(logSince(XMLRPC, log).contains("uuid_kill wk1"));
		assertEquals("[wk2, wk3]", db.queryForList("select uuid from channels where uuid like 'wk%' order by 1", String.class).toString());
		assertEquals(0, apps.queryForObject("select count(*) from members where session_uuid = 'wk1'", Integer.class));
		assertEquals("backup", rlu().get("currentStatus"));
		get("/updateState/rlu7/master");
		// The endpoint clears ctrlwithcurrentserver for the RLU, as the next query checks.
		assertEquals("OK", get("/updateControlWithCurrentServer/rlu7"));
		assertEquals(false, db.queryForObject("select ctrlwithcurrentserver from pbx.m_control_rluserver where rlucode = 'rlu7'", Boolean.class));
		assertEquals("OK", get("/configure"));
		// After the reload, the node's HA role reads as master again.
		assertEquals("master", get("/hastate"));
		get("/fault");
		assertEquals("fault", get("/hastate"));
		// /fault and /backup each set the HA role that /hastate then reports.
		assertEquals("OK", get("/backup"));
		assertEquals("backup", get("/hastate"));
		// Extension data is still served after the role changes.
		assertEquals("Alice", ext("6101").get("name"));
	}

	@Test
	void registrationResyncFromPeer() throws Exception {
		// A second node at the same address, mapped to rlu7 with priority 2, gives this server a
		// peer for resync.
		db.update("insert into pbx.m_nodeconfiguration(servercode,nodeid,nodeip,nodename,ipaddress) values ('s2',2,'127.0.0.1','welrozo2','127.0.0.1')");
		db.update("insert into pbx.m_profilemapping(servercode,profile_name,priority) values ('s2','rlu7',2)");
		try {
			get("/configure");
			// The resync data carries the seeded location contact of 6101.
			assertTrue(post("/sendResyncData", "").contains("\"contact\":\"sip:6101@127.0.0.11:5071\""));
			long before = db.queryForObject("select id from location where username = '6101'", Long.class);
			assertEquals("OK", get("/getSyncData")); // the peer at 127.0.0.1 is this same server here
			// A new id shows that the location row was deleted and inserted again from the peer's
			// data.
			assertNotEquals(before, db.queryForObject("select id from location where username = '6101'", Long.class));
		} finally {
			// Removes the temporary node and its mapping, then reloads so later tests see one node
			// again.
			db.update("delete from pbx.m_nodeconfiguration where servercode = 's2'");
			db.update("delete from pbx.m_profilemapping where servercode = 's2'");
			get("/configure");
		}
	}

	@Test
	void presenceBlfAndParkQueries() throws Exception {
		// A recipient leg of 6101 with a remote contact; 6101 is in group g1, so the call shows up
		// in the group's channels.
		post("/updateChannel", "{\"callId\":\"q1\",\"direction\":\"recipient\",\"entity\":\"sip:6101@x\",\"remoteContact\":\"sip:6103@127.0.0.13\",\"localNumber\":\"sip:6101@x\",\"remoteNumber\":\"sip:6103@x\",\"state\":\"early\",\"updateType\":\"\"}");
		assertEquals("q1", ((Map<?, ?>) list("/groupChannels/g1").get(0).get("channelKey")).get("callId"));
		assertEquals(1, list("/extensionPickup/6101").size());
		assertEquals(1, list("/findAllActiveChannels/6101").size());
		assertTrue(form("/getBLF", "blfList=6101,6102").contains("\"callStatus\":\"early\""));
		// 6102 has no active leg, so it is reported free with isAgentFree 1.
		assertTrue(post("/agentStatus", "[{\"contact\":\"6101\"},{\"contact\":\"6102\"}]").contains("{\"contact\":\"6102\",\"isAgentFree\":1}"));
		assertEquals("127.0.0.1:5060", get("/lastVia"));
		// Dialled numbers take the form code*slot*number. The seeded codes 770, 771 and 772 have
		// the types cpp, vpp and ph.
		channel("p1", "initiator", "6102", "770*5*6101", "confirmed", "");
		channel("p2", "initiator", "6103", "771*6*6101", "confirmed", "");
		channel("p3", "initiator", "6104", "772*7*6101", "confirmed", "");
		// Slot 5 comes from 770*5*6101.
		assertEquals("5", list("/getPrivateParkedByNumber/6101").get(0).get("parkingSlot"));
		assertEquals("vpp", list("/getPublicParkedNumbers").get(0).get("featureType"));
		// The ph code with slot 7 makes p3 the parked conference member for 6101 and slot 7.
		assertEquals("p3", ((Map<?, ?>) list("/getParkedConferenceMember/6101/7").get(0).get("channelKey")).get("callId"));
		db.update("update pbx.extensions set name = 'Carol C' where extension = '6103'");
		get("/updateExtension/6103");
		assertEquals("Carol C", ext("6103").get("name"));
		db.update("update pbx.extensions set name = 'Carol' where extension = '6103'");
	}

	@Test
	void callBackScheduledListedAndDialledWhenBothFree() throws Exception {
		assertTrue(get("/callBack/6101/6103").contains("Call back got scheduled"));
		assertEquals(1, list("/getCallBack/6101/6103").size());
		// A busy reply code 480 reschedules the call-back, which then shows up in the failed list.
		assertTrue(form("/addCallBackUserBusy", "fromUser=6102&toUser=6101&responseCode=480").contains("rescheduling"));
		assertTrue(get("/getAllFailedCallBack").contains("\"fromUser\":\"6102\""));
		// One record from /callBack plus one from the busy report.
		assertEquals(2, list("/getAllCallBack").size());
		long log = logLength(KAMCMD);
		post("/updateChannel", "{\"localNumber\":\"6101\",\"updateType\":\"userAvailable\"}");
		post("/updateChannel", "{\"localNumber\":\"6103\",\"updateType\":\"userAvailable\"}");
		// Once both parties are available, the server bridges them through a dialog command that
		// carries a callback parameter.
		assertTrue(await(5, () -> logSince(KAMCMD, log).contains("dlg.bridge_dlg sip:6101@127.0.0.1;callback=6103 sip:6103@127.0.0.1")));
		assertEquals(true, list("/getAllCallBackByNumber/6103").get(0).get("initiated"));
		assertEquals(false, list("/getAllCallBackByNumber/6103").get(0).get("expired")); // first of maxtry_callback 3 tries
	}

	@Test
	void sipCaptureDrivesRegistrationAndChannel() throws Exception {
		// a is the phone's address and p is the proxy's address in the captured packets.
		String a = "127.0.0.11", p = "127.0.0.1";
		assertTrue(await(45, () -> { // the capture listens 30 s after the start
			// Resent on every poll because nothing is received until the capture listens. A 200 OK
			// to REGISTER with a Contact header sets the extension's contact.
			hep(p, 5060, a, 5071, "SIP/2.0 200 OK", "h0", 1, "REGISTER", "tag=r1", "tag=r2", "Contact: <sip:6101@127.0.0.11:5071>;expires=60\r\n");
			Thread.sleep(300);
			return "sip:6101@127.0.0.11:5071".equals(ext("6101").get("contact"));
		}));
		// An INVITE from the phone opens an early leg for 6101.
		hep(a, 5071, p, 5060, "INVITE sip:6102@x SIP/2.0", "h1", 1, "INVITE", "tag=a1", "", "Contact: <sip:6101@127.0.0.11:5071>\r\n");
		assertTrue(await(5, () -> leg("h1", "6101") != null && "early".equals(leg("h1", "6101").get("state"))));
		// A 200 OK carrying the to-tag confirms the leg.
		hep(p, 5060, a, 5071, "SIP/2.0 200 OK", "h1", 1, "INVITE", "tag=a1", "tag=b1", "Contact: <sip:6102@127.0.0.12:5072>\r\n");
		assertTrue(await(5, () -> "confirmed".equals(leg("h1", "6101").get("state"))));
		channel("h3", "initiator", "6103", "6104", "confirmed", "cpg");
		// The X-coral_sbc_callid header links call h1 to call h3.
		hep(p, 5060, "127.0.0.12", 5072, "INVITE sip:6102@x SIP/2.0", "h3", 1, "INVITE", "tag=c1", "", "Contact: <sip:6101@127.0.0.1>\r\nX-coral_sbc_callid: h1\r\n");
		assertTrue(await(5, () -> "h3".equals(leg("h1", "6101").get("linkCallId"))));
		// A re-INVITE, CSeq 2, with an SDP body a=sendonly puts both legs of the linked call h3 on
		// hold.
		hep(a, 5071, p, 5060, "INVITE sip:6102@x SIP/2.0", "h1", 2, "INVITE", "tag=a1", "tag=b1", "Content-Type: application/sdp\r\nContent-Length: 11\r\n\r\na=sendonly\n");
		assertTrue(await(5, () -> "hold".equals(leg("h3", "6103").get("holdState")) && "hold".equals(leg("h3", "6104").get("holdState"))));
		// A BYE marks the leg stale.
		hep(a, 5071, p, 5060, "BYE sip:6102@x SIP/2.0", "h1", 3, "BYE", "tag=a1", "tag=b1", "");
		assertTrue(await(5, () -> "stale".equals(leg("h1", "6101").get("state"))));
	}

	static Map<String, Object> rlu() throws Exception {
		// get throws NoSuchElementException if the list has no rlu7 row.
		return list("/rluMaster").stream().filter(r -> "rlu7".equals(r.get("rluCode"))).findFirst().get();
	}

	/** A HEP v3 packet (vendor 0 chunks: IPv4 addresses, ports, capture id, SIP payload) sent to UDP 9060. */
	static void hep(String src, int sport, String dst, int dport, String first, String callId, int cseq, String method, String fromTag,
			String toTag, String extra) throws Exception {
		// To is 6101 for REGISTER and 6102 otherwise. Content-Length 0 and the blank line ending
		// the headers are added unless extra already contains that blank line.
		byte[] sip = (first + "\r\nVia: SIP/2.0/UDP 127.0.0.1;branch=z9hG4bK" + callId + cseq + "\r\nFrom: <sip:6101@x>;" + fromTag
				+ "\r\nTo: <sip:" + (method.equals("REGISTER") ? "6101" : "6102") + "@x>" + (toTag.isEmpty() ? "" : ";" + toTag)
				+ "\r\nCall-ID: " + callId + "\r\nCSeq: " + cseq + " " + method + "\r\nMax-Forwards: 70\r\n" + extra + (extra.contains("\r\n\r\n") ? "" : "Content-Length: 0\r\n\r\n")).getBytes();
		// The header and the fixed chunks take 6+10+10+8+8+10+6 = 58 bytes plus the SIP text, so
		// 100 bytes leaves spare room.
		ByteBuffer b = ByteBuffer.allocate(100 + sip.length);
		// The total length is written as 0 here and patched once the size is known.
		b.put("HEP3".getBytes()).putShort((short) 0);
		// Each chunk is vendor 0, then its type, then a length that counts its own 6 header bytes:
		// a 4-byte IPv4 address gives 10.
		b.putShort((short) 0).putShort((short) 3).putShort((short) 10).put(InetAddress.getByName(src).getAddress());
		b.putShort((short) 0).putShort((short) 4).putShort((short) 10).put(InetAddress.getByName(dst).getAddress());
		// A 2-byte port gives a chunk length of 8.
		b.putShort((short) 0).putShort((short) 7).putShort((short) 8).putShort((short) sport);
		b.putShort((short) 0).putShort((short) 8).putShort((short) 8).putShort((short) dport);
		// A 4-byte capture id gives a chunk length of 10.
		b.putShort((short) 0).putShort((short) 12).putShort((short) 10).putInt(2001);
		b.putShort((short) 0).putShort((short) 15).putShort((short) (6 + sip.length)).put(sip);
		// Writes the byte count into the header's length field at offset 4, for example 58 plus
		// the SIP length.
		b.putShort(4, (short) b.position());
		try (DatagramSocket s = new DatagramSocket()) {
			// Only the first position bytes are sent, not the unused rest of the buffer.
			s.send(new DatagramPacket(b.array(), b.position(), InetAddress.getByName("127.0.0.1"), 9060));
		}
	}

	@Test
	void queueSubscribersConsumeWhatPeerPublishes() throws Exception {
		// A temporary copy of the INI with AMQ=0 changed to AMQ=1, so the reload starts the queue
		// subscribers.
		Path ini = Files.createTempFile("coral", ".ini");
		Files.writeString(ini, Files.readString(Path.of("/etc/default/coral")).replace("AMQ=0", "AMQ=1"));
		// The static path is read at the next /configure, and the finally block points it back.
		WebSocketServer.clusterConfiguration = ini.toString();
		try {
			get("/configure");
			// The server's own extension map, renamed and republished as if a peer had sent it.
			Map<String, Object> carol = ext("6103");
			carol.put("name", "Carol Peer");
			String q = "tcp://127.0.0.1:9890";
			MessagePublisher peer = new MessagePublisher();
			// One message per queue, for the broker the subscribers listen on.
			peer.publishMessage(q, "SM.Channels", "{\"callId\":\"m1\",\"direction\":\"initiator\",\"entity\":\"sip:6103@x\",\"localNumber\":\"sip:6103@x\",\"remoteNumber\":\"sip:6101@x\",\"state\":\"early\"}", 0);
			peer.publishMessage(q, "SM.ChannelsV2", "{\"channelKey\":{\"callId\":\"m2\",\"entityUser\":\"6104\"},\"uuid\":\"m2\",\"direction\":\"initiator\",\"entityNumber\":\"6104\",\"state\":\"confirmed\"}", 0);
			peer.publishMessage(q, "SM.ExtensionV2", json.writeValueAsString(carol), 0);
			peer.publishMessage(q, "SM.CallBack", "{\"fromUser\":\"6103\",\"toUser\":\"6102\",\"callBackId\":\"cb-m\",\"hostName\":\"peer\"}", 0);
			peer.publishMessage(q, "SM.ReCallBack", "{\"fromUser\":\"6104\",\"toUser\":\"6102\",\"callBackId\":\"rcb-m\",\"hostName\":\"peer\",\"responseCode\":\"480\"}", 0);
			// Waits up to 80 s until every queue's effect shows up through the HTTP endpoints.
			assertTrue(await(80, () -> leg("m1", "6103") != null && leg("m2", "6104") != null && "Carol Peer".equals(ext("6103").get("name"))
					&& list("/getAllCallBackByNumber/6102").size() == 2 && get("/getAllFailedCallBack").contains("\"fromUser\":\"6104\"")));
		} finally {
			WebSocketServer.clusterConfiguration = "/etc/default/coral";
			get("/configure");
		}
	}

}
