/*
 * Runs AmazonEKSMainDataCollector in two ways: through the program's start in a JVM of its own
 * with the "collect" or "checkauth" command, and directly through callMain. The cloud endpoint
 * comes from StandIns.startCloud, and the aws and kubectl programs come from stubs/bin. It checks
 * the printed Name=value lines and tables, the child monitors added under resource 9123000, and
 * the attribute rows of later polls. Error cases cover bad arguments, failed authentication,
 * clusters in other states and missing command-line tools.
 */
package com.calvodex.appmanager.amazon.datacollection;

import com.adventnet.appmanager.StandIns;
import com.adventnet.appmanager.server.framework.AMServer;
import com.adventnet.appmanager.util.DBUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static com.adventnet.appmanager.db.DBTestUtil.column;
import static com.adventnet.appmanager.db.DBTestUtil.deleteMonitors;
import static org.junit.jupiter.api.Assertions.*;

/** Runs on the cloud stand-in and the aws and kubectl stand-ins of stubs/bin (on PATH, see the pom). */
class AmazonEKSMainDataCollectorTest {

	/**
	 * The start command takes the collector's class name to know what to run.
	 */
	private static final String COLLECTOR = AmazonEKSMainDataCollector.class.getName();

	@BeforeAll
	static void standIns() throws Exception {
		AMServer.applySchema();
		// startCloud sets am.cloud.endpoint, which startServer passes on to each started JVM.
		StandIns.startCloud();
	}

	private static Properties monitor(String cluster) {
		Properties args = new Properties();
		args.setProperty("accessKey", "AKIAFAKEFAKEFAKE0001");
		args.setProperty("Password", "fakeSecretKey0001");
		args.setProperty("REGION", "us-east-1");
		args.setProperty("EKSClusterName", cluster);
		// The parent id that deleteMonitors clears and that the child names end with.
		args.setProperty("resourceid", "9123000");
		args.setProperty("pollintervalinmin", "5");
		args.setProperty("timeout", "60");
		return args;
	}

	private static String collect(Properties args) {
		// Runs in this JVM and returns the same text the start would print.
		return new AmazonEKSMainDataCollector().callMain(args);
	}

	@Test
	void pollOfAnActiveCluster() throws Exception {
		// Clearing the monitors first makes the first poll print its Added lines.
		deleteMonitors(9123000);
		Properties monitor = monitor("demo");
		monitor.setProperty("type", "AmazonEKS");
		Path args = StandIns.argsFile(monitor);
		String output = StandIns.run(Map.of(), "collect", COLLECTOR, args.toString());
		assertTrue(output.startsWith("Status=ACTIVE\nClusterEndpoint=https://demo.gr7.us-east-1.eks.localhost\nClusterARN=arn:aws:eks:us-east-1:111122223333:cluster/demo\n"));
		for (String table : new String[]{"Fargate Profile", "Node Group", "Namespace", "Pods", "Node", "Service", "Container", "Component", "Deployment", "Persistent Volumes", "Persistent Volumes Claim"}) {
			// Takes the text between a table's start and end markers.
			String rows = output.split("<--table " + table + " Details starts-->\n")[1].split("<--table " + table + " Details ends-->")[0];
			String[] lines = rows.split("\n");
			assertTrue(lines.length >= 2, table);
			// The header and the first row must split into the same number of tab-bar fields.
			assertEquals(lines[0].split("\t\\|").length, lines[1].split("\t\\|").length, table);
		}
		assertTrue(output.contains("\nng-1\t|ACTIVE\t|1.27\t|1.27.3-20230816\t|1\t|3\t|1\t|t3.medium\t|"));
		assertTrue(output.contains("\nClusterFailedNodeCount=0.0\n"));
		assertTrue(output.contains("|Worker\t|i-0a1b2c3d4e5f60001\t|2\t|1\t|1\t|2\t|2\t|17\t|3.26\t|16.99\t|10\t|10\t|5\t|12\t|1\t|kubelet has insufficient memory available\t|4000.0\t|12.5\t|6.0\t\n"));
		// the second node runs no pods
		assertTrue(output.contains("|Worker\t|i-0a1b2c3d4e5f60002\t|0\t|-1\t|-1\t|0\t|2\t|17\t|"));
		assertTrue(output.contains("\nGitVersion=v1.27.4-eks-2d98532\n"));
		// PodsCountPercentage is 2 used pods of 34, times 100, which gives 5.88235294117647.
		assertTrue(output.contains("MasterNodeCount=0\nWorkerNodeCount=2\nUsedPodsCount=2\nTotalPodsCount=34\nPodsCountPercentage=5.88235294117647\n"
				+ "ClusterCPUAlloc=5.0\nClusterMemoryAlloc=2.5\nscript_message=Data collection succeeded.\nscript_availability=0\n"
				+ "Added resourceid=9123000 name=AmazonEKS_9123000 type=AmazonEKS\n"));
		// A child is named Node Details_<node name>_<parent id>.
		assertTrue(output.contains("\nAdded resourceid=" + node() + " name=Node Details_ip-192-168-10-11.ec2.internal_9123000 type=Node Details\n"));
		// The poll that adds a node stores no attribute values for it.
		assertEquals(List.of(), column("SELECT VALUE FROM AM_ATTRIBUTEDATA WHERE RESOURCEID=" + node()));
		// A second poll finds the monitors already there, so it adds none, but it does store
		// values.
		assertFalse(StandIns.run(Map.of(), "collect", COLLECTOR, args.toString()).contains("Added"));
		assertEquals(List.of("1:1:kubelet has insufficient memory available"),
				column("SELECT VALUE || ':' || SEVERITY || ':' || MESSAGE FROM AM_ATTRIBUTEDATA WHERE RESOURCEID=" + node() + " AND ATTRIBUTEID=45553"));
		assertEquals(List.of("1:1:Kubelet stopped posting node status."), column("SELECT VALUE || ':' || SEVERITY || ':' || MESSAGE FROM AM_ATTRIBUTEDATA WHERE RESOURCEID="
				+ DBUtil.getResourceIdForResourceName("Node Details_ip-192-168-10-12.ec2.internal_9123000") + " AND ATTRIBUTEID=45553"));
	}

	private static String node() {
		return DBUtil.getResourceIdForResourceName("Node Details_ip-192-168-10-11.ec2.internal_9123000");
	}

	@Test
	void checkAuthenticationAndInvalidArgumentsThroughTheStart() throws Exception {
		Properties monitor = monitor("demo");
		monitor.setProperty("timeout", "20");
		monitor.remove("accessKey");
		Path args = StandIns.argsFile(monitor);
		// The arguments have both a short timeout and no access key, yet only the timeout error is
		// printed.
		assertEquals("authentication=failed\nerror=The timeout must be a number of seconds, 30 or more.\n", StandIns.run(Map.of(), "checkauth", COLLECTOR, args.toString()));
		// With full arguments and the default 60-second timeout, the direct check passes.
		assertEquals("passed", new AmazonEKSMainDataCollector().CheckAuthentication(monitor("demo")).getProperty("authentication"));
		String invalid = "Invalid arguments: the monitor's details are incomplete.";
		// The same incomplete arguments make collect print the invalid-arguments lines with
		// availability 0.
		assertEquals("script_message=" + invalid + "\nscript_availability=0\ncustom_dc_error_code=error\ncustom_dc_error_message=" + invalid + "\n",
				StandIns.run(Map.of(), "collect", COLLECTOR, args.toString()));
	}

	@Test
	void clusterErrors() {
		Properties wrongSecret = monitor("demo");
		wrongSecret.setProperty("Password", "wrong");
		assertTrue(collect(wrongSecret).startsWith("script_message=Authentication failed. The request signature we calculated does not match"));
		// The cluster names nosuch, broken, retiring and staging each pick a different answer from
		// the cloud data, and each gives its own message.
		assertTrue(collect(monitor("nosuch")).contains("script_availability=1\nscript_message=Data collection failed. The cluster nosuch was not found in the given region.\n"));
		String broken = collect(monitor("broken"));
		assertTrue(broken.contains("Status=FAILED\n"));
		assertTrue(broken.contains("script_availability=1\nscript_message=Data collection failed. The cluster is in FAILED state.\n"));
		assertTrue(collect(monitor("retiring")).contains("script_message=Data collection failed. The cluster is being deleted.\n"));
		assertTrue(collect(monitor("staging")).endsWith("custom_dc_error_code=error\ncustom_dc_error_message=Data collection failed. The cluster is not active.\n"));
	}

	@Test
	void missingCommandLineTools() throws Exception {
		Path args = StandIns.argsFile(monitor("demo"));
		// Leaving stubs/bin off PATH makes the aws program missing.
		String noAws = StandIns.run(Map.of("PATH", "/usr/bin:/bin"), "collect", COLLECTOR, args.toString());
		assertTrue(noAws.endsWith("custom_dc_error_message=aws-cli is not installed or not found on the server's PATH.\n"));
		Path awsOnly = Files.createTempDirectory("aws-only");
		// A folder holding only an aws link gives aws without kubectl.
		Files.createSymbolicLink(awsOnly.resolve("aws"), StandIns.stubBin("aws").toPath());
		String noKubectl = StandIns.run(Map.of("PATH", awsOnly + ":/usr/bin:/bin"), "collect", COLLECTOR, args.toString());
		assertTrue(noKubectl.endsWith("custom_dc_error_message=kubectl is not installed or not found on the server's PATH.\n"));
		// The node group table still prints, so the aws part of the poll runs even without
		// kubectl.
		assertTrue(noKubectl.contains("<--table Node Group Details starts-->"));
	}
}
