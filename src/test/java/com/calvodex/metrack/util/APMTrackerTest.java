/*
 * Tests the usage-tracking upload and the shutdown report. Each test seeds database tables, calls
 * the tracker, then reads back the properties records it writes as files under logs/metrack inside
 * the webnms.rootdir directory. Every test starts from a freshly applied schema and an emptied
 * records directory, so any record found afterwards came from the call under test. The sent helper
 * turns one named record into Properties and gives an empty set when the file was never written,
 * which lets assertions tell "not sent" from "sent".
 */
package com.calvodex.metrack.util;

import com.adventnet.appmanager.server.framework.AMServer;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.Properties;

import static com.adventnet.appmanager.db.DBTestUtil.column;
import static com.adventnet.appmanager.db.DBTestUtil.update;
import static org.junit.jupiter.api.Assertions.*;

/** The tracking client is the stand-in of stubs/java: it stores each record under logs/metrack/. */
class APMTrackerTest {

	/**
	 * Resolved once, when the class loads, from the webnms.rootdir system property; if that
	 * property is null, File treats logs/metrack as a path relative to the working directory.
	 */
	private static final File RECORDS = new File(System.getProperty("webnms.rootdir"), "logs/metrack");

	@BeforeEach
	void clean() throws Exception {
		AMServer.applySchema();
		// Removing the whole directory clears records left by earlier tests, so a missing file
		// really means nothing was sent.
		FileUtils.deleteDirectory(RECORDS);
	}

	private static Properties sent(String form) throws Exception {
		Properties record = new Properties();
		File file = new File(RECORDS, form + ".properties");
		// A missing record gives an empty Properties instead of an exception; the shutdown test
		// relies on this to assert that nothing was written.
		if (file.exists()) {
			try (Reader in = new FileReader(file)) {
				record.load(in);
			}
		}
		return record;
	}

	@Test
	void uploadSendsTheUsageCountsLogsAndBrowserMonitors() throws Exception {
		update("DELETE FROM AM_ARGS_1");
		update("DELETE FROM AM_MANAGEDOBJECT WHERE TYPE='RBM'");
		// One row carries browser value 1 and two carry 2, which the assertions below count as one
		// Firefox, two Chrome and three RBM monitors in all.
		for (String browser : new String[]{"1", "2", "2"}) {
			update("INSERT INTO AM_MANAGEDOBJECT (RESOURCENAME, DISPLAYNAME, TYPE) VALUES ('rbm-" + browser + "', 'rbm', 'RBM')");
			update("INSERT INTO AM_ARGS_1 VALUES (currval('AM_RESOURCEID_SEQ'), ?, 'false')", browser);
		}
		update("DELETE FROM ErrorLogDetails WHERE MODULE='Security'");
		TrackerUtil.insertErrorLogDetails("Login failed for admin", "Security");
		update("DELETE FROM StartupLogDetails");
		update("INSERT INTO StartupLogDetails VALUES ('Database connected', 86400000)");
		update("DELETE FROM METRACK_CLOUD");
		update("INSERT INTO METRACK_CLOUD VALUES ('AzureVMCount', '4')");

		// sendUsageDetails is private, so it is reached by reflection. The (Object) cast makes
		// null the single argument; without it, invoke would read null as the whole argument
		// array.
		Method sendUsageDetails = APMTracker.class.getDeclaredMethod("sendUsageDetails", Properties.class);
		sendUsageDetails.setAccessible(true);
		sendUsageDetails.invoke(new APMTracker(), (Object) null);

		Properties load = sent("inputload");
		assertEquals("16200", load.getProperty("BuildNumber"));
		assertEquals("3", load.getProperty("RBM"));
		assertEquals("4", load.getProperty("AzureVMCount"));
		assertEquals("true", load.getProperty("DBINITIALISED"));
		// The expected size comes from the same database, in whole megabytes (bytes
		// integer-divided by 1,048,576), so it follows whatever the test database holds.
		assertEquals(column("SELECT pg_database_size(current_database()) / 1048576").get(0), load.getProperty("DatabaseSizeMB"));
		assertEquals("false", load.getProperty("IsPlugin"));
		Properties webTeam = sent("inputWebTeam");
		assertEquals("1", webTeam.getProperty("TotalFirefoxMonitors"));
		assertEquals("2", webTeam.getProperty("TotalChromeMonitors"));
		assertEquals("3", webTeam.getProperty("TotalRBMMonitors"));
		Properties errorLogs = sent("inputErrorLogs");
		assertTrue(errorLogs.getProperty("SecurityLogDetails").endsWith("] : Login failed for admin"));
		assertEquals("Database connected", errorLogs.getProperty("StartupLogDetails"));
		// The startup time of 86,400,000 ms is one day after the epoch, which is expected to be
		// formatted as 02-Jan-1970 00:00:00.
		assertEquals("02-Jan-1970 00:00:00", errorLogs.getProperty("StartupLogLastUpdatedTime"));
		assertEquals(column("SELECT COUNT(*) FROM AM_AUDITLOG").get(0), sent("inputintegration").getProperty("AuditEntries"));
	}

	@Test
	void shutDownSendsTheShutdownRecordOnlyWhenUsageStatisticsAreOn() throws Exception {
		// Statistics are turned off and then turned back on in finally, so a failing assertion
		// cannot leave the global setting off for the rest of the run.
		update("UPDATE AM_GLOBALCONFIG SET VALUE='false' WHERE NAME='usagestatistics'");
		try {
			new APMTracker().shutDown();
			assertTrue(sent("inputshutdown").isEmpty());
		} finally {
			update("UPDATE AM_GLOBALCONFIG SET VALUE='true' WHERE NAME='usagestatistics'");
		}
		new APMTracker().shutDown();
		assertNotNull(sent("inputshutdown").getProperty("shutdownTime"));
	}
}
