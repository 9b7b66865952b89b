package com.adventnet.appmanager.server.framework;

import java.io.File;

public class AMErrorPage {

	/**
	 * The file the startup steps are logged to until the server moves them into the database.
	 */
	public static final String STARTUP_LOGACTION_FILE = System.getProperty("webnms.rootdir", ".") + File.separator + "logs" + File.separator + "StartupLogs.txt";
}
