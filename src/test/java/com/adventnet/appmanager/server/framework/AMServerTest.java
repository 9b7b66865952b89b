package com.adventnet.appmanager.server.framework;

import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import static com.adventnet.appmanager.db.DBTestUtil.column;
import static com.adventnet.appmanager.db.DBTestUtil.update;
import static org.junit.jupiter.api.Assertions.*;

class AMServerTest {

	/** A collector the start loads by name in the test below. */
	public static class EchoCollector implements CustomDCInf {
		public Properties CheckAuthentication(Properties props) {
			return props;
		}

		public String callMain(Properties props) {
			return "polled " + props.getProperty("name");
		}
	}

	/** Starts the start command in a JVM of its own, in the project root. */
	public static Process startServer(String... args) throws Exception {
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> command = new java.util.ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", classPath, AMServer.class.getName()));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
	}

	public static String run(String... args) throws Exception {
		Process process = startServer(args);
		String output = new String(process.getInputStream().readAllBytes());
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return output;
	}

	@Test
	void startMovesTheStartupLogIntoTheDatabase() throws Exception {
		AMServer.applySchema();
		update("DELETE FROM StartupLogDetails");
		File startupLog = new File(AMErrorPage.STARTUP_LOGACTION_FILE);
		startupLog.getParentFile().mkdirs();
		Files.write(startupLog.toPath(), List.of("Database connected", "Schema applied"));
		Process server = startServer("start");
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
			assertTrue(out.readLine().startsWith("Server started"));
			assertEquals(List.of("Database connected", "Schema applied"), column("SELECT MESSAGE FROM StartupLogDetails ORDER BY MESSAGE"));
			assertFalse(startupLog.exists());
		} finally {
			server.destroy();
			server.waitFor(30, TimeUnit.SECONDS);
		}
	}

	@Test
	void collectPrintsWhatTheCollectorReturns() throws Exception {
		Path args = Files.createTempFile("collector", ".properties");
		Files.write(args, List.of("name=cluster-a"));
		assertEquals("polled cluster-a\n", run("collect", EchoCollector.class.getName(), args.toString()));
		assertEquals("name=cluster-a\n", run("checkauth", EchoCollector.class.getName(), args.toString()));
		assertTrue(run("collect", "no.such.Collector", args.toString()).startsWith("Cannot load the collector class no.such.Collector"));
	}
}
