/*
 * Starts the server once, then checks that a start event posted to /sendEvent gets status 0 with
 * an empty message, and that /hastate answers backup.
 */
package com.welrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerStartTest {

	@BeforeAll
	static void start() throws Exception {
		Server.start();
	}

	@Test
	void answersWithPostMessageAndHaState() throws Exception {
		assertEquals("{\"status\":0,\"message\":\"\"}", Server.post("/sendEvent", "{\"topic\":\"start\"}"));
		assertEquals("backup", Server.get("/hastate"));
	}
}
