/*
 * Runs the system ping with Windows or Unix flags and reports in the result property whether the
 * host answered.
 */
package com.adventnet.appmanager.util;

import java.util.List;
import java.util.Properties;

public class AppManagerPing {

	/**
	 * Pings the host with the system ping; result is true when it answered.
	 */
	public static Properties getExecPingProps(String host, int timeoutSeconds, String count) {
		List<String> pingArgs = AppManagerUtil.isWindows()
				? List.of("-n", count, "-w", String.valueOf(timeoutSeconds * 1000), host)
				: List.of("-c", count, "-W", String.valueOf(timeoutSeconds), host);
		// The process limit is the timeout times the count plus 5 seconds, so 2 seconds and "3"
		// give 11. The count must be numeric, or parseInt throws.
		ProcessBuilderUtil pbu = new ProcessBuilderUtil("ping", pingArgs, null, timeoutSeconds * Integer.parseInt(count) + 5);
		pbu.setDirectCommand(true);
		// The host counts as answering only when the run succeeded, left no error text, and its
		// output contains ttl= in any letter case.
		boolean answered = pbu.runProcess() && pbu.getErrorMsg() == null && pbu.getOutputBuff() != null
				&& pbu.getOutputBuff().toString().toLowerCase().contains("ttl=");
		Properties result = new Properties();
		result.setProperty("result", String.valueOf(answered));
		return result;
	}
}
