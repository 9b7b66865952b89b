/*
 * Tests PowerShell authentication and script runs, using the powershell command and Windows
 * directory the test environment provides. host() builds the connection arguments for resource
 * 10000001. The tests check a passing and a failing connection, the error markers around a run
 * whose executable path does not exist, and the masked log line for an interrupted wait in runtime
 * invocation mode, a global setting that is turned on and then off again.
 */
package com.me.apm.server.powershell.util;

import com.adventnet.appmanager.server.framework.AMServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static com.adventnet.appmanager.db.DBTestUtil.update;
import static org.junit.jupiter.api.Assertions.*;

/** Runs with stubs/bin on PATH and SystemRoot at stubs/windows (see the pom). */
class PowershellUtilTest {

	@BeforeAll
	static void schema() throws Exception {
		AMServer.applySchema();
	}

	private static Properties host(String hostName, String user, String password) {
		Properties props = new Properties();
		props.setProperty("HostName", hostName);
		props.setProperty("UserName", user);
		props.setProperty("Password", password);
		props.setProperty("resourceid", "10000001");
		return props;
	}

	@Test
	void reachableHostWithCredentialsPasses() {
		// The password contains an apostrophe, and the check is still expected to pass.
		Properties result = new PowershellUtil().checkAuthenticationPowershell(host("localhost", "admin", "it's secret"));
		assertEquals("passed", result.getProperty("authentication"));
		assertEquals("Authentication Passed", result.getProperty("error"));
	}

	@Test
	void unknownHostFailsWithTheTestConnectionMessage() {
		Properties result = new PowershellUtil().checkAuthenticationPowershell(host("no-such-host.invalid", "admin", "secret"));
		assertEquals("failed", result.getProperty("authentication"));
		assertEquals("Error: Test connection with remote server failed. ", result.getProperty("error"));
	}

	@Test
	void failedRunIsWrappedInTheErrorMarkers() {
		// powershellPath is static and shared, so it is saved and put back in finally; otherwise
		// later tests would run the missing executable.
		String powershellPath = PowershellUtil.powershellPath;
		PowershellUtil.powershellPath = "/no/such/powershell.exe";
		try {
			String output = PowershellUtil.getPSOutputWithPb(host("localhost", "admin", "pw"), "TestConnectivity.ps1", true, null, null, 60);
			// The whole output must be the description and solution for "Script Execution Failed"
			// between the start and end error markers.
			assertEquals("<--ErrorStarts-->" + PowershellErrorHandler.getErrorDescriptionSolution("Script Execution Failed") + "<--ErrorEnds-->", output);
			assertTrue(output.contains("could not be started"));
		} finally {
			PowershellUtil.powershellPath = powershellPath;
		}
	}

	@Test
	void runtimeModeLogsTheMaskedCommandWhenTheWaitIsInterrupted() throws Exception {
		update("UPDATE AM_GLOBALCONFIG SET VALUE='true' WHERE NAME='am.script.process.invocationmode.runtime'");
		try {
			// A password unique to this run makes its absence from the shared log file show that
			// this run masked it, and not that it was never logged.
			String password = "pw-" + System.nanoTime();
			// Interrupting the current thread before the call makes the wait's sleep throw at
			// once, so the expected log line reads "sleep interrupted".
			Thread.currentThread().interrupt();
			PowershellUtil.getPSOutput(host("localhost", "admin", password), "TestConnectivity.ps1", true, null, null, 60);
			// logs/amserver.txt is read relative to the working directory the tests run in.
			String log = Files.readString(Path.of("logs/amserver.txt"));
			assertTrue(log.contains("Timeout Checking :: RESOURCEID :: 10000001 :: Exception :: sleep interrupted"));
			assertFalse(log.contains(password));
		} finally {
			// Turning runtime mode off in finally keeps later script runs in the default
			// invocation mode.
			update("UPDATE AM_GLOBALCONFIG SET VALUE='false' WHERE NAME='am.script.process.invocationmode.runtime'");
		}
	}
}
