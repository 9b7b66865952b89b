/*
 * Checks ProcessBuilderUtil: its output and error buffers, CSV parsing of the output, environment
 * variables, the error messages for bad paths, ending a process at the timeout, and whitespace
 * splitting when a global setting is on.
 */
package com.adventnet.appmanager.util;

import com.adventnet.appmanager.server.framework.AMServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static com.adventnet.appmanager.db.DBTestUtil.update;
import static org.junit.jupiter.api.Assertions.*;

class ProcessBuilderUtilTest {

	@BeforeAll
	static void schema() throws Exception {
		AMServer.applySchema();
	}

	@Test
	void runsACommandWithItsPasswordInTheEnvironment() {
		// The script prints a CSV line with a quoted comma, an empty line, a line to stderr, and
		// the PWKEY value from the given environment.
		ProcessBuilderUtil pbu = new ProcessBuilderUtil("/bin/sh", List.of("-c", "echo 'a,\"b,c\"'; echo; echo oops >&2; echo \"$PWKEY\""), Map.of("PWKEY", "s3cret"), 20);
		pbu.setCSVFormat(true);
		assertTrue(pbu.runProcess());
		assertNull(pbu.getErrorMsg());
		// Stdout and stderr are collected apart, so "oops" appears only in the error buffer.
		assertEquals("a,\"b,c\"\n\ns3cret\n", pbu.getOutputBuff().toString());
		assertEquals("oops\n", pbu.getErrorBuff().toString());
		List<String[]> records = pbu.getOutputfromCSV();
		// The quoted field keeps its comma ("b,c"), and the empty line parses as one empty field.
		assertArrayEquals(new String[]{"a", "b,c"}, records.get(0));
		assertArrayEquals(new String[]{""}, records.get(1));
		assertArrayEquals(new String[]{"s3cret"}, records.get(2));
	}

	@Test
	void missingPathsFailWithTheirMessage() {
		ProcessBuilderUtil empty = new ProcessBuilderUtil("", null, null, 5);
		assertFalse(empty.runProcess());
		// These two messages are start texts that PowershellErrorHandler maps to its path message.
		assertEquals("Path null or empty", empty.getErrorMsg());
		ProcessBuilderUtil missing = new ProcessBuilderUtil("/no/such/command", null, null, 5);
		assertFalse(missing.runProcess());
		assertEquals("Path does not exist", missing.getErrorMsg());
	}

	@Test
	void timeoutEndsTheProcess() throws Exception {
		Path pidFile = Files.createTempFile("pbu", ".pid");
		// $$ writes the shell's pid, and exec replaces the shell with sleep, so the file holds the
		// pid of the process that must be ended.
		ProcessBuilderUtil pbu = new ProcessBuilderUtil("/bin/sh", List.of("-c", "echo $$ > " + pidFile + "; exec sleep 30"), null, 1);
		long start = System.currentTimeMillis();
		// runProcess still returns true on a timeout. The timeout shows only in getErrorMsg.
		assertTrue(pbu.runProcess());
		assertTrue(System.currentTimeMillis() - start < 10000);
		assertEquals("Error: Timeout Exceeded", pbu.getErrorMsg());
		long pid = Long.parseLong(Files.readString(pidFile).trim());
		Thread.sleep(500);
		// The half-second pause lets the kill take effect. A pid that no longer exists counts as
		// not alive.
		assertFalse(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
	}

	@Test
	void runtimeInvocationModeSplitsTheCommandOnWhitespace() throws Exception {
		// The global setting is put back to false in finally so other tests keep the default mode.
		update("UPDATE AM_GLOBALCONFIG SET VALUE='true' WHERE NAME='am.script.process.invocationmode.runtime'");
		try {
			ProcessBuilderUtil pbu = new ProcessBuilderUtil("/bin/sh", List.of("-c", "echo by-exec"), null, 20);
			assertTrue(pbu.runProcess());
			// Split on whitespace, the call becomes sh -c echo with by-exec as $0, so echo prints
			// only a newline.
			assertEquals("\n", pbu.getOutputBuff().toString());
		} finally {
			update("UPDATE AM_GLOBALCONFIG SET VALUE='false' WHERE NAME='am.script.process.invocationmode.runtime'");
		}
	}
}
