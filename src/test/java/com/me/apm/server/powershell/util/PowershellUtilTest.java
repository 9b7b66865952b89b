package com.me.apm.server.powershell.util;

import com.adventnet.appmanager.server.framework.AMServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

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
	void parseModesOfTheScriptOutput() {
		Properties org = host("11111111-1111-1111-1111-111111111111", "monitor@example.com", "OrgPass#1");
		String expected = "SubscriptionId : 11111111-1111-1111-1111-111111111111\nTenantId : 22222222-2222-2222-2222-222222222222\n"
				+ "ApplicationId : 33333333-3333-3333-3333-333333333333\n";
		assertEquals(expected, PowershellUtil.getPSOutput(org, "DiscoverAzure.ps1", false, "'k1' 'AzureCloud'", "", 60));
		assertEquals(expected, PowershellUtil.getPSOutput(org, "DiscoverAzure.ps1", false, "'k1' 'AzureCloud'", "scalar", 60));
		assertEquals("", PowershellUtil.getPSOutput(org, "DiscoverAzure.ps1", false, "'k1' 'AzureCloud'", "tabular", 60));
		assertEquals("2 5.1", PowershellUtil.getPSOutputWithPb(host("localhost", "admin", "pw"), "TestConnectivity.ps1", true, null, null, 60));
		ArrayList<String> psArgs = new ArrayList<>(List.of("'k1'", "'AzureCloud'"));
		assertEquals(expected, PowershellUtil.getPSOutputWithPb(org, "DiscoverAzure.ps1", false, psArgs, "", 60));
	}

	@Test
	void failedRunIsWrappedInTheErrorMarkers() {
		String powershellPath = PowershellUtil.powershellPath;
		PowershellUtil.powershellPath = "/no/such/powershell.exe";
		try {
			String output = PowershellUtil.getPSOutputWithPb(host("localhost", "admin", "pw"), "TestConnectivity.ps1", true, null, null, 60);
			assertEquals("<--ErrorStarts-->" + PowershellErrorHandler.getErrorDescriptionSolution("Script Execution Failed") + "<--ErrorEnds-->", output);
			assertTrue(output.contains("could not be started"));
		} finally {
			PowershellUtil.powershellPath = powershellPath;
		}
	}
}
