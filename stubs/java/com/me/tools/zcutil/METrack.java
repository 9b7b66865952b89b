// Stand-in for the usage-tracking client's METrack. Nothing leaves this machine: every record it
// would send is appended to logs/metrack/<form>.properties in the home, and the query view is
// served from stubs/data/metrack/ (see ZCUtil).
package com.me.tools.zcutil;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.util.Properties;

public class METrack implements Runnable {

	private static String home = System.getProperty("webnms.rootdir", ".");
	private final int dbType;

	public METrack(String confDir, String productHome, String userId, String formName, String viewName, boolean isInstall,
			Properties proxyProps, String zuid, int dbType) {
		home = productHome;
		this.dbType = dbType;
	}

	/** Starts the tracking session: sends the installation record. */
	public void run() {
		Properties record = new Properties();
		record.setProperty("dbType", String.valueOf(dbType));
		record.setProperty("sessionStart", String.valueOf(System.currentTimeMillis()));
		updateRecord(record, "inputsession", null);
	}

	public static void updateUserDetails(Properties proxyProps) {
		Properties record = new Properties();
		record.setProperty("userName", System.getProperty("user.name"));
		record.setProperty("osName", System.getProperty("os.name"));
		record.setProperty("javaVersion", System.getProperty("java.version"));
		try {
			record.setProperty("hostName", InetAddress.getLocalHost().getHostName());
		} catch (Exception ex) {
			record.setProperty("hostName", "unknown");
		}
		updateRecord(record, "inputuser", proxyProps);
	}

	public static synchronized void updateRecord(Properties record, String formName, Properties proxyProps) {
		File dir = new File(home, "logs" + File.separator + "metrack");
		dir.mkdirs();
		try (Writer out = new FileWriter(new File(dir, formName + ".properties"), true)) {
			record.store(out, formName);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void updateMultiFormdData(ApplicationData appData, Properties proxyProps) {
		for (String formName : appData.getFormNames()) {
			updateRecord(appData.getRecord(formName), formName, proxyProps);
		}
	}

	public static void shutdown() {
		shutdown(null);
	}

	public static void shutdown(Properties proxyProps) {
		Properties record = new Properties();
		record.setProperty("shutdownTime", String.valueOf(System.currentTimeMillis()));
		updateRecord(record, "inputshutdown", proxyProps);
	}

	public static ZCUtil getZCUtil() {
		return new ZCUtil(home);
	}
}
