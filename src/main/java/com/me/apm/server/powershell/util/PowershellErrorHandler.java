package com.me.apm.server.powershell.util;

import com.adventnet.appmanager.util.FormatUtil;

/**
 * Turns the error texts of the PowerShell runs into a description and the way to solve it.
 */
public class PowershellErrorHandler {

	/**
	 * Error texts, matched at the start of the error, and the message that describes each.
	 */
	private static final String[][] ERROR_MESSAGE_KEYS = {
		{"Error: Timeout Exceeded", "am.powershell.error.timeout"},
		{"Script Execution Failed", "am.powershell.error.scriptfailed"},
		{"Path null or empty", "am.powershell.error.path"},
		{"Path does not exist", "am.powershell.error.path"},
		{"Exception :: java.lang.IllegalArgumentException", "am.powershell.error.environment"},
		{"Exception occured while setting Environment variable", "am.powershell.error.environment"},
		{"Exception ::", "am.powershell.error.exception"},
		{"Error: Test connection with remote server failed.", "am.powershell.error.connection"},
		{"AzureDiscoveryError :", "am.powershell.error.azurediscovery"}
	};

	/**
	 * The description and solution for an error text, with or without the error markers around it;
	 * any other text is returned as it is, without the markers.
	 */
	public static String getErrorDescriptionSolution(String error) {
		String errorText = error.replace("<--ErrorStarts-->", "").replace("<--ErrorEnds-->", "").trim();
		for (String[] errorKey : ERROR_MESSAGE_KEYS) {
			if (errorText.startsWith(errorKey[0])) {
				return FormatUtil.getString(errorKey[1], new String[]{errorText});
			}
		}
		return errorText;
	}
}
