/*
 * Checks three TrackerUtil database writers against a schema applied once for the class: timestamp
 * rows in METRACK, deduplicated and truncated error-log rows, and startup-log lines read from the
 * startup log action file. Each test deletes its own rows first and reads the results back with
 * SQL column queries, so no test depends on data from another.
 */
package com.calvodex.metrack.util;

import com.adventnet.appmanager.server.framework.AMErrorPage;
import com.adventnet.appmanager.server.framework.AMServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static com.adventnet.appmanager.db.DBTestUtil.column;
import static com.adventnet.appmanager.db.DBTestUtil.update;
import static org.junit.jupiter.api.Assertions.*;

class TrackerUtilTest {

	@BeforeAll
	static void schema() throws Exception {
		AMServer.applySchema();
	}

	@Test
	void timestampsRefreshOnlyTheUpdatableKeys() throws Exception {
		update("DELETE FROM METRACK");
		TrackerUtil.insertTimeforMetrack("InstalledDate", "01-Jan-2000 00:00:00");
		TrackerUtil.insertTimeforMetrack("METrackerStartedTime", "01-Jan-2000 00:00:00");
		// Both keys are first seeded with an old time. After the refresh, InstalledDate must keep
		// that time, METrackerStartedTime must change, and exactly one APMStartedTime row must
		// exist.
		TrackerUtil.insertMETrackerTimeStampDetails();
		assertEquals(List.of("01-Jan-2000 00:00:00"), column("SELECT VALUE FROM METRACK WHERE NAME='InstalledDate'"));
		assertNotEquals(List.of("01-Jan-2000 00:00:00"), column("SELECT VALUE FROM METRACK WHERE NAME='METrackerStartedTime'"));
		assertEquals(1, column("SELECT VALUE FROM METRACK WHERE NAME='APMStartedTime'").size());
	}

	@Test
	void repeatedErrorOnlyGetsANewTimeAndIsCutTo2000() throws Exception {
		update("DELETE FROM ErrorLogDetails WHERE MODULE='TrackerTest'");
		String message = "e".repeat(2500);
		TrackerUtil.insertorUpdateErrorLogDetails(message, "TrackerTest");
		// Forcing the time to 1 makes the repeated identical call visible: it must raise the time
		// rather than add a row. The different message then adds a second row.
		update("UPDATE ErrorLogDetails SET LASTUPDATEDTIME=1 WHERE MODULE='TrackerTest'");
		TrackerUtil.insertorUpdateErrorLogDetails(message, "TrackerTest");
		TrackerUtil.insertorUpdateErrorLogDetails("other", "TrackerTest");
		// The 2,500-character message is stored cut to its first 2,000 characters; ordering by ID
		// puts the first inserted row first.
		assertEquals(List.of("e".repeat(2000), "other"), column("SELECT MESSAGE FROM ErrorLogDetails WHERE MODULE='TrackerTest' ORDER BY ID"));
		assertTrue(Long.parseLong(column("SELECT LASTUPDATEDTIME FROM ErrorLogDetails WHERE MODULE='TrackerTest' ORDER BY ID").get(0)) > 1);
	}

	@Test
	void startupLogLinesAreCutTo500() throws Exception {
		update("DELETE FROM StartupLogDetails");
		File file = new File(AMErrorPage.STARTUP_LOGACTION_FILE);
		// The parent directory may not exist on a fresh run, so it is created before the single
		// 600-character line is written, which must then be stored as its first 500 characters.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), List.of("s".repeat(600)));
		TrackerUtil.saveStartupLogsinDB();
		assertEquals(List.of("s".repeat(500)), column("SELECT MESSAGE FROM StartupLogDetails"));
	}
}
