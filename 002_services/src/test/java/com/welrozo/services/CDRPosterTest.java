/*
 * Runs the CDR poster on a daemon thread and checks, against the live billing database and broker,
 * that one billed call leg becomes exactly one channels row with its fields. Two further tests
 * cover the conversion-command helper with large output and a subscriber read with a batch of one.
 */
package com.welrozo.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.welrozo.helper.Switch;
import com.welrozo.models.ChannelKey;

/**
 * The CDR poster from its main(): the server's billing record of a finished call (Switch.creatingBillingRecord, as
 * /dropChannel calls it, publishing the leg's JSON on SM.DirectCDR at the app config's activeamqurlforcdr) is taken by
 * PostCDRData and stored by SubmitDataToDB in public.channels of the billing database.
 */
class CDRPosterTest {
	@Test
	void billedCallPublishedOnDirectCdrIsStoredInChannels() throws Exception {
		JdbcTemplate billing = ReportGeneratorTest.db("billing");
		// Daemon thread, so the poster's endless loop cannot keep the JVM alive after the tests
		// end.
		Thread t = new Thread(() -> PostCDRData.main(new String[0]));
		t.setDaemon(true);
		t.start();
		Properties app = new Properties();
		app.load(new FileInputStream("/etc/welrozo/conf/app.config"));
		// Set from the same config the poster reads, before creatingBillingRecord publishes, so
		// both sides use the same broker.
		Switch.activeAMQUrlForCDR = app.getProperty("activeamqurlforcdr", "");
		// nanoTime makes the call id unique per run, so rows left by earlier runs never match the
		// queries below.
		String callId = "cdr" + System.nanoTime();
		com.welrozo.entities.ActiveChannels leg = new com.welrozo.entities.ActiveChannels();
		leg.setChannelKey(new ChannelKey(callId, "101"));
		leg.setUuid(callId);
		leg.setDirection("initiator");
		leg.setState("stale");
		leg.setChannelType("internal");
		leg.setLocalUser("101");
		leg.setRemoteUser("102");
		// Milliseconds: the call is answered 5000 ms after ringing and ends 60000 ms after the
		// answer.
		leg.setRingEpoch(1700000000000L);
		leg.setAnswerEpoch(1700000005000L);
		leg.setEndEpoch(1700000065000L);
		Switch.creatingBillingRecord(leg);
		// Polls for up to 40 s because the poster consumes asynchronously; requiring exactly 1
		// also catches a doubled insert.
		assertTrue(ReportGeneratorTest.await(40, () -> billing.queryForObject("select count(*) from channels where callid = ?", Integer.class, callId) == 1));
		Map<String, Object> row = billing.queryForMap("select * from channels where callid = ?", callId);
		assertEquals("101", row.get("entityuser"));
		assertEquals("initiator", row.get("direction"));
		assertEquals("stale", row.get("state"));
		assertEquals("102", row.get("remoteuser"));
		assertEquals(1700000065000L, row.get("endepoch"));
		// This leg sets no recipient data, so nothing may be written to channels_recipient.
		assertEquals(0, billing.queryForObject("select count(*) from channels_recipient where callid = ?", Integer.class, callId));
	}

	@Test
	void conversionToolWritingMoreThanAPipeHoldsIsWaitedFor() {
		// Each of stderr and stdout gets 100000 bytes, more than a pipe buffer holds; if either
		// stream were left unread, the child would block and the call would hang, and the
		// preemptive 20 s timeout turns that into a failure.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> SubmitDataToDB.executePcapCommand("printf '%0100000d' 0 >&2; printf '%0100000d' 0"));
	}

	@Test
	void eachReadTakesOnlyItsBatchFromTheQueue() {
		// A fresh queue per run keeps leftover messages out of the reads.
		String queue = "test.batch." + System.nanoTime();
		new MessagePublisher().publishMessage(RecordingSipRecTest.AMQ, queue, "first", 0);
		new MessagePublisher().publishMessage(RecordingSipRecTest.AMQ, queue, "second", 0);
		// A batch size of 1 must take only the first message, so the second read still finds the
		// second one.
		assertEquals("Zmlyc3Q=", new MessageSubscriber().subscribMessage(RecordingSipRecTest.AMQ, queue, "none", 2000, 1).getMessage());
		assertEquals("c2Vjb25k", new MessageSubscriber().subscribMessage(RecordingSipRecTest.AMQ, queue, "none", 2000, 1).getMessage());
	}
}
