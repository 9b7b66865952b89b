package com.calvodex.apminsight.common.logging;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The application monitoring logger: writes to logs/apminsight*.txt in the home, not to the console.
 */
public class APMInsightLogger {

	private static Logger logger = null;

	public static synchronized Logger getLogger() {
		if (logger == null) {
			logger = Logger.getLogger("com.calvodex.apminsight");
			logger.setUseParentHandlers(false);
			try {
				File logDir = new File(System.getProperty("webnms.rootdir", "."), "logs");
				logDir.mkdirs();
				FileHandler handler = new FileHandler(logDir.getPath() + File.separator + "apminsight%g.txt", 5000000, 2, true);
				handler.setFormatter(new SimpleFormatter());
				logger.addHandler(handler);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return logger;
	}
}
