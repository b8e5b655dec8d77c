package com.welrozo.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * TMG CDR intake from the daemons' main(): TransitDataReceiver takes CDR lines on UDP 7200 and writes them through its
 * log4j file appender (shipped TMGReceiverlog4j.xml); once the file rolls, TransitDataParser stores its records in
 * pbx.t_tmgcdr of the billing server (pbx.m_systemconfigs.billing_server_ip, empty: this node) and deletes the file;
 * a file without records goes to the failed folder.
 */
class TransitDataTest {
	static final String DIR = "/var/log/coralswitch/tmglogs/tmgcdr/";

	static void start(Runnable main) {
		Thread t = new Thread(main);
		t.setDaemon(true);
		t.start();
	}

	static void send(String line) throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			// line.length() counts chars. It equals the byte count only because these lines are
			// ASCII.
			s.send(new DatagramPacket(line.getBytes(), line.length(), InetAddress.getByName("127.0.0.1"), 7200));
		}
	}

	/** A line as the receiver logs it: end stamp, sender, message uuid and a 10-field CDR with its duration last. */
	static String rec(String end, String caller, String duration) {
		return end + " 127.0.0.1 " + UUID.randomUUID() + " CDR 1 70 " + caller + " 5551 " + duration + "\n";
	}

	@Test
	void cdrLinesOverUdpAreLoggedRolledParsedAndStored() throws Exception {
		JdbcTemplate sw = ReportGeneratorTest.db("switch");
		// Makes sure a config row exists; the row inserted here has no billing_server_ip, so the
		// billing server is this node.
		sw.update("insert into pbx.m_systemconfigs(maxtry_callback) select 0 where not exists (select 1 from pbx.m_systemconfigs)");
		// A digits-only tag of at most 9 digits. LIKE a + "_" then matches a1, a2 and a3, but not
		// the m1 to m4 callers.
		String a = "9" + System.nanoTime() % 100000000;
		start(() -> {
			try {
				TransitDataReceiver.main(new String[0]);
			} catch (Exception e) {
			}
		});
		// Gives the receiver time to bind port 7200; datagrams sent before that are lost.
		Thread.sleep(1000);
		send("CDR 1 70 " + a + "1 5551234 42"); // 10 fields: column2 kept whole
		send("CDR 2 35 IN PRI " + a + "2 5550001 0"); // 12 fields: column2 35 = slot 1, channel 3
		assertTrue(ReportGeneratorTest.await(5, () -> Files.readString(Path.of(DIR + "tmgdata_debug.log")).contains(a + "2 5550001 0")));
		// If the minute were read before sending, the lines could already belong to the next
		// minute.
		int minute = LocalTime.now().getMinute(); // taken after the lines were written, so the next minute rolls them
		assertTrue(ReportGeneratorTest.await(65, () -> LocalTime.now().getMinute() != minute));
		// a3 starts the new, unrolled file, so the count of a_ callers stays at 2.
		send("CDR 1 71 " + a + "3 5551235 10"); // the first line of the next minute rolls the file
		Path bad = Path.of(DIR + "tmgdata_debug.log.bad" + a); // a rolled file with no CDR record in it
		Files.writeString(bad, "2001-01-01 00:00:00 127.0.0.1 not a cdr\n");
		// a file that failed before (its name is in the failed folder), now with a duration that is not a number and an end stamp
		// that does not parse between good records: the good ones are stored and the file goes to the failed folder again
		Path mix = Path.of(DIR + "tmgdata_debug.log.mix" + a), failed = Path.of("/var/log/coralswitch/tmglogs/failed/tmgcdr/" + mix.getFileName());
		Files.createDirectories(failed.getParent());
		// An empty file of the same name in the failed folder marks mix as having failed before.
		Files.writeString(failed, "");
		// m2's duration "ten" and m3's slashed date are rejected, while m1 and m4 on either side
		// are stored.
		Files.writeString(mix, rec("2001-02-03 10:00:00", a + "m1", "10") + rec("2001-02-03 10:00:01", a + "m2", "ten")
				+ rec("2001/02/03 10:00:02", a + "m3", "10") + rec("2001-02-03 10:00:03", a + "m4", "10"));
		start(() -> TransitDataParser.main(new String[0]));
		assertTrue(ReportGeneratorTest.await(15, () -> sw.queryForObject("select count(*) from pbx.t_tmgcdr where caller_id_number like ?",
				Integer.class, a + "_") == 2));
		Map<String, Object> r = sw.queryForMap("select * from pbx.t_tmgcdr where caller_id_number = ?", a + "1");
		assertEquals(42, r.get("duration"));
		assertEquals("127.0.0.1", r.get("remote_server_ip"));
		// End minus start is the duration: 42 s gives 42000 ms.
		assertEquals(42000L, ((java.sql.Timestamp) r.get("end_stamp")).getTime() - ((java.sql.Timestamp) r.get("start_stamp")).getTime());
		assertEquals(r.get("start_stamp"), r.get("answer_stamp"));
		assertNull(r.get("slot"));
		// Rolled names end with the minute, as yyyy-MM-dd-HH-mm.
		assertTrue(((String) r.get("filename")).matches("tmgdata_debug\\.log\\.\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d"));
		r = sw.queryForMap("select * from pbx.t_tmgcdr where caller_id_number = ?", a + "2");
		assertEquals(1, r.get("slot"));
		assertEquals(3, r.get("channel"));
		assertEquals("PRI", r.get("column4"));
		assertNull(r.get("answer_stamp")); // zero duration: not answered
		assertTrue(!new File(DIR + r.get("filename")).exists()); // stored files are deleted
		assertTrue(ReportGeneratorTest.await(5, () -> Files.exists(Path.of("/var/log/coralswitch/tmglogs/failed/tmgcdr/" + bad.getFileName()))));
		assertTrue(!Files.exists(bad));
		assertTrue(ReportGeneratorTest.await(5, () -> !Files.exists(mix)));
		assertEquals(List.of(a + "m1", a + "m4"), sw.queryForList("select caller_id_number from pbx.t_tmgcdr where caller_id_number like ? order by 1",
				String.class, a + "m_"));
		// The earlier empty failed file has been replaced by mix's content.
		assertTrue(Files.readString(failed).contains(a + "m4"));
	}
}
