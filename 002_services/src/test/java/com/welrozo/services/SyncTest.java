/*
 * Sets up a second sync node on the same machine, with its own databases built from the SQL
 * scripts and its own copy of the settings, then checks each kind of sync end to end. In each
 * test, node B's subscriber runs as a separate JVM and node A's publisher as a thread here.
 * Staging rows are inserted on A, and B's tables are polled until the expected value appears.
 * State is shared across tests through static fields: the B processes, B's directory and A's
 * server code. nodes() must run first, and stop() kills every B process and deletes the test rows
 * left on A; B's databases are recreated on the next run.
 */
package com.welrozo.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Node-to-node sync jobs over ActiveMQ, two nodes on this machine sharing the broker on 127.0.0.1:9890.
 * Node A is this JVM with the installed settings (its servercode, databases switch/coralapps): its daemons run from
 * their main(). Node B (servercode syncb, databases switch_b/coralapps_b made from db/) runs its daemon in its own JVM and
 * mount namespace, with B's copy of the settings bind-mounted over /etc/coraltelecom.
 */
class SyncTest {
	/**
	 * The trailing slash is needed because file names are appended by plain concatenation.
	 */
	static final String CONF = "/etc/coraltelecom/";
	/**
	 * Every B process started by startB, so stop() can destroy them all.
	 */
	static final List<Process> nodeB = new ArrayList<>();
	static Path dirB;
	/**
	 * A's own server code, read from the installed settings; used as the peer and source code in
	 * B's tables and in assertions.
	 */
	static String codeA;

	@BeforeAll
	static void nodes() throws Exception {
		java.util.Properties conf = new java.util.Properties();
		conf.load(Files.newBufferedReader(Path.of(CONF + "callserver.manager.conf")));
		codeA = conf.getProperty("servercode");
		for (String db : new String[] { "switch", "coralapps" }) {
			// with (force) lets the drop go through even when sessions from an earlier run are
			// still connected to the database.
			psql("postgres", "drop database if exists " + db + "_b with (force)", "create database " + db + "_b");
			// Scripts run in name order; listFiles returns null if the directory is missing, which
			// would fail at the sort. ON_ERROR_STOP makes psql exit non-zero on the first error,
			// which run() asserts.
			File[] files = new File("../db/" + db).listFiles((d, n) -> n.endsWith(".sql"));
			java.util.Arrays.sort(files);
			for (File f : files)
				run("psql", "-q", "-v", "ON_ERROR_STOP=1", "-h", "127.0.0.1", "-U", "postgres", "-d", db + "_b", "-f", f.getPath());
		}
		// Relative to the working directory, so B's files live under the module's target folder.
		dirB = Path.of("target/nodeb").toAbsolutePath();
		Files.createDirectories(dirB.resolve("coraltelecom"));
		// Log paths inside the XML settings are redirected into dirB, so B's logs stay apart from
		// A's.
		for (File f : new File(CONF).listFiles((d, n) -> n.endsWith(".xml")))
			Files.writeString(dirB.resolve("coraltelecom/" + f.getName()), Files.readString(f.toPath()).replace("/var/log/coraltelecom/", dirB + "/"));
		// (?m) anchors each pattern to a single line. For example, a URL ending in 5432/switch
		// becomes 5432/switch_b, and any servercode= line becomes servercode=syncb.
		Files.writeString(dirB.resolve("coraltelecom/callserver.manager.conf"), Files.readString(Path.of(CONF + "callserver.manager.conf"))
				.replaceAll("(?m)^servercode=.*$", "servercode=syncb").replaceAll("(?m)5432/(switch|coralapps)$", "5432/$1_b"));
		// the peer on each node: A knows B, B knows A; profiles synctest and syncnull are served by both, B's RLU rows for them
		sql("switch", "delete from pbx.m_nodeconfiguration where servercode = 'syncb'; delete from pbx.m_profilemapping where profile_name in ('synctest','syncnull');"
				+ "insert into pbx.m_nodeconfiguration(servercode,nodeip) values ('syncb','127.0.0.1')");
		// Both placeholders take codeA, so each profile is mapped to A and to syncb.
		String mapping = "insert into pbx.m_profilemapping(servercode,profile_name) values (?,'synctest'),('syncb','synctest'),(?,'syncnull'),('syncb','syncnull')";
		sql("switch", mapping, codeA, codeA);
		// B's own configuration lists A under its code and itself as syncb, both on 127.0.0.1.
		sql("switch_b", "insert into pbx.m_nodeconfiguration(servercode,nodeip) values (?,'127.0.0.1'),('syncb','127.0.0.1')", codeA);
		sql("switch_b", mapping, codeA, codeA);
		// syncnull gets a null currentstatus, the case the recovery test expects still to be
		// subscribed.
		sql("switch_b", "insert into pbx.m_control_rluserver(rlucode,currentstatus,virtualip) values ('synctest','backup','127.0.0.1'),('syncnull',null,'127.0.0.1')");
	}

	@AfterAll
	static void stop() throws Exception {
		for (Process p : nodeB)
			p.destroy();
		// Removes only the rows this class inserted on A by their fixed test values; B's databases
		// are dropped and recreated by the next nodes().
		sql("switch", "delete from pbx.m_nodeconfiguration where servercode = 'syncb'; delete from pbx.m_profilemapping where profile_name in ('synctest','syncnull');"
				+ "delete from sip_registrations where sip_user = 'sync1001'; delete from pbx.t_cliservercommandslog where clicommand = 'show synctest';"
				+ "delete from pbx.t_recoverystatus where uuid like 'sync-uuid-%'");
	}

	@Test
	void agentStatusRowsReachThePeerNewerReplacesDeleteRemoves() throws Exception {
		startB("AgentStatusSubscriberAMQ");
		startA(() -> AgentStatusPublisherAMQ.main(new String[0]));
		String stage = "insert into t_agentsstatus(requesttype,name,contact,status,state,last_status_change,extensions) values ";
		sql("coralapps", stage + "('inserted','sync1001@default','user/1001','Available','Waiting',100,'1001')");
		// poll returns what it last read, so a timeout shows the last value seen instead of
		// hanging.
		assertEquals("Available", poll("coralapps_b", "select status from agents where name = 'sync1001@default'", "Available"));
		sql("coralapps", stage + "('uinserted','sync1001@default','user/1001','On Break','Idle',200,'1001')");
		assertEquals("On Break", poll("coralapps_b", "select status from agents where name = 'sync1001@default'", "On Break"));
		sql("coralapps", stage + "('deleted','sync1001@default','','','',0,'1001')");
		// Counts the whole agents table on B, so it assumes the only row there came from this
		// test.
		assertEquals("0", poll("coralapps_b", "select count(*) from agents", "0"));
		// The staging rows on A are consumed once published.
		assertEquals("0", poll("coralapps", "select count(*) from t_agentsstatus where name = 'sync1001@default'", "0"));
	}

	@Test
	void registrationsOfAUserReachThePeer() throws Exception {
		startB("RegistrationSubscriberAMQ");
		// The earlier row for this user is deleted first, so the expires check below cannot match
		// a leftover.
		sql("switch", "delete from sip_registrations where sip_user = 'sync1001';"
				+ "insert into sip_registrations(call_id,sip_user,sip_host,contact,status,expires,profile_name,network_ip,network_port) values "
				+ "('c1@127.0.0.1','sync1001','127.0.0.1','<sip:sync1001@127.0.0.1:5062>','Registered(UDP)',1765503600,'synctest','127.0.0.1','5062');"
				+ "insert into pbx.t_registrationstatus(call_id,requesttype,registeredip,sip_user,profile_name) values ('c1@127.0.0.1','register','127.0.0.1','sync1001','synctest')");
		startA(() -> RegistrationPublisherAMQ.main(new String[0]));
		assertEquals("1765503600", poll("switch_b", "select expires from sip_registrations where sip_user = 'sync1001' and network_port = '5062'", "1765503600"));
		// A's staging row for the registration is consumed after it is sent.
		assertEquals("0", poll("switch", "select count(*) from pbx.t_registrationstatus where sip_user = 'sync1001'", "0"));
	}

	@Test
	void recoveryRowsReachThePeerOfTheProfileAndDeleteRemoves() throws Exception {
		startB("RecoverySubscriberAMQ");
		startA(() -> RecoveryPublisherAMQ.main(new String[0]));
		String stage = "insert into pbx.t_recoverystatus(requesttype,runtime_uuid,technology,profile_name,hostname,uuid,metadata) values ";
		sql("switch", stage + "('inserted','rt-1','sofia','internal_synctest','welrozo1','sync-uuid-1','<call/>')");
		// On B the recovery row carries B's own server code, not A's.
		assertEquals("syncb <call/>", poll("switch_b", "select servercode || ' ' || metadata from recovery where uuid = 'sync-uuid-1'", "syncb <call/>"));
		sql("switch", stage + "('deleted','rt-1','','internal_synctest','','sync-uuid-1','')");
		assertEquals("0", poll("switch_b", "select count(*) from recovery", "0"));
		// a profile whose RLU row on B has no status yet is subscribed too; a row without metadata is dropped, not retried forever
		sql("switch", stage + "('inserted','rt-2','sofia','internal_syncnull','welrozo1','sync-uuid-2','<call/>'),('inserted','rt-3','sofia','internal_synctest','welrozo1','sync-uuid-3',null)");
		assertEquals("syncb <call/>", poll("switch_b", "select servercode || ' ' || metadata from recovery where uuid = 'sync-uuid-2'", "syncb <call/>"));
		// The row with null metadata must disappear from A's staging table.
		assertEquals("0", poll("switch", "select count(*) from pbx.t_recoverystatus where uuid = 'sync-uuid-3'", "0"));
	}

	@Test
	void commandsOfThisNodeAreInsertedOnThePeer() throws Exception {
		startB("CommandSync");
		startA(() -> CommandSync.main(new String[0]));
		sql("switch", "insert into pbx.t_cliservercommandslog(recordcreatedby,clicommand,servercode,executed,remarks) values ('admin','show synctest',?,'P','cli')", codeA);
		// On B the command is stored under B's code, with A as the source, and marked synced.
		assertEquals("syncb " + codeA + " P true", poll("switch_b", "select servercode || ' ' || sourceservercode || ' ' || executed || ' ' || iscommandsynced "
				+ "from pbx.t_cliservercommandslog where clicommand = 'show synctest'", "syncb " + codeA + " P true"));
		// A's own copy is also flagged as synced once it has been sent.
		assertEquals("true", poll("switch", "select iscommandsynced::text from pbx.t_cliservercommandslog where clicommand = 'show synctest'", "true"));
	}

	/** Node B's daemon: java ... com.welrozo.services.NAME in its own mount namespace with B's /etc/coraltelecom. */
	static void startB(String name) throws Exception {
		// Classes of this module and of the sibling module, then the dependency classpath from
		// target/classpath.txt with its trailing newline trimmed.
		String cp = new File("target/classes").getAbsolutePath() + ":" + new File("../001_welrozo/target/classes").getAbsolutePath() + ":"
				+ Files.readString(Path.of("target/classpath.txt")).trim();
		// unshare -m gives the shell a private mount namespace, so the bind mount over the
		// settings directory is seen only by this shell and its java. exec makes java replace the
		// shell, so destroy() reaches the JVM itself.
		nodeB.add(new ProcessBuilder("unshare", "-m", "sh", "-c", "mount --bind " + dirB.resolve("coraltelecom") + " " + CONF
				+ " && exec java -cp " + cp + " com.welrozo.services." + name).redirectErrorStream(true)
				.redirectOutput(dirB.resolve(name + ".out").toFile()).start());
	}

	/**
	 * Unlike Runnable, run may throw checked exceptions, so a daemon's main can be passed as a
	 * lambda.
	 */
	interface Main { void run() throws Exception; }

	/** Node A's daemon: its main() in a background thread of this JVM. */
	static void startA(Main main) {
		// A failure is rethrown unchecked, which ends only this thread; the test notices it
		// through poll timing out.
		Thread t = new Thread(() -> { try { main.run(); } catch (Exception ex) { throw new RuntimeException(ex); } });
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Without parameters a plain Statement is used, which accepts several semicolon-separated
	 * statements in one string.
	 */
	static void sql(String db, String sql, Object... params) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "postgres", "")) {
			if (params.length == 0) {
				c.createStatement().execute(sql);
				return;
			}
			PreparedStatement s = c.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				s.setObject(i + 1, params[i]);
			s.execute();
		}
	}

	/** First column of the first row (or "" for none), read again until it equals want or 40 s have passed. */
	static String poll(String db, String sql, String want) throws Exception {
		String got = "";
		// At most 80 reads with a 500 ms sleep before every read but the first: 79 sleeps, about
		// 40 s.
		for (int i = 0; i < 80 && !want.equals(got); i++) {
			if (i > 0)
				Thread.sleep(500);
			try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "postgres", "");
					ResultSet rs = c.createStatement().executeQuery(sql)) {
				// A SQL null reads as "", the same as no row.
				got = rs.next() ? Objects.toString(rs.getString(1), "") : "";
			}
		}
		return got;
	}

	/**
	 * Each command runs as a separate psql call, so one failing command stops the sequence through
	 * run's assertion.
	 */
	static void psql(String db, String... commands) throws Exception {
		for (String c : commands)
			run("psql", "-q", "-h", "127.0.0.1", "-U", "postgres", "-d", db, "-c", c);
	}

	static void run(String... cmd) throws Exception {
		// The child shares this JVM's console, and the failure message is the full command line.
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor(), String.join(" ", cmd));
	}
}
