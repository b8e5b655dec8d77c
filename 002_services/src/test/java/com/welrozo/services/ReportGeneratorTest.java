/*
 * Seeds call records and report requests in two local PostgreSQL databases, starts both report
 * daemons in background threads with a shortened pause, and waits until the newest billing-side
 * and callcenter requests reach status 2. Older malformed or failing requests are also seeded, to
 * check that they are left at status 1 without blocking the rest. The archived CSVs are then read
 * back through tar and their headers and rows are compared. The pause field must be patched before
 * main() is invoked, and await is the only wait, so a daemon that dies silently shows up as a
 * 30-second timeout.
 */
package com.welrozo.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Report daemons from their main(): ReportGeneratorService (billing and cdr reports of billing.t_reportrequest, from the
 * database of billing.jdbc.url) and ReportGeneratorServiceCallcenter (the request's query on coralapps), each exported
 * by psql to a CSV under /tmp/coralreportcsv, archived, and the request marked done with the archive's path.
 */
class ReportGeneratorTest {
	/**
	 * Each call builds a fresh DriverManagerDataSource, which opens a new connection for every
	 * statement, against a fixed local host as user postgres with an empty password.
	 */
	static JdbcTemplate db(String name) {
		return new JdbcTemplate(new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/" + name, "postgres", ""));
	}

	/**
	 * The condition is checked before each 200 ms sleep, so a true first answer returns at once;
	 * with 5 seconds there are at most about 25 checks. Exceptions from the condition propagate.
	 * seconds * 1000L is a long product, so large values cannot overflow.
	 */
	static boolean await(int seconds, Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(200))
			if (done.call())
				return true;
		return false;
	}

	/** Runs the daemon's main() with its 5-minute pause between requests cut to half a second. */
	static void start(Class<?> daemon) throws Exception {
		// getDeclaredField finds only a field declared on the daemon class itself, and setInt with
		// a null target needs it to be a static int; otherwise the test fails here before any
		// thread starts.
		java.lang.reflect.Field sleep = daemon.getDeclaredField("_threadsleeptime");
		sleep.setAccessible(true);
		sleep.setInt(null, 500);
		Thread t = new Thread(() -> {
			try {
				// The cast to Object passes the empty array as the single String[] argument
				// instead of spreading it as varargs. Any exception from main ends the thread
				// quietly.
				daemon.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			} catch (Exception e) {
			}
		});
		// Daemon thread, so the JVM can exit after the test while main is still looping.
		t.setDaemon(true);
		t.start();
	}

	/** The archive's CSV, as tar reads it back. */
	static String archived(String path) throws Exception {
		// xzOf writes the archive members' contents to standard output; the bytes are decoded with
		// the platform charset.
		return new String(new ProcessBuilder("tar", "xzOf", path).start().getInputStream().readAllBytes());
	}

	@Test
	void billingCdrAndCallcenterReportsAreExportedArchivedAndMarkedDone() throws Exception {
		JdbcTemplate billing = db("switch"), apps = db("coralapps");
		// The suffix is nanoTime modulo 10^8, e.g. rg12345678, so rows left by earlier runs do not
		// match the like patterns and contains checks below.
		String a = "rg" + System.nanoTime() % 100000000;
		billing.update("insert into pbx.t_cdr(uuid,start_stamp,caller_id_number,destination_number,billsec) values"
				+ " (gen_random_uuid(),'2001-02-03 10:00:00+00',?,'5551',65),(gen_random_uuid(),'2001-02-03 11:00:00+00',?,'5552',0)", a + "1", a + "2");
		int bill = billing.queryForObject("insert into billing.t_reportrequest(reporttype,reportfrom,reportto,createdon)"
				+ " values ('billing','2001-02-03 00:00:00','2001-02-04 00:00:00','2000-01-01') returning id", Integer.class);
		int cdr = billing.queryForObject("insert into billing.t_reportrequest(reporttype,reportfrom,reportto,createdon)"
				+ " values ('cdr','2001-02-03 00:00:00','2001-02-04 00:00:00','2000-01-02') returning id", Integer.class);
		// The query text itself contains '%<a>%', so it matches its own request row and yields
		// exactly one line: 2001-02-03,2001-02-04.
		int cc = apps.queryForObject("insert into t_reportrequest(reporttype,reportfrom,reportto,reportquery,createdon) values"
				+ " ('callcenter','2001-02-03','2001-02-04',?,'2000-01-01') returning id", Integer.class,
				"select reportfrom, reportto from t_reportrequest where reportquery like '%" + a + "%'");
		// older requests: one without type and period (must not hold up the rest), one whose export fails, one of a type the daemon does not make
		List<Integer> bad = billing.queryForList("insert into billing.t_reportrequest(reporttype,reportfrom,reportto,createdon) values (null,null,null,'1999-01-01'),"
				+ " ('cdr','2001-02-30 00:00:00','2001-03-01 00:00:00','1999-01-02'),('callcenter','2001-02-03','2001-02-04','1999-01-03') returning id", Integer.class);
		List<Integer> badCc = apps.queryForList("insert into t_reportrequest(reporttype,reportfrom,reportto,reportquery,createdon) values (null,null,null,null,'1999-01-01'),"
				+ " ('callcenter','2001-02-03','2001-02-04','select nosuchcolumn from t_reportrequest','1999-01-02'),('billing','2001-02-03','2001-02-04',null,'1999-01-03') returning id", Integer.class);
		try {
			start(ReportGeneratorService.class);
			start(ReportGeneratorServiceCallcenter.class);
			// coalesce keeps a null status as false, so the Boolean result is never null inside
			// the && below.
			String sql = "select coalesce(reportstatus,0) = 2 from %s where id = ?";
			assertTrue(await(30, () -> billing.queryForObject(String.format(sql, "billing.t_reportrequest"), Boolean.class, cdr)
					&& apps.queryForObject(String.format(sql, "t_reportrequest"), Boolean.class, cc)));
			String run = "select reportstatus from %s where id in (?,?) order by id"; // taken, not done
			// Index 1 and 2 are the failing export and the foreign report type; both must be taken
			// (1) but not done.
			assertEquals(List.of(1, 1), billing.queryForList(String.format(run, "billing.t_reportrequest"), Integer.class, bad.get(1), bad.get(2)));
			assertEquals(List.of(1, 1), apps.queryForList(String.format(run, "t_reportrequest"), Integer.class, badCc.get(1), badCc.get(2)));
		} finally {
			// Only the rows without type or period are removed; the others stay in the tables.
			billing.update("delete from billing.t_reportrequest where id = ?", bad.get(0));
			apps.update("delete from t_reportrequest where id = ?", badCc.get(0));
		}
		Map<String, Object> b = billing.queryForMap("select reportstatus, reportfilepath from billing.t_reportrequest where id = ?", bill);
		assertEquals(2, b.get("reportstatus"));
		String billCsv = archived((String) b.get("reportfilepath"));
		assertTrue(billCsv.startsWith("uuid,start_stamp,caller_id_number,destination_number,billsec"));
		// caller_id_number, destination_number and billsec are adjacent columns, hence the pattern
		// a1,5551,65.
		assertTrue(billCsv.contains(a + "1,5551,65") && !billCsv.contains(a + "2"), billCsv); // answered calls only
		String cdrCsv = archived(billing.queryForObject("select reportfilepath from billing.t_reportrequest where id = ?", String.class, cdr));
		assertTrue(cdrCsv.contains(a + "1") && cdrCsv.contains(a + "2"), cdrCsv);
		String path = apps.queryForObject("select reportfilepath from t_reportrequest where id = ?", String.class, cc);
		// The file name carries the request id between disposition_ and an unchecked middle part.
		assertTrue(path.matches("/tmp/coralreportcsv/disposition_" + cc + "_.*\\.csv\\.tar\\.gz"), path);
		assertEquals("reportfrom,reportto\n2001-02-03,2001-02-04\n", archived(path));
	}
}
