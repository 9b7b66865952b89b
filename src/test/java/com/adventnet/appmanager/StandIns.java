package com.adventnet.appmanager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/** Starts the stand-ins of stubs/ and the program's start for the tests. */
public class StandIns {

	private static String cloud = null;

	/** Starts stubs/cloud/server.py once on a free port and points am.cloud.endpoint at it. */
	public static synchronized String startCloud() throws Exception {
		if (cloud == null) {
			cloud = startCloud("stubs/data");
			System.setProperty("am.cloud.endpoint", cloud);
		}
		return System.getProperty("am.cloud.endpoint");
	}

	/** Starts stubs/cloud/server.py on a free port, serving the data folder, and returns its address. */
	public static String startCloud(String dataDir) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Process server = new ProcessBuilder("python3", "stubs/cloud/server.py", String.valueOf(port), dataDir).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		for (int i = 0; i < 50; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception ex) {
				Thread.sleep(100);
			}
		}
		return "http://127.0.0.1:" + port;
	}

	/** Starts the program's start command in a JVM of its own, in the project root, with extra environment. */
	public static Process startServer(Map<String, String> env, String... args) throws Exception {
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", classPath));
		if (System.getProperty("am.cloud.endpoint") != null) {
			command.add("-Dam.cloud.endpoint=" + System.getProperty("am.cloud.endpoint"));
		}
		command.add("com.adventnet.appmanager.server.framework.AMServer");
		command.addAll(List.of(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD);
		builder.environment().putAll(env);
		return builder.start();
	}

	/** Runs a command of the start and returns what it printed. */
	public static String run(Map<String, String> env, String... args) throws Exception {
		Process process = startServer(env, args);
		String output = new String(process.getInputStream().readAllBytes());
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			throw new IllegalStateException("the start did not end");
		}
		return output;
	}

	/** The monitor's arguments in a .properties file, as the start takes them. */
	public static Path argsFile(Properties monitor) throws Exception {
		Path args = Files.createTempFile("monitor", ".properties");
		try (FileOutputStream out = new FileOutputStream(args.toFile())) {
			monitor.store(out, null);
		}
		return args;
	}

	public static File stubBin(String name) {
		return new File("stubs/bin", name).getAbsoluteFile();
	}
}
