package com.adventnet.appmanager.util;

import java.util.Properties;

/**
 * The message texts of conf/ApplicationResources.properties. A key without a text is returned as it
 * is, since the code also passes plain words and script output.
 */
public class FormatUtil {

	private static Properties messages = null;

	public static synchronized String getString(String key) {
		if (messages == null) {
			messages = AppManagerUtil.loadConfFile("ApplicationResources.properties");
		}
		return key == null ? null : messages.getProperty(key, key);
	}

	public static String getString(String key, String[] args) {
		String message = getString(key);
		for (int i = 0; message != null && args != null && i < args.length; i++) {
			message = message.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return message;
	}
}
