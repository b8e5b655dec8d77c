package com.welrozo.services;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * SIPREC recording of one call through the SIPREC.Record.0..3 queues on 127.0.0.1:9890: this JVM's
 * RecodingServiceSipRec main() is the node (installed settings, not the recording server); the test publishes the
 * switch's state-0 and state-2 messages and reads queues .1 and .3 the way the recording server's main does, so its
 * handlers run the capture here with Debian's iptables and tcpdump.
 */
class RecordingSipRecTest {
	/**
	 * Also used by CDRPosterTest for its queue round trip.
	 */
	static final String AMQ = "tcp://127.0.0.1:9890";

	@Test
	void teeRulesAndCaptureFollowTheCallFromStartToStop() throws Exception {
		// The call id also names the tcpdump process and the pcap file, so it is unique per run.
		String callid = "trec-" + System.nanoTime();
		// Left open; each publish appends the state and the closing brace.
		String info = "{\"callid\":\"" + callid + "\",\"sourcePort\":\"40110\",\"destinationPort\":\"40112\",\"recordingFileName\":\"rec\",\"recordingState\":";
		Path pcap = Path.of("/tmp/" + callid + "_40110_40112.pcap");
		FilesDaemonsTest.daemon(RecodingServiceSipRec::main);

		new MessagePublisher().publishMessage(AMQ, "SIPREC.Record.0", info + "0}", 0);
		// the node tees both RTP ports to the recording server and hands the call on as state 1
		assertFalse(new MessageSubscriber().subscribMessage(AMQ, "SIPREC.Record.1", "PostRecordingData1", 10000, 1).getMessage().isEmpty());
		String rules = iptables();
		assertTrue(rules.contains("--sport 40110 -j TEE --gateway 127.0.0.1") && rules.contains("--sport 40112 -j TEE --gateway 127.0.0.1"), rules);
		// Gives tcpdump up to 20 × 250 ms = 5 s to create the file.
		for (int i = 0; i < 20 && !Files.exists(pcap); i++)
			Thread.sleep(250);
		assertTrue(running(callid), "tcpdump named after the call");

		new MessagePublisher().publishMessage(AMQ, "SIPREC.Record.2", info + "2}", 0);
		// stop: rules gone, state 3 stops the capture (then rtpextract.sh runs on the pcap)
		assertFalse(new MessageSubscriber().subscribMessage(AMQ, "SIPREC.Record.3", "PostRecordingData3", 10000, 1).getMessage().isEmpty());
		assertFalse(iptables().contains("--sport 40110"));
		assertFalse(running(callid));
		// 24 bytes is the size of the pcap file header.
		assertTrue(Files.size(pcap) >= 24, "pcap header written");
		Files.delete(pcap);
	}

	static String iptables() throws Exception {
		// -S lists the rules as command-line specs, which is the form the contains checks match.
		Process p = new ProcessBuilder("iptables", "-t", "mangle", "-S", "POSTROUTING").start();
		return new String(p.getInputStream().readAllBytes());
	}

	static boolean running(String name) throws Exception {
		try (var procs = Files.list(Path.of("/proc"))) {
			return procs.anyMatch(d -> {
				try {
					// Entries that are not processes, or processes that end mid-scan, fail to read
					// and count as not running.
					return new String(Files.readAllBytes(d.resolve("cmdline"))).startsWith(name);
				} catch (Exception e) {
					return false;
				}
			});
		}
	}
}
