/*
 * Checks that GET_AGENT_ENVIRONMENTAL_PARAMETERS gives each agent type its labels in a fixed
 * iteration order.
 */
package com.calvodex.apminsight.apm.util;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class APMInsightAPMConstantsTest {

	private static List<String> labels(String agentType) {
		// The map's values are copied into a list so the comparison also checks their order.
		return new ArrayList<>(APMInsightAPMConstants.GET_AGENT_ENVIRONMENTAL_PARAMETERS(agentType).values());
	}

	@Test
	void labelsFollowTheAgentTypeInOrder() {
		assertEquals(List.of("Agent Install Path", "OS", "OS Arch", "OS Version", "Java Version"), labels("java"));
		assertEquals(List.of("Ruby Version"), labels("ruby"));
		assertEquals(List.of("AgentInstallPath", "OS", "OSArch", "OSVersion", "NODEJS version"), labels("nodejs"));
		assertEquals(List.of("installPath", "os_type", "os_arch", "os_version", "php_version"), labels("php_windows"));
		// An unrecognised agent type gets the same labels as dotnet.
		assertEquals(labels("dotnet"), labels("unknown"));
	}
}
