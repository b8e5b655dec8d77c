package com.welrozo.services;

import static com.welrozo.services.DeviceJobsTest.poll;
import static com.welrozo.services.DeviceJobsTest.query;
import static com.welrozo.services.DeviceJobsTest.sql;
import static com.welrozo.services.DeviceJobsTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Gateway jobs from their main(): channel BLF of gateways (events at the in-JVM server's STOMP topic, presence through
 * /etc/welrozo/confblffinal.pl) and tests of failed-over gateways through the switch's event socket
 * (stubs/switch_esl.py). Needs install.sh and stubs/start.sh.
 */
class GatewayJobsTest {
	static final String ESL_LOG = "/var/log/coraltelecom/switch_esl.log", TEST_LOG = "/var/log/coraltelecom/GatewayTesting.log";

	/** A log the stand-in or daemon has not written yet reads as empty (its length() is 0). */
	static String since(String file, long offset) throws Exception {
		if (!Files.exists(Path.of(file)))
			return "";
		byte[] all = Files.readAllBytes(Path.of(file));
		// The offset is a length taken earlier. The log must only have grown since then, or the
		// remaining length is negative.
		return new String(all, (int) offset, all.length - (int) offset);
	}

	@Test
	void blfEventOnChannelChangeAndPresenceOnStateChange() throws Exception {
		BlockingQueue<Map<String, Object>> blf = DeviceJobsTest.subscribe("BLF");
		// The same cleanup runs before seeding and again in finally.
		String clean = "delete from pbx.m_gatewaycontroller where gatewaycode in ('bl1','bl2'); delete from limit_data where realm = 'bl1';";
		// bl1 starts with two calls in limit_data and bl2 with none, hence confirmed against
		// terminated.
		sql("switch", clean + "insert into pbx.m_gatewaycontroller(gatewaycode,description,channellimit) values ('bl1','BLF one',10),('bl2','BLF two',5);"
				+ "insert into limit_data values ('welrozo1','bl1','bl1','blf-1'),('welrozo1','bl1','bl1','blf-2')");
		// The log size before starting, so only lines written by this run are checked.
		long eslSize = new File(ESL_LOG).length();
		Thread daemon = start(() -> GatewayBLFService.main(new String[0]));
		try {
			// a state change runs confblffinal.pl, which tells the switch; laststate is stored after it
			poll("switch", "select string_agg(gatewaycode || ' ' || laststate, ',' order by gatewaycode) from pbx.m_gatewaycontroller"
					+ " where gatewaycode in ('bl1','bl2')", "bl1 confirmed,bl2 terminated", 20);
			assertTrue(since(ESL_LOG, eslSize).lines().anyMatch(l -> l.contains("sendevent PRESENCE_IN")
					&& l.contains("from: ts_bl1@127.0.0.1") && l.contains("answer-state: confirmed")));
			// a third call on bl1: its free and used channels go to the BLF topic
			sql("switch", "insert into limit_data values ('welrozo1','bl1','bl1','blf-3')");
			Map<String, Object> event;
			// Events for other gateways are skipped until one for bl1 arrives.
			do {
				event = blf.poll(20, TimeUnit.SECONDS);
				assertNotNull(event);
			} while (!"bl1".equals(event.get("subTopic")));
			// bl1 has a limit of 10 with 3 calls in use, so 7 free and 3 used.
			assertEquals("7 3", event.get("number") + " " + event.get("name"));
		} finally {
			daemon.interrupt();
			sql("switch", clean);
		}
	}

	@Test
	void failedOverGatewaysAreTestedThroughTheEventSocket() throws Exception {
		// A config row is added only when the table is empty, and removed in finally only in that
		// case.
		boolean ownConfig = "0".equals(query("switch", "select count(*) from pbx.m_systemconfigs"));
		if (ownConfig)
			sql("switch", "insert into pbx.m_systemconfigs default values");
		String clean = "delete from pbx.m_gatewaymaster where gwcode in ('gt1','gt2','gt3','gt4');";
		// gt1 answers (cause 16): back in service; gt2 has no circuit (34, a failover cause): stays failed over;
		// gt3 has not failed over: not tested; gt4's dial string has a space the switch's script refuses (-ERR)
		sql("switch", clean + "insert into pbx.m_gatewaymaster(gwcode,dialstring,failoverisdncause,failovermaxtry,failovertry,"
				+ "gatewaytestingnumber,gatewaytestingcli) values ('gt1','sofia/gateway/gw1/$1','34-38',3,3,'5550100',''),"
				+ "('gt2','sofia/gateway/gw2/$1','3-34',3,5,'5550200','4000'),('gt3','sofia/gateway/gw1/$1','34',3,1,'5550300',''),"
				+ "('gt4','sofia/gateway/gw1/$1 x','34',3,4,'5550400','')");
		long eslSize = new File(ESL_LOG).length(), logSize = new File(TEST_LOG).length();
		Thread daemon = start(() -> GatewayTesting.main(new String[0]));
		try {
			// gt1 is reset to 0 tries and stamped. gt2 keeps 5. gt3 is never tested (epoch 0).
			// gt4's refused test neither resets nor stamps.
			poll("switch", "select string_agg(gwcode || ' ' || failovertry || ' ' || (gatewaytestinglasttry_epoch > 0), ',' order by gwcode)"
					+ " from pbx.m_gatewaymaster where gwcode in ('gt1','gt2','gt3','gt4')", "gt1 0 true,gt2 5 true,gt3 1 false,gt4 4 false", 20);
			// $1 becomes the testing number, the CLI goes in as origination_caller_id_number, and
			// the causes "3-34" are passed as _3_34_.
			assertTrue(since(ESL_LOG, eslSize).contains("api luarun gatewaytest.lua gt2 {origination_caller_id_number=4000}sofia/gateway/gw2/5550200 _3_34_"));
			// Waits up to 20 × 500 ms = 10 s for the error line.
			for (int i = 0; i < 20 && !since(TEST_LOG, logSize).contains("-ERR no reply"); i++)
				Thread.sleep(500);
			// (?s) lets . span line ends in the multi-line log.
			assertTrue(since(TEST_LOG, logSize).matches("(?s).*ERROR commandDialer - Err : \\s*-ERR no reply.*"), "the refused test is an error");
		} finally {
			daemon.interrupt();
			sql("switch", clean + (ownConfig ? "delete from pbx.m_systemconfigs;" : ""));
		}
	}
}
