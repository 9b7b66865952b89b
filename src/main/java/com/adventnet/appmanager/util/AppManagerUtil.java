package com.adventnet.appmanager.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class AppManagerUtil {

	private static Properties serverProps = null;

	/**
	 * A setting or product property from conf/AMServer.properties; a JVM system property of the same
	 * name overrides it. Null when neither holds it.
	 */
	public static String getString(String key) {
		String value = System.getProperty(key);
		if (value == null) {
			synchronized (AppManagerUtil.class) {
				if (serverProps == null) {
					serverProps = loadConfFile("AMServer.properties");
				}
			}
			value = serverProps.getProperty(key);
		}
		return value;
	}

	public static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	/**
	 * Loads a properties file of the conf folder in the home; empty when it cannot be read.
	 */
	public static Properties loadConfFile(String fileName) {
		Properties props = new Properties();
		File file = new File(System.getProperty("webnms.rootdir", "."), "conf" + File.separator + fileName);
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return props;
	}
}
