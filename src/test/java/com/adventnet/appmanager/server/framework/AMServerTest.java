/*
 * Starts the server in its own JVM with the "start" command. It checks that the lines of the
 * startup log file end up in StartupLogDetails and that the file is removed.
 */
package com.adventnet.appmanager.server.framework;

import com.adventnet.appmanager.StandIns;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static com.adventnet.appmanager.db.DBTestUtil.column;
import static com.adventnet.appmanager.db.DBTestUtil.update;
import static org.junit.jupiter.api.Assertions.*;

class AMServerTest {

	@Test
	void startMovesTheStartupLogIntoTheDatabase() throws Exception {
		AMServer.applySchema();
		// Emptying the table first leaves only the two lines written below to compare.
		update("DELETE FROM StartupLogDetails");
		File startupLog = new File(AMErrorPage.STARTUP_LOGACTION_FILE);
		startupLog.getParentFile().mkdirs();
		Files.write(startupLog.toPath(), List.of("Database connected", "Schema applied"));
		Process server = StandIns.startServer(Map.of(), "start");
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
			// readLine blocks until the server prints, so the database checks run only after
			// startup.
			assertTrue(out.readLine().startsWith("Server started"));
			// ORDER BY makes the check independent of the order the rows were inserted in.
			assertEquals(List.of("Database connected", "Schema applied"), column("SELECT MESSAGE FROM StartupLogDetails ORDER BY MESSAGE"));
			assertFalse(startupLog.exists());
		} finally {
			// The process is ended in finally, so a failed assertion does not leave the server
			// running.
			server.destroy();
			server.waitFor(30, TimeUnit.SECONDS);
		}
	}
}
