/*
 * Tests the AKS collector against the local cloud service and against az and kubectl commands
 * found on PATH. In a polling run, each detail table must have a header and at least one row with
 * the same number of tab-pipe separated fields, and chosen rows, cluster metrics and stored
 * arguments must appear exactly. Other tests cover incomplete arguments, a wrong key, an unknown
 * cluster, a stopped cluster, the timeout lower bound and a run whose PATH has no az.
 */
package com.me.apm.microsoftazure.kubernetes.datacollection;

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

/** Runs on the cloud stand-in and the az and kubectl stand-ins of stubs/bin (on PATH, see the pom). */
class AzureAKSMainDataCollectorTest {

	private static final String COLLECTOR = AzureAKSMainDataCollector.class.getName();
	/**
	 * The first node's name, used with the second one to find each node monitor by resource name.
	 */
	private static final String NODE = "aks-nodepool1-12345678-vmss000000";

	@BeforeAll
	static void standIns() throws Exception {
		AMServer.applySchema();
		StandIns.startCloud();
	}

	private static Properties monitor(String cluster) {
		Properties props = new Properties();
		props.setProperty("resourceid", "9300000");
		props.setProperty("SubscriptionID", "11111111-1111-1111-1111-111111111111");
		props.setProperty("TenantID", "22222222-2222-2222-2222-22222222abcd");
		props.setProperty("ClientID", "33333333-3333-3333-3333-333333333333");
		props.setProperty("AppKey", "fake-app-key");
		props.setProperty("ResourceGroupName", "rg-aks");
		props.setProperty("AKSClusterName", cluster);
		// The cluster id is built from the cluster name under resource group rg-aks, so each call
		// of monitor() points at the cluster it names.
		props.setProperty("AKSClusterID", "/subscriptions/11111111-1111-1111-1111-111111111111/resourcegroups/rg-aks/providers/Microsoft.ContainerService/managedClusters/" + cluster);
		props.setProperty("Timeout", "60");
		// Both spellings are set; the AM_ARGS_7 check and the timeout test below use the
		// lower-case timeout key.
		props.setProperty("timeout", "60");
		props.setProperty("pollintervalinmin", "5");
		props.setProperty("AzureAccountType", "AzureGlobal");
		return props;
	}

	@Test
	void pollOfARunningCluster() throws Exception {
		deleteMonitors(9300000);
		Properties monitor = monitor("aks-demo");
		monitor.setProperty("type", "AzureKubernetesService");
		Path args = StandIns.argsFile(monitor);
		String output = StandIns.run(Map.of(), "collect", COLLECTOR, args.toString());
		for (String table : new String[]{"Node Pool", "Namespace", "Pods", "Node", "Container", "Component", "Service", "Deployment", "Persistent Volumes", "Persistent Volumes Claim"}) {
			// Splitting on the start marker and then the end marker isolates one table's body; if
			// the start marker is missing, index 1 throws ArrayIndexOutOfBoundsException.
			String[] lines = output.split("<--table " + table + " Details starts-->\n")[1].split("<--table " + table + " Details ends-->")[0].split("\n");
			assertTrue(lines.length >= 2, table);
			// The header and the first data row are split on a tab followed by a literal pipe, and
			// their field counts must be equal.
			assertEquals(lines[0].split("\t\\|").length, lines[1].split("\t\\|").length, table);
		}
		assertTrue(output.contains("\nnodepool1\t|Running\t|Standard_DS2_v2\t|1.27.7\t|AKSUbuntu-2204gen2containerd-202311.07.0\t|1\t|3\t|110\t|Linux\t|Ubuntu\t|Managed\t|128\t|12.5\t|30.1\t|40.2\t|50.3\n"));
		assertTrue(output.contains("\nClusterCPUUsagePercent=12.5\nClusterMemoryWorkingSetPercent=50.3\nClusterDiskUsagePercent=30.1\nClusterInflightRequests=4.0\nNodeReadyCount=1.0\nNodeNotReadyCount=0.0\n"
				+ "RunningPodsByPhase=5\nPendingPodsByPhase=0\nSucceededPodsByPhase=0\nFailedPodsByPhase=0\nUnknownPodsByPhase=0\nClusterAutoScaleHealth=1.0\n"));
		assertTrue(output.contains("\ndefault\t|ns-uid-0001\t|01-1-2024 10:00:00\t|Active\t|201\t|2.0\t|0.0\t|0.0\t|0.0\t|0.0\t|0\t|0\t|2\t|100.0\n"));
		assertTrue(output.contains("\t|Kubelet stopped posting node status.\t|1\t|1\t|2\t|110\t|2\t|111.48\t|250.0\t|12.5\t|3.8654705664E10\t|30.1\t|"));
		assertTrue(output.contains("ClusterCPUAlloc=5.0\nClusterMemoryAlloc=2.5\nmonitorError=5##\nscript_availability=0\n"
				+ "Added resourceid=9300000 name=AzureKubernetesService_9300000 type=AzureKubernetesService\n"));
		assertEquals(List.of("aks-demo:60"), column("SELECT \"AKSClusterName\" || ':' || \"timeout\" FROM AM_ARGS_7 WHERE RESOURCEID=9300000"));
		// A second poll must reuse the monitor added by the first and add nothing.
		assertFalse(StandIns.run(Map.of(), "collect", COLLECTOR, args.toString()).contains("Added"));
		// the first node is Ready with its PID pressure unknown, the second is not Ready
		for (String node : new String[]{NODE, "aks-nodepool1-12345678-vmss000001"}) {
			// Both nodes, though in different states, are expected to hold the same value,
			// severity and message for attribute 63217; each is found through the resource name
			// "Node Details_<node>_9300000".
			assertEquals(List.of("1:1:Kubelet stopped posting node status."), column("SELECT VALUE || ':' || SEVERITY || ':' || MESSAGE FROM AM_ATTRIBUTEDATA "
					+ "WHERE RESOURCEID=? AND ATTRIBUTEID=63217", Long.parseLong(DBUtil.getResourceIdForResourceName("Node Details_" + node + "_9300000"))));
		}
	}

	@Test
	void argumentAuthenticationAndClusterErrors() {
		Properties noCluster = monitor("aks-demo");
		noCluster.remove("AKSClusterName");
		// Without a cluster name, the error is reported through monitorError code 1 while
		// script_availability stays 0.
		assertTrue(new AzureAKSMainDataCollector().callMain(noCluster).startsWith("monitorError=1##Invalid arguments: the monitor's details are incomplete.\nscript_availability=0\n"));
		Properties wrongKey = monitor("aks-demo");
		wrongKey.setProperty("AppKey", "wrong");
		assertTrue(new AzureAKSMainDataCollector().callMain(wrongKey).startsWith("script_message=Data collection failed. Authentication failed for the subscription"));
		assertTrue(new AzureAKSMainDataCollector().callMain(monitor("aks-nosuch")).contains(
				"script_message=Data collection failed. The resource aks-nosuch was not found in the resource group rg-aks.\nscript_availability=1\n"));
		// A stopped cluster still prints its status, and then ends with an authentication failure
		// that names the power state.
		String stopped = new AzureAKSMainDataCollector().callMain(monitor("aks-stopped"));
		assertTrue(stopped.contains("ClusterStatus=Stopped\n"));
		assertTrue(stopped.endsWith("script_availability=1\nscript_message=Authentication failed. The cluster is not running. Its power state is Stopped.\n"
				+ "custom_dc_error_message=Authentication failed. The cluster is not running. Its power state is Stopped.\ncustom_dc_error_code=error\n"));
	}

	@Test
	void checkAuthenticationAndMissingAzThroughTheStart() throws Exception {
		Path args = StandIns.argsFile(monitor("aks-demo"));
		// The checkauth command reads the same arguments file and prints only the authentication
		// result.
		assertEquals("authentication=passed\n", StandIns.run(Map.of(), "checkauth", COLLECTOR, args.toString()));
		Properties shortTimeout = monitor("aks-demo");
		shortTimeout.setProperty("timeout", "20");
		// A 20-second timeout is rejected because the minimum is 30 seconds.
		assertEquals("The timeout must be a number of seconds, 30 or more.", new AzureAKSMainDataCollector().CheckAuthentication(shortTimeout).getProperty("error"));
		// The run gets a PATH of only /usr/bin:/bin, so az is not found. It ends with that error,
		// still reports script_availability=0, and prints no Pods table.
		String output = StandIns.run(Map.of("PATH", "/usr/bin:/bin"), "collect", COLLECTOR, args.toString());
		assertTrue(output.endsWith("monitorError=5##\nscript_availability=0\ncustom_dc_error_message=The az command was not found on the server's PATH.\ncustom_dc_error_code=error\n"));
		assertFalse(output.contains("<--table Pods Details"));
	}
}
