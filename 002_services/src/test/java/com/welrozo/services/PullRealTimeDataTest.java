package com.welrozo.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * One pass of pullRealTimeData from its main(): for profile pulltest, served by this node (s1) and peer s2, the peer's
 * RLU row in pbx.view_getpullinforealtime leads to its /dialplan page (stubs/peer_dialplan.py, read with w3m), whose
 * eth1 address names the peer's database. On this machine that is this node's own switch database, so the pass finds
 * its own rows: the recovery row of the peer becomes this node's, registrations and subscriptions are not doubled.
 */
class PullRealTimeDataTest {
	static final JdbcTemplate sw = ReportGeneratorTest.db("switch");
	static final String LOG = "/var/log/coraltelecom/pullRealTime.log";

	static String since(long from) throws Exception {
		return GatewayJobsTest.since(LOG, from);
	}

	@AfterEach
	void clean() {
		// Rows for profile 'test' are removed too, because the test inserts them alongside
		// pulltest.
		sw.update("delete from pbx.m_nodeconfiguration where nodename = 'pulltest'; delete from pbx.m_profilemapping where profile_name in ('pulltest','test');"
				+ "delete from pbx.m_control_rluserver where rlucode in ('pulltest','test'); delete from recovery where profile_name = 'pulltest';"
				+ "delete from sip_registrations where profile_name = 'pulltest'; delete from sip_subscriptions where profile_name = 'pulltest'");
	}

	@Test
	void onePassPullsRegistrationsSubscriptionsAndRecoveryOfThePeer() throws Exception {
		// Also cleaned first, since a run that was killed never reached the AfterEach.
		clean();
		// 'test' is part of 'pulltest', which checks that a profile named inside another's is
		// still pulled. The recovery row starts with servercode s2.
		sw.update("insert into pbx.m_nodeconfiguration(servercode,nodeip,nodename) values ('s2','127.0.0.1','pulltest');"
				+ "insert into pbx.m_profilemapping(servercode,profile_name) values ('s1','pulltest'),('s2','pulltest'),('s1','test'),('s2','test');"
				+ "insert into pbx.m_control_rluserver(rlucode,virtualip) values ('pulltest','127.0.0.1'),('test','127.0.0.1');"
				+ "insert into recovery(runtime_uuid,technology,profile_name,hostname,uuid,metadata,servercode) values ('rt1','sofia','pulltest','welrozo2','pc1','<r/>','s2');"
				+ "insert into sip_registrations(call_id,sip_user,sip_host,contact,status,ping_count,ping_time,force_ping,expires,profile_name,network_ip,network_port)"
				+ " values ('pr1','3001','127.0.0.1','<sip:3001@127.0.0.1:5062>','Registered',0,0,0,1900000000,'pulltest','127.0.0.1','5062');"
				+ "insert into sip_subscriptions(proto,sip_user,sub_to_user,event,call_id,expires,profile_name,servercode) values ('sip','3001','3002','presence','ps1',1900000000,'pulltest','s2')");
		// The log size before the pass, so only this pass's lines are matched.
		long from = new java.io.File(LOG).length();
		// main returns before the work is done; completion is read from the log.
		pullRealTimeData.main(new String[0]);
		assertTrue(ReportGeneratorTest.await(15, () -> since(from).contains("performRegistrationAction Finished")
				&& since(from).contains("performSubscriptionAction Finished") && since(from).contains("performRecoveryAction Finished")));
		assertTrue(since(from).contains("ETH1 Ip(Management Ip) founded for Virtual ip : 127.0.0.1:8071:pulltest => 127.0.0.1"));
		// a profile whose name is part of another's is pulled too
		assertTrue(since(from).contains("ETH1 Ip(Management Ip) founded for Virtual ip : 127.0.0.1:8071:test => 127.0.0.1"));
		// string_agg gives plain "s1" only if the single recovery row was taken over, not copied.
		assertEquals("s1", sw.queryForObject("select string_agg(servercode, ',') from recovery where profile_name = 'pulltest'", String.class));
		// The peer's database is this one, so the row must not be inserted a second time.
		assertEquals(1, sw.queryForObject("select count(*) from sip_registrations where profile_name = 'pulltest'", Integer.class));
		assertEquals(1, sw.queryForObject("select count(*) from sip_subscriptions where profile_name = 'pulltest'", Integer.class));
	}
}
