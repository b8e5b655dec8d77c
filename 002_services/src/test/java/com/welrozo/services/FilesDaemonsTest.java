/*
 * Starts the complaint SMS, fax sync and SBC recording daemons on daemon threads and judges them
 * only through the switch database and the filesystem. Each daemon works on its own schedule, so
 * results are polled. Each test first deletes and reinserts its own rows, keyed by test values, so
 * reruns start from the same state. The db, sql, query and poll helpers open a new connection for
 * every statement.
 */
package com.welrozo.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Objects;

import org.junit.jupiter.api.Test;

/**
 * Complaint SMS, fax file sync and SBC recording filing, each daemon started from its main() in this JVM against the
 * installed settings and the switch database; the fax peer is the stand-in file service on 127.0.0.1:8060.
 */
class FilesDaemonsTest {

	@Test
	void complaintsGetOneSmsPerStageAndAreMarked() throws Exception {
		// Four complaints: 7001 and 7004 use extension 7101, which has an SMS number; 7002 has
		// balance 3 and only a VIP alternate number; 7003's extension 7103 has no row at all.
		sql("delete from pbx.smsdetails where cli = 'complaint'; delete from pbx.t_cdr where coral_app = 'ivrsupport';"
				+ "delete from pbx.extensions where extension in ('7101','7102','7103'); delete from pbx.m_vipmaster where officeext = '7102';"
				+ "insert into pbx.extensions(extension,smsnumber) values ('7101','9811100001');"
				+ "insert into pbx.m_vipmaster(officeext,alternatenumber) values ('7102','9811100002');"
				+ "insert into pbx.t_cdr(coral_app,coral_dialid,coral_billaccount,coral_balance,column1) values"
				+ " ('ivrsupport',7001,'7101',0,'Dead line'),('ivrsupport',7002,'7102',3,'Noise'),('ivrsupport',7003,'7103',0,'Echo'),"
				+ " ('ivrsupport',7004,'7101',0,'Old')");
		// Backdating 7004 by two days lets the null assertion below show that older complaints are
		// skipped.
		sql("update pbx.t_cdr set start_stamp = now() - interval '2 day' where coral_dialid = 7004");
		daemon(ComplaintSMSService::main);
		// registered (0) goes N -> P, attended (3) goes to Y; no number and a short extension: Y without SMS; old: untouched
		assertEquals("P", poll("select complaintsmsstatus from pbx.t_cdr where coral_dialid = 7001", "P"));
		assertEquals("Y", poll("select complaintsmsstatus from pbx.t_cdr where coral_dialid = 7002", "Y"));
		assertEquals("sms number not found", poll("select complaintsmsremarks from pbx.t_cdr where coral_dialid = 7003", "sms number not found"));
		// Read once, not polled: after the other rows have settled, this one must still be
		// untouched.
		assertEquals(null, query("select complaintsmsstatus from pbx.t_cdr where coral_dialid = 7004"));
		// smsdetails links to its complaint through accesscode, which holds t_cdr.id as text; the
		// regex picks the stage word out of the SMS body.
		assertEquals("9811100001|0|registered", query("select destination || '|' || codetype || '|' || substring(smstext from 'been (\\w+)')"
				+ " from pbx.smsdetails s join pbx.t_cdr c on s.accesscode = c.id::text where c.coral_dialid = 7001"));
		assertEquals("9811100002|3|attended", query("select destination || '|' || codetype || '|' || substring(smstext from 'successfully (\\w+)')"
				+ " from pbx.smsdetails s join pbx.t_cdr c on s.accesscode = c.id::text where c.coral_dialid = 7002"));
		// Exactly two messages: none for 7003 and none for 7004.
		assertEquals("2", query("select count(*) from pbx.smsdetails where cli = 'complaint'"));
	}

	@Test
	void receivedFaxIsFetchedFromItsNodeOrMarkedMissing() throws Exception {
		// The peer holds the fax at the same path under its own root, and the local copy is
		// deleted, so only a fetch can make the file appear.
		Path held = Path.of(System.getenv().getOrDefault("PEER_FAX_ROOT", "/var/lib/welrozo-peer") + "/home/coralswitch/fax/test/rx-1.tif");
		Files.createDirectories(held.getParent());
		Files.writeString(held, "II*\0fax page of the peer");
		Files.deleteIfExists(Path.of("/home/coralswitch/fax/test/rx-1.tif"));
		// a folder that cannot be made here: its name is taken by a file
		Files.createDirectories(held.resolveSibling("blocked"));
		Files.writeString(held.resolveSibling("blocked/rx-2.tif"), "II*\0second page");
		Files.createDirectories(Path.of("/home/coralswitch/fax/test"));
		// An empty file named blocked makes creating the local blocked folder fail, so rx-2 cannot
		// be stored even though the peer has it.
		Files.writeString(Path.of("/home/coralswitch/fax/test/blocked"), "");
		sql("delete from pbx.t_cdr where coral_app = 'RecFax'; delete from pbx.m_nodeconfiguration where servercode = 'tfax';"
				+ "insert into pbx.m_nodeconfiguration(servercode,nodename,ipaddress) values ('tfax','faxpeer','127.0.0.1');"
				+ "insert into pbx.t_cdr(servercode,coral_app,cc_record_filename) values ('tfax','RecFax','/home/coralswitch/fax/test/rx-1.tif'),"
				+ " ('tfax','RecFax','/home/coralswitch/fax/test/rx-none.tif'), ('tfax','RecFax','/home/coralswitch/fax/test/blocked/rx-2.tif')");
		try {
			daemon(FileSyncService::main);
			// rx-none is absent on the peer and must end as E with the not-found text.
			assertEquals("E File not Found", poll("select isfiledownloaded || ' ' || filedownloadingerror from pbx.t_cdr where cc_record_filename like '%rx-none.tif'", "E File not Found"));
			assertEquals("Y", poll("select isfiledownloaded from pbx.t_cdr where cc_record_filename like '%rx-1.tif'", "Y"));
			assertEquals("II*\0fax page of the peer", Files.readString(Path.of("/home/coralswitch/fax/test/rx-1.tif")));
			// Read once, after the other rows have settled.
			assertEquals("E", query("select isfiledownloaded from pbx.t_cdr where cc_record_filename like '%rx-2.tif'"));
		} finally {
			// Removed even when an assertion fails, so no later run sees a tfax node.
			sql("delete from pbx.m_nodeconfiguration where servercode = 'tfax'");
		}
	}

	@Test
	void sbcRecordingIsFiledUnderTheRecordingPartyOnlyOnceTheCallEnded() throws Exception {
		Path in = Path.of("/home/coralswitch/sbcrecordings");
		Files.createDirectories(in);
		// tsbc-1 is stored with %40 in place of @ yet must be matched to call id tsbc-1@host;
		// tsbc-2 uses a literal @.
		Files.write(in.resolve("tsbc-1%40host.wav"), new byte[] { 1, 2, 3 });
		Files.write(in.resolve("tsbc-2@host.wav"), new byte[] { 4 });
		// 7202 records and 7201 does not. tsbc-1 has both INVITE and BYE, tsbc-2 only an INVITE,
		// and tsbc-1 has a t_epvoicepicker row so its removal can be checked.
		sql("delete from acc where callid like 'tsbc-%'; delete from pbx.extensions where extension in ('7201','7202');"
				+ "insert into pbx.extensions(extension,record) values ('7201',false),('7202',true);"
				+ "insert into pbx.t_epvoicepicker(uuid) values ('tsbc-1@host');"
				+ "insert into acc(method,callid,time,src_user,dst_user,epoch) values ('INVITE','tsbc-1@host',now(),'7201','7202',extract(epoch from now())),"
				+ " ('BYE','tsbc-1@host',now(),'7201','7202',extract(epoch from now())),('INVITE','tsbc-2@host',now(),'7201','7202',0)");
		daemon(ManageSBCRecordingFile::main);
		// Passing null waits for any non-empty file name.
		String filed = poll("select recordingfilename from acc where callid = 'tsbc-1@host' and method = 'INVITE'", null);
		// the callee records, so its folder; name caller-callee-INVITE time-decoded file name
		assertTrue(filed.matches("/home/coralswitch/s1/recordings/\\d{4}/\\d\\d/\\d\\d/7202/7201-7202-\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d-tsbc-1@host.wav"), filed);
		// Size 3 shows the bytes written for tsbc-1 are the ones filed.
		assertEquals(3, Files.size(Path.of(filed)));
		assertEquals("0", query("select count(*) from pbx.t_epvoicepicker where uuid = 'tsbc-1@host'"));
		// no BYE yet: the file waits in the folder
		assertTrue(Files.exists(in.resolve("tsbc-2@host.wav")));
		assertEquals(null, query("select recordingfilename from acc where callid = 'tsbc-2@host'"));
		// Deleted by hand, because the daemon leaves it in place without a BYE.
		Files.delete(in.resolve("tsbc-2@host.wav"));
	}

	/**
	 * Lets daemon take a method reference to a main(String[]) that throws checked exceptions,
	 * which Runnable cannot.
	 */
	interface Main {
		void run(String[] args) throws Exception;
	}

	static void daemon(Main main) {
		Thread t = new Thread(() -> {
			try {
				main.run(new String[0]);
			} catch (Exception e) {
				// Rethrown on the daemon's own thread, so the test is never told; a failing daemon
				// shows up only as polls that never match.
				throw new RuntimeException(e);
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Connects as postgres with an empty password; each helper call opens and closes its own
	 * connection.
	 */
	static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/switch", "postgres", "");
	}

	static void sql(String sql) throws Exception {
		try (Connection c = db()) {
			// The PostgreSQL driver runs a semicolon-separated script in one execute, which the
			// setup strings rely on.
			c.createStatement().execute(sql);
		}
	}

	static String query(String sql) throws Exception {
		try (Connection c = db(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			// Returns the first column of the first row as text, so count(*) comes back as a
			// string such as "2"; it is null for no rows or a SQL null.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Waits up to 30 s for the value (or, with null, for any non-empty value) and returns the last one read. */
	static String poll(String sql, String want) throws Exception {
		// 60 tries 500 ms apart; poll never fails by itself, it returns the last value read even
		// when that never matched, and the callers assert on it.
		String v = null;
		for (int i = 0; i < 60; i++) {
			v = query(sql);
			if (want == null ? v != null && !v.isEmpty() : Objects.equals(want, v))
				break;
			Thread.sleep(500);
		}
		return v;
	}
}
