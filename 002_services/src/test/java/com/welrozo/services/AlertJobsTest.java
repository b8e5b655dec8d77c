/*
 * Drives the alert daemons end to end. Setup writes config, receivers, engineer tagging and push
 * keys, then starts both daemons and inserts one alert. The ordered tests then poll the databases,
 * the mail directory and the stub request log until each effect appears. CAT makes every row
 * unique to this run, so leftovers from earlier runs never match. Alerts that tests add later use
 * EPOCH+1, +2 and +3, so their rows stay apart. The tracker test changes a static field of the
 * subscriber and restores it when done.
 */
package com.welrozo.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * NMS alert jobs end to end: AlertsPublisherAMQ and AlertSubscriberAMQ run from their main() as the
 * installed settings give them (complaint mode), an alert row goes in the NMS database, and the
 * complaint, SMS row, e-mail, WhatsApp and push messages, the close and (tracker mode) the issue are
 * checked where they land. Needs install.sh and stubs/start.sh, and no other AlertSubscriberAMQ running.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AlertJobsTest {
	/**
	 * CAT keeps the last eight digits of the current millisecond time, plus 1000, so it is always
	 * at least 1000 and differs between runs. EPOCH is the current time in seconds, used as the
	 * alert's epoch key.
	 */
	static final long CAT = System.currentTimeMillis() % 100000000L + 1000, EPOCH = System.currentTimeMillis() / 1000;
	/**
	 * Both numbers, the user, the mail address and the push key all embed CAT, so the assertions
	 * can pick out this run's messages.
	 */
	static final String NUM = "97" + CAT, OTHER = "96" + CAT, USER = "eng" + CAT, MAIL = USER + "@localhost", TOKEN = "fcm-" + CAT;
	static final String TEXT = "PRI 1 of gw" + CAT + " down", RLU = "RLU" + CAT;
	static final ObjectMapper JSON = new ObjectMapper();

	@BeforeAll
	static void startDaemons() throws Exception {
		// HTTPS calls made by the daemons in this JVM check certificates against the stubs' trust
		// store.
		System.setProperty("javax.net.ssl.trustStore", "/etc/welrozo/stubs/truststore.jks");
		// Clears the table first, so the daemons read only the single row inserted next, with
		// WhatsApp and push alerts switched on.
		sql("nms", "delete from coralnms.m_systemconfig");
		sql("nms", "insert into coralnms.m_systemconfig (sendalertwhatsapp,whatsappusername,whatsapppassword,whatsappsourcenumber,whatsappmessage,sendalertfcm)"
				+ " values (true,'AC0123456789abcdef0123456789abcdef','token','+14155238886','',true)");
		// the engineer tagged with the alert's RLU gets it, the untagged one of the same category does not
		sql("switch", "insert into m_alertsmsreceivers (username,destinationname,destinationnumber,email_id,categoryid) values (?,'Engineer',?,?,?),('other','Other',?,'other@localhost',?)",
				USER, NUM, MAIL, CAT, OTHER, CAT);
		// Only USER is tagged with RLU, and the alert's location is RLU. The untagged 'other'
		// receiver of the same category must therefore get nothing.
		sql("switch", "insert into complaint.m_location_engineer_tagging (userid,locationname) values (?,?)", USER, "hq," + RLU);
		// Gives 'other' its own push key, so the push test can prove that key is never sent the
		// alert.
		sql("users", "insert into m_user (username,jwtauthkey) values (?,?),('other','fcm-other')", USER, TOKEN);
		// Daemon threads do not stop the JVM from exiting, so both mains can keep running past the
		// last test.
		for (Runnable main : new Runnable[] { () -> AlertSubscriberAMQ.main(new String[0]), () -> AlertsPublisherAMQ.main(new String[0]) }) {
			Thread t = new Thread(main);
			t.setDaemon(true);
			t.start();
		}
		insertAlert(EPOCH, TEXT, RLU);
	}

	@Test
	@Order(1)
	void openAlertRaisesComplaintWithHistory() {
		// column3 is compared as text, so EPOCH is turned into a string. coral_balance=0 marks the
		// complaint as still open here, in contrast to the close test.
		await(() -> !rows("switch", "select coral_dialid from pbx.t_cdr where cc_queue='nmsalerts' and coral_app='ivrsupport' and coral_balance=0 and column3=? and column1='NMS' and column2='Pri Down'",
				"" + EPOCH).isEmpty());
		String no = rows("switch", "select coral_dialid from pbx.t_cdr where column3=?", "" + EPOCH).get(0);
		// Exactly one 'New NMS Alerts' history entry, carrying the alert text, must exist.
		assertEquals(List.of(TEXT), rows("switch", "select remarks from complaint.m_complainthistory where complaintno=? and action='New NMS Alerts'", Long.parseLong(no)));
	}

	@Test
	@Order(2)
	void smsRowQueuedForTaggedReceiverOnly() {
		await(() -> !rows("switch", "select smstext from pbx.smsdetails where cli='alert' and accesscode=? and destination=?", "" + EPOCH, NUM).isEmpty());
		// A single-element list also proves that only one SMS row exists for this accesscode. The
		// text is the prefix, the alert text, and the downtime from insertAlert.
		assertEquals(List.of("NMS Alert: " + TEXT + ", PRI down since 2026-12-12 17:00"),
				rows("switch", "select smstext from pbx.smsdetails where cli='alert' and accesscode=? and smsurl='http://127.0.0.1:13013/sms'", "" + EPOCH));
	}

	@Test
	@Order(3)
	void emailReachesSmtpServer() {
		await(() -> mails().stream().anyMatch(m -> m.contains("To: " + MAIL) && m.contains("Dear Engineer,<br/><br/>" + TEXT)));
		// Checked only once the tagged mail has arrived, so a mail to the untagged receiver would
		// already be there.
		assertTrue(mails().stream().noneMatch(m -> m.contains("other@localhost") && m.contains(TEXT)));
	}

	@Test
	@Order(4)
	void whatsAppMessageSentAndRecorded() {
		// Waits until the recorded send has status OK, not merely until a row exists.
		await(() -> !rows("switch", "select status from pbx.smsdetails where cli='whatsappalert' and accesscode=? and destination=? and status='OK'", "" + EPOCH, NUM).isEmpty());
		// The stub logs the form-encoded body: the number gets +91, ':' and '+' are
		// percent-encoded, and spaces become '+'.
		assertTrue(requests("api.twilio.com").anyMatch(r -> r.get("body").asText().equals("To=whatsapp%3A%2B91" + NUM + "&From=whatsapp%3A%2B14155238886&Body=" + TEXT.replace(' ', '+'))));
	}

	@Test
	@Order(5)
	void pushMessageIsJsonToTheUsersKey() {
		await(() -> requests("fcm.googleapis.com").anyMatch(r -> r.get("body").asText().contains(TOKEN)));
		JsonNode push = requests("fcm.googleapis.com").filter(r -> r.get("body").asText().contains(TOKEN)).map(r -> parse(r.get("body").asText())).findFirst().get();
		assertEquals(TOKEN, push.get("to").asText());
		assertEquals(TEXT, push.get("notification").get("body").asText());
		// No push to the untagged user's key may carry the alert text.
		assertTrue(requests("fcm.googleapis.com").noneMatch(r -> r.get("body").asText().contains("fcm-other") && r.get("body").asText().contains(TEXT)));
	}

	@Test
	@Order(5)
	void pushOfTextWithQuotesIsJson() {
		// The quotes force escaping. If the daemon did not escape them, parse would throw on the
		// body below.
		String text = "Flex \"F03\" of gw" + CAT + " down";
		insertAlert(EPOCH + 3, text, RLU);
		await(() -> requests("fcm.googleapis.com").anyMatch(r -> r.get("body").asText().contains("F03") && r.get("body").asText().contains("gw" + CAT)));
		String body = requests("fcm.googleapis.com").map(r -> r.get("body").asText()).filter(b -> b.contains("F03") && b.contains("gw" + CAT)).findFirst().get();
		assertEquals(text, parse(body).get("notification").get("body").asText());
	}

	@Test
	@Order(6)
	void closedAlertClosesComplaint() {
		// Exactly one complaint row must exist before closing, so the close acts on a single
		// complaint.
		await(() -> rows("switch", "select 1 from pbx.t_cdr where column3=?", "" + EPOCH).size() == 1);
		sql("nms", "update coralnms.m_alertdetails set alertclosed=true, alertclosedtime='2026-12-12 18:00:00' where epoch=?", EPOCH);
		// Closing sets coral_balance to 3 and copies the close time into column13.
		await(() -> !rows("switch", "select 1 from pbx.t_cdr where column3=? and coral_balance=3 and column13='2026-12-12 18:00:00'", "" + EPOCH).isEmpty());
		await(() -> !rows("switch", "select 1 from complaint.m_complainthistory h join pbx.t_cdr c on c.coral_dialid=h.complaintno where c.column3=? and h.action='Task Closed'",
				"" + EPOCH).isEmpty());
	}

	@Test
	@Order(7)
	void trackerModeCreatesAndClosesIssue() throws Exception {
		// what crm.taskversion=1 with the crm.* keys gives
		Field mode = AlertSubscriberAMQ.class.getDeclaredField("_generateTrackTask");
		mode.setAccessible(true);
		mode.set(null, 1);
		try {
			// An empty RLU matches no engineer tagging; the check below shows tracker mode raises
			// no complaint row.
			insertAlert(EPOCH + 1, "Node gw" + CAT + " down", "");
			await(() -> !rows("nms", "select trackid from coralnms.m_alertdetails where epoch=? and trackid>0", EPOCH + 1).isEmpty());
			String id = rows("nms", "select trackid from coralnms.m_alertdetails where epoch=?", EPOCH + 1).get(0);
			JsonNode issue = issue(id);
			assertEquals("Node gw" + CAT + " down", issue.get("subject").asText());
			assertEquals(1, issue.get("status_id").asInt());
			assertTrue(rows("switch", "select 1 from pbx.t_cdr where column3=?", "" + (EPOCH + 1)).isEmpty());
			sql("nms", "update coralnms.m_alertdetails set alertclosed=true where epoch=?", EPOCH + 1);
			// A closed alert moves the issue from status_id 1 to 5.
			await(() -> issue(id).get("status_id").asInt() == 5);
		} finally {
			mode.set(null, 0);
		}
	}

	@Test
	@Order(8)
	void repeatedAlertIsNotQueuedTwiceForANumber() {
		String text = "Repeated alert " + CAT;
		// Inserting the same epoch and text twice gives two complaint rows but must queue only one
		// SMS for the number.
		insertAlert(EPOCH + 2, text, RLU);
		await(() -> !rows("switch", "select 1 from pbx.smsdetails where cli='alert' and accesscode=?", "" + (EPOCH + 2)).isEmpty());
		insertAlert(EPOCH + 2, text, RLU);
		// the e-mail goes after the SMS step, so two mails mean both passes are done
		await(() -> mails().stream().filter(m -> m.contains(text)).count() == 2);
		assertEquals(2, rows("switch", "select 1 from pbx.t_cdr where column3=?", "" + (EPOCH + 2)).size());
		assertEquals(1, rows("switch", "select 1 from pbx.smsdetails where cli='alert' and accesscode=?", "" + (EPOCH + 2)).size());
	}

	/**
	 * The same text fills all four message columns. categoryid is always CAT, and location is
	 * always RLU while rlucode comes from the argument, so an empty rlu still shares the location.
	 */
	static void insertAlert(long epoch, String text, String rlu) {
		sql("nms", "insert into coralnms.m_alertdetails (complainttext,smstext,emailtext,whatsapptext,outageid,epoch,service,smsurl,downtime,categoryid,categoryname,nodeid,nodelabel,ipaddr,rlucode,location)"
				+ " values (?,?,?,?,'501',?,'PRI','http://127.0.0.1:13013/sms','2026-12-12 17:00',?,'Gateway',3,'gw1','127.0.0.1',?,?)", text, text, text, text, epoch, CAT, rlu, RLU);
	}

	/**
	 * Fetches the issue with the stub's API key header and returns its 'issue' node. Any failure
	 * becomes a RuntimeException, which fails the test at once.
	 */
	static JsonNode issue(String id) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8790/issues/" + id + ".json").openConnection();
			c.setRequestProperty("X-Redmine-API-Key", "nms-alerts-key");
			return JSON.readTree(c.getInputStream()).get("issue");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Each line of the stub log is one JSON request with host and body. A missing or unreadable
	 * log gives an empty stream, so await keeps polling instead of failing.
	 */
	static Stream<JsonNode> requests(String host) {
		try {
			return Files.readAllLines(Paths.get("/var/log/coraltelecom/push_whatsapp.jsonl")).stream().map(AlertJobsTest::parse).filter(r -> r.get("host").asText().equals(host));
		} catch (Exception ex) {
			return Stream.empty();
		}
	}

	/**
	 * Reads every file in the maildir 'new' folder. Any error ends the read and returns what was
	 * gathered so far, which is empty if the folder is missing.
	 */
	static List<String> mails() {
		List<String> ret = new ArrayList<>();
		try (Stream<Path> files = Files.list(Paths.get("/var/log/coraltelecom/mail/new"))) {
			for (Path p : (Iterable<Path>) files::iterator) {
				ret.add(new String(Files.readAllBytes(p)));
			}
		} catch (Exception ex) {
		}
		return ret;
	}

	static JsonNode parse(String s) {
		try {
			return JSON.readTree(s);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Polls every 500 ms and fails after 60 s. An exception thrown by the check propagates and
	 * fails the test at once.
	 */
	static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "not seen within 60 s");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Opens a fresh connection per call and binds the arguments 1-based in order. It returns the
	 * first column of each row as text, an empty list for statements without a result set, and a
	 * RuntimeException on any SQL error.
	 */
	static List<String> rows(String db, String sql, Object... args) {
		List<String> ret = new ArrayList<>();
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "postgres", "");
				PreparedStatement q = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				q.setObject(i + 1, args[i]);
			}
			if (q.execute()) {
				ResultSet rs = q.getResultSet();
				while (rs.next()) {
					ret.add(rs.getString(1));
				}
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return ret;
	}

	/**
	 * Runs a statement through rows and ignores its result.
	 */
	static void sql(String db, String sql, Object... args) {
		rows(db, sql, args);
	}
}
