/*
 * Tests the call-state, presence and call-back rules through posts to /updateChannel and the HTTP
 * query endpoints of the same shared server. Each test reloads with /configure first. Call-back
 * checks read only what was appended to the command log after a remembered length.
 */
package com.welrozo;

import static com.welrozo.Server.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Rules the channel, presence and call-back jobs rest on: call-state transitions of
 * ActiveChannelsService.addNew, ExtensionService.updateCallStatus and the pick of
 * CallBackService.checkPendingCallBack, driven through /updateChannel as the switch reports legs.
 */
class ServerRulesTest {
	static final String KAMCMD = "/var/log/coraltelecom/kamcmd.log";

	@BeforeEach
	void reload() throws Exception {
		start();
		get("/configure");
	}

	/**
	 * The packet carries only the number and the update type.
	 */
	static void userAvailable(String number) throws Exception {
		post("/updateChannel", "{\"localNumber\":\"" + number + "\",\"updateType\":\"userAvailable\"}");
	}

	@Test
	void legKeepsItsDirectionAndEndsStaleWithByeRecord() throws Exception {
		channel("r1", "initiator", "6101", "6102", "early", "");
		// A later packet with the other direction updates the state but keeps the leg's first
		// direction.
		channel("r1", "recipient", "6101", "6102", "confirmed", "");
		assertEquals("initiator", leg("r1", "6101").get("direction"));
		assertEquals("confirmed", leg("r1", "6101").get("state"));
		// Termination marks the leg stale and writes one BYE record to acc with both users.
		channel("r1", "initiator", "6101", "6102", "terminated", "");
		assertEquals("stale", leg("r1", "6101").get("state"));
		assertEquals(1, db.queryForObject("select count(*) from acc where callid = 'r1' and method = 'BYE' and src_user = '6101' and dst_user = '6102'", Integer.class));
		// A stale leg is not revived by a later early packet.
		channel("r1", "initiator", "6101", "6102", "early", "");
		assertEquals("stale", leg("r1", "6101").get("state"));
	}

	@Test
	void holdFeatureCodeAndSingleLegPackets() throws Exception {
		// A hold update for an unknown call creates no leg.
		post("/updateChannel", "{\"callId\":\"r2\",\"entity\":\"sip:6101@x\",\"localNumber\":\"sip:6101@x\",\"remoteNumber\":\"sip:6102@x\",\"state\":\"confirmed\",\"updateType\":\"hold\",\"holdState\":\"hold\"}");
		assertNull(leg("r2", "6101"));
		// 780 is seeded with featurecode 1, so its calls create no legs.
		channel("r3", "initiator", "780", "6101", "early", "");
		assertNull(leg("r3", "780"));
		// A single-leg terminated packet still creates the remote party's recipient leg, already
		// stale.
		post("/updateChannel", "{\"callId\":\"r4\",\"direction\":\"initiator\",\"entity\":\"sip:6101@x\",\"localNumber\":\"sip:6101@x\",\"remoteNumber\":\"sip:6103@x\",\"state\":\"terminated\",\"isSingleLeg\":\"true\"}");
		assertEquals("stale", leg("r4", "6103").get("state"));
		assertEquals("recipient", leg("r4", "6103").get("direction"));
	}

	@Test
	void tryingFromCscfWithoutContactOpensEarlyLeg() throws Exception {
		assertTrue(await(45, () -> { // the capture listens 30 s after the start
			// A 100 Trying from the proxy to the phone, without a Contact header, is enough to
			// open an early leg for 6101.
			ServerJobsTest.hep("127.0.0.1", 5060, "127.0.0.11", 5071, "SIP/2.0 100 Trying", "t1", 1, "INVITE", "tag=a1", "tag=b1", "");
			Thread.sleep(300);
			return leg("t1", "6101") != null && "early".equals(leg("t1", "6101").get("state"));
		}));
	}

	@Test
	void callStatusOfExtensionFollowsItsLegs() throws Exception {
		channel("s1", "initiator", "6101", "6102", "early", "cpg");
		Map<String, Object> a = ext("6101");
		// The initiator's active call id, state, remote party, direction, busy flag and last
		// internal number dialled all come from the early leg.
		assertEquals(Arrays.asList("s1", "early", "6102", "initiator", false, "6102"), Arrays.asList(a.get("activeCallId"), a.get("callStatus"),
				a.get("remoteParty"), a.get("direction"), a.get("available"), a.get("lastNumberDialedInternal")));
		assertEquals("6101", ext("6102").get("lastReceivedCall"));
		// A number that is not a seeded extension is recorded as the last external number dialled.
		channel("s2", "initiator", "6103", "5551234", "early", "");
		assertEquals("5551234", ext("6103").get("lastNumberDialedExternal"));
		channel("s1", "initiator", "6101", "6102", "terminated", "");
		// Termination clears the call state and remote party and makes the caller available again.
		assertEquals(Arrays.asList("", "", true), Arrays.asList(ext("6101").get("callStatus"), ext("6101").get("remoteParty"), ext("6101").get("available")));
		assertEquals(false, ext("6102").get("available")); // called, never answered
	}

	@Test
	void callBackPicksFirstRecordWithBothPartiesFreeOnMasterNode() throws Exception {
		get("/callBack/6104/6102"); // 6104 is on DND
		get("/callBack/6101/6102");
		// Only log text written after this length counts.
		long log = logLength(KAMCMD);
		userAvailable("6101");
		Thread.sleep(1000);
		// 6102 is busy, so no bridge command is written yet.
		assertEquals("", logSince(KAMCMD, log)); // 6102 is busy since the call-back was scheduled
		userAvailable("6102");
		assertTrue(await(5, () -> logSince(KAMCMD, log).contains("dlg.bridge_dlg sip:6101@127.0.0.1;callback=6102 sip:6102@127.0.0.1")));
		// The record from the caller on DND is never bridged.
		assertFalse(logSince(KAMCMD, log).contains("sip:6104@"));
		get("/configure");
		get("/updateState/rlu7/backup");
		get("/callBack/6103/6101");
		long log2 = logLength(KAMCMD);
		userAvailable("6101");
		userAvailable("6103");
		Thread.sleep(1000);
		// After the RLU switched to backup, no bridge command is written even though both parties
		// are free.
		assertEquals("", logSince(KAMCMD, log2)); // not master of the caller's RLU
		get("/updateState/rlu7/master");
		userAvailable("6103");
		// With the role back to master, the pending call-back from 6103 to 6101 is bridged.
		assertTrue(await(5, () -> logSince(KAMCMD, log2).contains("sip:6103@127.0.0.1;callback=6101")));
	}
}
