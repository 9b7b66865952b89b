package com.adventnet.appmanager.logging;

import com.adventnet.appmanager.util.AppManagerUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * AMLog writes timestamped lines to the files under logs/ in the home; discovery and tracker lines
 * go to files of their own. Nothing is written to standard output.
 */
public class AMLog {

	private static final SimpleDateFormat LOG_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public static void debug(String message) {
		writeLine("amserver.txt", "DEBUG", message);
	}

	public static void info(String message) {
		writeLine("amserver.txt", "INFO", message);
	}

	public static void logDiscoveryInfo(String message) {
		writeLine("discovery.txt", "INFO", message);
	}

	public static void logTrackerInfo(String message) {
		writeLine("tracker.txt", "INFO", message);
	}

	/**
	 * The am.log.level setting; 4 turns on the collectors' info dumps.
	 */
	public static int getLogLevel() {
		try {
			return Integer.parseInt(AppManagerUtil.getString("am.log.level").trim());
		} catch (Exception ex) {
			return 3;
		}
	}

	private static synchronized void writeLine(String fileName, String level, String message) {
		File logDir = new File(System.getProperty("webnms.rootdir", "."), "logs");
		logDir.mkdirs();
		try (PrintWriter out = new PrintWriter(new FileWriter(new File(logDir, fileName), true))) {
			out.println("[" + LOG_TIME_FORMAT.format(new Date()) + "] [" + level + "] [" + Thread.currentThread().getName() + "] " + message);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
