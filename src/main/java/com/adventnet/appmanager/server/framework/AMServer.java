/*
 * Dispatches a command-line command after applying the schema: run a collector class in checkauth,
 * discover or collect mode; add one discovered server; act on cloud instances; or start the
 * long-running server. After a collect poll it parses the collector's block-marked text output and
 * registers the parent monitor, its child monitors and its row monitors in AM_MANAGEDOBJECT and
 * AM_PARENTCHILDMAPPER, storing arguments in the type's arguments table. Each command prints its
 * results on standard output and returns a process exit code: 0 for success, 1 for failure, 2 for
 * bad usage.
 */
package com.adventnet.appmanager.server.framework;

import com.adventnet.appmanager.cloud.utils.CloudInstanceAction;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.discovery.Discovery;
import com.adventnet.appmanager.server.framework.rediscovery.ADServerAdditionThread;
import com.adventnet.appmanager.server.framework.rediscovery.DeviceCount;
import com.adventnet.appmanager.util.AppManagerUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.calvodex.apminsight.server.attributes.ScheduledAttributeUpdater;
import com.calvodex.metrack.util.APMTracker;
import com.calvodex.metrack.util.TrackerUtil;
import com.me.apm.microsoftazure.resources.util.AzureResourcesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: does the framework's part for the collectors and the server's own processes.
 * It runs with the project root as its home (webnms.rootdir) and applies conf/schema.sql first.
 */
public class AMServer {

	private static final String USAGE = "Usage: AMServer checkauth|discover|collect <collector class> <arguments file>\n"
			+ "       AMServer addserver <server properties file> <devices this run may add>\n"
			+ "       AMServer vmaction <child resource ids> <Start|Stop|Restart> <monitor type>\n"
			+ "       AMServer start";

	/**
	 * Group 1 is the block kind and group 2 is the child type or table name. For example,
	 * "<--table Disks starts-->" gives kind table and name Disks.
	 */
	private static final Pattern BLOCK_START = Pattern.compile("<--(childresource|table) (.+) starts-->");

	public static void main(String[] args) throws Exception {
		// Every path under the home, including conf/schema.sql and logs/, resolves against the
		// working directory unless webnms.rootdir is set.
		if (System.getProperty("webnms.rootdir") == null) {
			System.setProperty("webnms.rootdir", System.getProperty("user.dir"));
		}
		if (args.length == 0) {
			System.out.println(USAGE);
			System.exit(2);
		}
		// The schema is applied before every command, start included, so each command finds its
		// tables.
		applySchema();
		int exitCode = 0;
		switch (args[0]) {
			case "checkauth":
			case "discover":
			case "collect":
				exitCode = runCollector(args);
				break;
			case "addserver":
				exitCode = addServer(args);
				break;
			case "vmaction":
				exitCode = vmAction(args);
				break;
			case "start":
				startServer();
				break;
			default:
				System.out.println(USAGE);
				exitCode = 2;
		}
		System.exit(exitCode);
	}

	/**
	 * The whole schema.sql text is sent as one statement. Any failure propagates out of main and
	 * ends the run before the command starts.
	 */
	public static void applySchema() throws Exception {
		File schemaFile = new File(System.getProperty("webnms.rootdir", "."), "conf" + File.separator + "schema.sql");
		String schema = new String(Files.readAllBytes(schemaFile.toPath()), StandardCharsets.UTF_8);
		PreparedStatement ps = null;
		try {
			ps = AMConnectionPool.getPreparedStatement(schema);
			ps.execute();
		} finally {
			AMConnectionPool.closePreparedStatement(ps);
		}
	}

	private static int runCollector(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println(USAGE);
			return 2;
		}
		Properties monitorProps = loadProperties(args[2]);
		Object collector;
		try {
			// The collector class must have a public no-argument constructor.
			collector = Class.forName(args[1]).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | LinkageError ex) {
			System.out.println("Cannot load the collector class " + args[1] + " :: " + ex);
			return 1;
		}
		AMLog.debug("AMServer :: runCollector() :: " + args[0] + " " + args[1]);
		// The mode must match the interface the class implements. Otherwise the else branch
		// reports the mode as unsupported and returns 1.
		if ("collect".equals(args[0]) && collector instanceof CustomDCInf) {
			String output = ((CustomDCInf) collector).callMain(monitorProps);
			// The output is printed before any monitors are added, so the "Added" lines come after
			// it.
			System.out.print(output);
			addMonitors(monitorProps, output);
		} else if ("checkauth".equals(args[0]) && collector instanceof CustomDCInf) {
			printProperties(((CustomDCInf) collector).CheckAuthentication(monitorProps));
		} else if ("discover".equals(args[0]) && collector instanceof DiscoveryInterface) {
			printProperties(((DiscoveryInterface) collector).discover(monitorProps));
		} else {
			System.out.println(args[1] + " does not support " + args[0]);
			return 1;
		}
		return 0;
	}

	/**
	 * Does the framework's part after a poll: adds the monitor, the rows of the output's
	 * "<--childresource TYPE starts-->" blocks as its child monitors (with their "@Argument-NAME"
	 * cells) and the rows of its "<--table NAME starts-->" blocks as row monitors, each when it is
	 * not there yet, and prints a line for each monitor added.
	 */
	private static void addMonitors(Properties monitorProps, String output) throws Exception {
		// resourceid is required: if it is missing or not a number, the exception ends the run.
		long resourceId = Long.parseLong(monitorProps.getProperty("resourceid").trim());
		String type = monitorProps.getProperty("type");
		if (type == null) {
			AMLog.debug("AMServer :: addMonitors() :: The arguments name no type, so no monitor is added for " + resourceId);
			return;
		}
		if (DBUtil.queryValue("SELECT RESOURCEID FROM AM_MANAGEDOBJECT WHERE RESOURCEID=?", resourceId) == null) {
			// For example, type Foo with resource id 42 gives the name Foo_42.
			String name = type + "_" + resourceId;
			update("INSERT INTO AM_MANAGEDOBJECT (RESOURCEID, RESOURCENAME, DISPLAYNAME, TYPE) VALUES (?,?,?,?)", resourceId, name, name, type);
			// the monitors added later take their ids past this one
			DBUtil.queryValue("SELECT setval('AM_RESOURCEID_SEQ', GREATEST(?, (SELECT last_value FROM AM_RESOURCEID_SEQ)))", resourceId);
			if (Constants.getTypeId(type) != null) {
				Map<String, String> args = new LinkedHashMap<>();
				// WHERE 1=0 returns no rows and only reads the table's column labels. Only
				// properties whose names match a column exactly, case included, are stored as
				// arguments.
				try (ResultSet rs = AMConnectionPool.executeQueryStmt("SELECT * FROM " + NewMonitorUtil.getArgsTableName(type) + " WHERE 1=0")) {
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						String column = rs.getMetaData().getColumnLabel(i);
						if (!"RESOURCEID".equalsIgnoreCase(column) && monitorProps.getProperty(column) != null) {
							args.put(column, monitorProps.getProperty(column));
						}
					}
				}
				addArgs(type, resourceId, args);
			}
			System.out.println("Added resourceid=" + resourceId + " name=" + name + " type=" + type);
		}
		String blockKind = null;
		String blockName = null;
		String[] header = null;
		// A block start sets the kind and name and clears the header. Any other "<--" line ends
		// the block. Inside a block, the first non-empty row is the header and later rows are
		// monitors.
		for (String line : output.split("\n")) {
			Matcher start = BLOCK_START.matcher(line);
			if (start.matches()) {
				blockKind = start.group(1);
				blockName = start.group(2);
				header = null;
			} else if (line.startsWith("<--")) {
				blockName = null;
			} else if (blockName != null && !line.trim().isEmpty()) {
				// The -1 limit keeps trailing empty cells, so "a|b|" gives three cells and the
				// columns stay aligned with the header.
				String[] cells = line.split("\\|", -1);
				for (int i = 0; i < cells.length; i++) {
					cells[i] = cells[i].trim();
				}
				if (header == null) {
					header = cells;
				} else if ("childresource".equals(blockKind)) {
					Map<String, String> args = new LinkedHashMap<>();
					for (int i = 0; i < header.length && i < cells.length; i++) {
						if (header[i].startsWith("@Argument-")) {
							args.put(header[i].substring("@Argument-".length()), cells[i]);
						}
					}
					// The first cell is the name and the second is the display name. A one-cell
					// row uses the same cell for both.
					addChildMonitor(resourceId, cells[0], cells.length > 1 ? cells[1] : cells[0], blockName, args);
				} else {
					// For example, table Disks, row cell "C:" and parent 42 give the name
					// Disks_C:_42, with "C:" as the display name. Row monitors get no arguments.
					addChildMonitor(resourceId, blockName + "_" + cells[0] + "_" + resourceId, cells[0], blockName, null);
				}
			}
		}
	}

	private static void addChildMonitor(long parentId, String name, String displayName, String type, Map<String, String> args) throws Exception {
		// A child is a duplicate only if the same parent already has one with this type and name,
		// so reruns of a poll add nothing twice.
		if (DBUtil.queryValue("SELECT o.RESOURCEID FROM AM_PARENTCHILDMAPPER m JOIN AM_MANAGEDOBJECT o ON o.RESOURCEID=m.CHILDID "
				+ "WHERE m.PARENTID=? AND o.TYPE=? AND o.RESOURCENAME=?", parentId, type, name) != null) {
			return;
		}
		// RETURNING hands back the id the database assigned, and that id becomes the child's key
		// in the mapper row.
		long childId = Long.parseLong(DBUtil.queryValue("INSERT INTO AM_MANAGEDOBJECT (RESOURCENAME, DISPLAYNAME, TYPE) VALUES (?,?,?) RETURNING RESOURCEID", name, displayName, type));
		update("INSERT INTO AM_PARENTCHILDMAPPER (PARENTID, CHILDID) VALUES (?,?)", parentId, childId);
		if (args != null && Constants.getTypeId(type) != null) {
			addArgs(type, childId, args);
		}
		AMLog.debug("AMServer :: addChildMonitor() :: Added " + name + " (" + type + ", " + childId + ") under " + parentId);
		System.out.println("Added resourceid=" + childId + " name=" + name + " type=" + type);
	}

	/**
	 * Stores the monitor's arguments in the arguments table of its type, one column each.
	 */
	private static void addArgs(String type, long resourceId, Map<String, String> args) throws Exception {
		StringBuilder columns = new StringBuilder("RESOURCEID");
		StringBuilder values = new StringBuilder("?");
		// Keys and values of the same map are iterated in the same order, so each placeholder
		// matches its column. Column names are quoted for the database, but the table name is not.
		for (String column : args.keySet()) {
			columns.append(", ").append(DBQueryUtil.escapeDBColumn(column));
			values.append(", ?");
		}
		List<Object> params = new ArrayList<>();
		params.add(resourceId);
		params.addAll(args.values());
		update("INSERT INTO " + NewMonitorUtil.getArgsTableName(type) + " (" + columns + ") VALUES (" + values + ")", params.toArray());
	}

	private static void update(String query, Object... params) throws Exception {
		// The statement is always closed, even when setting a parameter or the update fails.
		PreparedStatement ps = AMConnectionPool.getPreparedStatement(query);
		try {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			AMConnectionPool.executeUpdateStmt(ps);
		} finally {
			AMConnectionPool.closePreparedStatement(ps);
		}
	}

	private static Properties loadProperties(String fileName) throws Exception {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(fileName)) {
			props.load(in);
		}
		return props;
	}

	/**
	 * Runs automatic server discovery's addition for one server and prints the monitor it added, or
	 * the discovery log lines that tell why nothing was added.
	 */
	private static int addServer(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println(USAGE);
			return 2;
		}
		Properties serverProps = loadProperties(args[1]);
		File discoveryLog = new File(System.getProperty("webnms.rootdir"), "logs" + File.separator + "discovery.txt");
		// The log length and highest resource id are read before the addition, so afterwards only
		// newly written log lines and rows with a larger id count as this run's work.
		long logLength = discoveryLog.length();
		long lastResourceId = 0;
		try (ResultSet rs = AMConnectionPool.executeQueryStmt("SELECT COALESCE(MAX(RESOURCEID),0) FROM AM_MANAGEDOBJECT")) {
			rs.next();
			lastResourceId = rs.getLong(1);
		}
		// args[2] caps how many devices this run may add. join waits for the addition thread, so
		// the query below sees its rows.
		ADServerAdditionThread addition = new ADServerAdditionThread(serverProps, new Discovery(), new DeviceCount(Integer.parseInt(args[2])));
		addition.start();
		addition.join();
		// The join with AM_HOSTINFO means only added monitors that also have a host-info row are
		// printed.
		PreparedStatement ps = AMConnectionPool.getPreparedStatement("SELECT m.RESOURCEID, m.RESOURCENAME, m.TYPE, h.MODE FROM AM_MANAGEDOBJECT m "
				+ "JOIN AM_HOSTINFO h ON h.RESOURCEID=m.RESOURCEID WHERE m.RESOURCEID>? ORDER BY m.RESOURCEID");
		ps.setLong(1, lastResourceId);
		ResultSet rs = AMConnectionPool.executeQuery(ps);
		boolean added = false;
		while (rs.next()) {
			added = true;
			System.out.println("Added resourceid=" + rs.getLong(1) + " name=" + rs.getString(2) + " type=" + rs.getString(3) + " mode=" + rs.getString(4));
		}
		AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		if (!added) {
			String newLogLines = "";
			if (discoveryLog.length() > logLength) {
				byte[] log = Files.readAllBytes(discoveryLog.toPath());
				// The lines are read from the old length onward, so only what discovery logged
				// during this run is shown.
				newLogLines = new String(log, (int) logLength, log.length - (int) logLength, StandardCharsets.UTF_8);
			}
			System.out.print("Nothing was added.\n" + newLogLines);
		}
		return added ? 0 : 1;
	}

	/**
	 * Starts, stops or restarts the cloud instances of the child monitors and prints the result of
	 * each, one key=value line per result.
	 */
	private static int vmAction(String[] args) {
		if (args.length < 4) {
			System.out.println(USAGE);
			return 2;
		}
		// The result keys are sorted so the output order does not depend on hash order.
		CloudInstanceAction instanceAction = new AzureResourcesUtil();
		HashMap<String, HashMap<String, String>> results = instanceAction.triggerVMAction(args[1], args[2], args[3]);
		for (String vm : new TreeSet<>(results.keySet())) {
			System.out.println(vm + "=" + new TreeMap<>(results.get(vm)));
		}
		// An empty result counts as a failure and gives exit code 1.
		return results.isEmpty() ? 1 : 0;
	}

	private static void printProperties(Properties props) {
		if (props != null) {
			// Keys are printed in sorted order so the output is stable from run to run.
			for (String key : new TreeSet<>(props.stringPropertyNames())) {
				System.out.println(key + "=" + props.getProperty(key));
			}
		}
	}

	private static void startServer() throws InterruptedException {
		// The startup logs are saved before the tracker and attribute updater start.
		TrackerUtil.saveStartupLogsinDB();
		APMTracker tracker = new APMTracker();
		tracker.callMain(new String[0]);
		ScheduledAttributeUpdater.init();
		// The hook stops the tracker when the JVM exits, for example on Ctrl+C.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			AMLog.info("AMServer :: startServer() :: Server is shutting down");
			tracker.shutDown();
		}));
		AMLog.info("AMServer :: startServer() :: Server started");
		System.out.println("Server started (build " + AppManagerUtil.getString("product.build.number") + "). Stop it with Ctrl+C.");
		// Joining its own thread blocks main until the JVM is shut down, which keeps the server
		// running.
		Thread.currentThread().join();
	}
}
