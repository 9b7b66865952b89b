/*
 * Exercises the Azure collector against a local cloud service started once for the class. The
 * tests cover discovery with the application key, a full collect run that adds child monitors,
 * start, stop and restart actions on one virtual machine, removal of a child whose resource
 * disappears, and the error messages for a wrong tenant, an unknown subscription, OAuth and
 * organisation-account mode. monitor() builds a fresh argument set each time, and tests change
 * their own copy. Collect and vmaction run as separate commands through StandIns.run; their
 * printed output is searched for exact lines, and database effects are checked with SQL.
 */
package com.me.apm.microsoftazure.discovery;

import com.adventnet.appmanager.StandIns;
import com.adventnet.appmanager.server.framework.AMServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.adventnet.appmanager.db.DBTestUtil.column;
import static com.adventnet.appmanager.db.DBTestUtil.deleteMonitors;
import static com.adventnet.appmanager.db.DBTestUtil.update;
import static org.junit.jupiter.api.Assertions.*;

/** Runs on the cloud stand-in, which serves the fake subscription of stubs/data/azure/. */
class AzureResourcesDataCollectorTest {

	/**
	 * These identifiers must match the subscription data the local cloud serves; discovery passes
	 * with them, and the expected messages are built from them.
	 */
	private static final String SUBSCRIPTION = "11111111-1111-1111-1111-111111111111";
	private static final String TENANT = "22222222-2222-2222-2222-22222222abcd";
	private static final String CLIENT = "33333333-3333-3333-3333-333333333333";
	private static final String COLLECTOR = AzureResourcesDataCollector.class.getName();

	@BeforeAll
	static void standIns() throws Exception {
		AMServer.applySchema();
		StandIns.startCloud();
	}

	private static Properties monitor() {
		Properties props = new Properties();
		props.setProperty("resourceid", "9200000");
		props.setProperty("SubscriptionID", SUBSCRIPTION);
		props.setProperty("TenantID", TENANT);
		props.setProperty("ClientID", CLIENT);
		props.setProperty("AppKey", "fake-app-key");
		// The 300 reappears as a column of each VM row in the output and in the arguments stored
		// in AM_ARGS_2.
		props.setProperty("Timeout", "300");
		props.setProperty("AzureAccountType", "AzureGlobal");
		// This service list decides which kinds of child monitors the collect test expects under
		// resource 9200000.
		props.setProperty("AzureServices", "VirtualMachines,StorageAccounts,SQLDatabases,ServiceBus,KubernetesServices");
		return props;
	}

	@Test
	void discoverChecksTheAppKey() {
		Properties passed = new AzureResourcesDataCollector().discover(monitor());
		assertEquals("passed", passed.getProperty("authentication"));
		assertEquals("Discovery passed.", passed.getProperty("error"));
		Properties upperCaseTenant = monitor();
		// An upper-cased tenant is still expected to pass, so tenant comparison must ignore case.
		upperCaseTenant.setProperty("TenantID", TENANT.toUpperCase());
		assertEquals("passed", new AzureResourcesDataCollector().discover(upperCaseTenant).getProperty("authentication"));
		Properties wrongKey = monitor();
		wrongKey.setProperty("AppKey", "wrong-key");
		Properties failed = new AzureResourcesDataCollector().discover(wrongKey);
		assertEquals("failed", failed.getProperty("authentication"));
		assertEquals("Authentication failed for the subscription " + SUBSCRIPTION + ": the application key is invalid.", failed.getProperty("error"));
	}

	private static String addedId(String output, String name) {
		// The pattern needs a newline before the line, " type=AzureVirtualMachine" after the name
		// and a newline after that, so a name cannot match inside a longer one; group 1 is the
		// resource id the collect run assigned.
		Matcher added = Pattern.compile("\nAdded resourceid=(\\d+) name=" + name + " type=AzureVirtualMachine\n").matcher(output);
		// The VM name is the assertion message, so a failure shows which VM was not added.
		assertTrue(added.find(), name);
		return added.group(1);
	}

	@Test
	void collectAddsTheChildMonitorsThatVmActionAndTheRemovalActOn() throws Exception {
		// Clearing the monitors and audit rows of resource 9200000 makes the first collect add
		// every child afresh, and leaves only this run's audit entry for the check at the end.
		deleteMonitors(9200000);
		update("DELETE FROM AM_AUDITLOG WHERE RESOURCEID=9200000");
		Properties monitor = monitor();
		monitor.setProperty("type", "MicrosoftAzure");
		Path args = StandIns.argsFile(monitor);
		String output = StandIns.run(Map.of(), "collect", COLLECTOR, args.toString());
		assertTrue(output.contains("\nvm-web-1\t|vm-web-1\t|" + SUBSCRIPTION + "\t|vm-web-1\t|/subscriptions/" + SUBSCRIPTION
				+ "/resourceGroups/rg-prod/providers/Microsoft.Compute/virtualMachines/vm-web-1\t|rg-prod\t|300\t|False\t|azureuser\t| - \t|true\t|false\t|False\n"));
		// Two VMs are provisioned but only one is running; the restart failure below shows that
		// vm-batch-1 is the deallocated one.
		assertTrue(output.contains("\nNumOfAzureVMsProvisioned=2\nNumofAzureVMsRunning=1\n"));
		assertTrue(output.contains("NumofAzurePremiumStorageAccounts=1\nNumofAzureStandardStorageAccounts=1\n<--table AzurePremiumStorageAccounts starts-->\n"
				+ "PremiumStorageName\t|ProvisioningState\t|ResourceGroup\t|Location\t|Status\nstpremium01|Succeeded|rg-data|westus|available\n"));
		assertTrue(output.contains("\norders\t|orders\t|" + SUBSCRIPTION + "\t|orders\t|-\t|-\t|sql-prod\t|"));
		// The SQL database named master must not appear among the database rows.
		assertFalse(output.contains("\nmaster\t|"));
		assertTrue(output.contains("\nsb-orders|sb-orders|sb-orders|rg-prod\n<--childresource AzureARMServiceBus ends-->\nNumofAzureServiceBuses=1\n"));
		assertTrue(output.contains("NumofAKSClusterCount=2\nscript_availability=0\nscript_message=Data collection succeeded.\n"
				+ "Added resourceid=9200000 name=MicrosoftAzure_9200000 type=MicrosoftAzure\n"));
		// ORDER BY 1 sorts on the concatenated type:name string, which fixes the order of the
		// expected list.
		assertEquals(List.of("AzureARMServiceBus:sb-orders", "AzureKubernetesService:aks-demo", "AzureKubernetesService:aks-stopped",
				"AzurePremiumStorageAccounts:AzurePremiumStorageAccounts_stpremium01_9200000", "AzureSQLDatabase:orders", "AzureStorageAccount:stlogs01",
				"AzureVirtualMachine:vm-batch-1", "AzureVirtualMachine:vm-web-1"), column("SELECT o.TYPE || ':' || o.RESOURCENAME FROM AM_MANAGEDOBJECT o "
				+ "JOIN AM_PARENTCHILDMAPPER m ON m.CHILDID=o.RESOURCEID WHERE m.PARENTID=9200000 ORDER BY 1"));
		assertEquals(List.of(SUBSCRIPTION + ":300"), column("SELECT \"SubscriptionID\" || ':' || \"Timeout\" FROM AM_ARGS_2 WHERE RESOURCEID=9200000"));
		String vm = addedId(output, "vm-batch-1");
		// Azure refuses to restart a deallocated VM
		assertEquals("rg-prod_vm-batch-1={DISPLAYNAME=vm-batch-1, RESOURCEID=" + vm + ", ResourceGroupName=rg-prod, Result=FAILURE, "
				+ "Status=Operation 'restart' is not allowed on VM 'vm-batch-1' since the VM is deallocated.}\n", StandIns.run(Map.of(), "vmaction", vm, "Restart", "AzureVirtualMachine"));
		assertEquals("rg-prod_vm-batch-1={DISPLAYNAME=vm-batch-1, RESOURCEID=" + vm + ", ResourceGroupName=rg-prod, Result=SUCCESS, Status=Starting}\n",
				StandIns.run(Map.of(), "vmaction", vm, "Start", "AzureVirtualMachine"));
		// The second collect sees vm-batch-1 running after the Start action, adds nothing because
		// every child already exists, and records two VMs in METRACK_CLOUD.
		String second = StandIns.run(Map.of(), "collect", COLLECTOR, args.toString());
		assertTrue(second.contains("NumofAzureVMsRunning=2\n"));
		assertFalse(second.contains("Added"));
		assertEquals(List.of("2"), column("SELECT VALUE FROM METRACK_CLOUD WHERE NAME='MicrosoftAzure_9200000_AzureVirtualMachine'"));
		assertTrue(StandIns.run(Map.of(), "vmaction", vm, "Stop", "AzureVirtualMachine").contains("Status=Stopping"));
		// vm-web-1 is gone from the subscription that a second stand-in serves
		Path data = Files.createDirectories(Files.createTempDirectory("azure").resolve("azure"));
		JSONObject subscription = new JSONObject(Files.readString(Path.of("stubs/data/azure/subscription.json")));
		JSONArray resources = subscription.getJSONArray("resources");
		// Walking the array backwards keeps the indexes of the elements not yet visited valid when
		// one is removed.
		for (int i = resources.length() - 1; i >= 0; i--) {
			if ("vm-web-1".equals(resources.getJSONObject(i).getString("name"))) {
				resources.remove(i);
			}
		}
		Files.writeString(data.resolve("subscription.json"), subscription.toString());
		// The current endpoint is saved and put back in finally, so later tests talk to the first
		// cloud again even if the assertion fails.
		String endpoint = System.getProperty("am.cloud.endpoint");
		System.setProperty("am.cloud.endpoint", StandIns.startCloud(data.getParent().toString()));
		try {
			assertTrue(StandIns.run(Map.of(), "collect", COLLECTOR, args.toString()).contains("\nNumOfAzureVMsProvisioned=1\n"));
		} finally {
			System.setProperty("am.cloud.endpoint", endpoint);
		}
		// After collecting against the reduced data, only vm-batch-1 remains a VM child of the
		// Azure monitor.
		assertEquals(List.of("vm-batch-1"), column("SELECT RESOURCENAME FROM AM_MANAGEDOBJECT o JOIN AM_PARENTCHILDMAPPER m ON m.CHILDID=o.RESOURCEID "
				+ "WHERE m.PARENTID=9200000 AND o.TYPE='AzureVirtualMachine'"));
		// The audit entry names the deleted monitor by the id the first collect printed for
		// vm-web-1, and it is stored with operation 265.
		assertEquals(List.of("265:AzureVirtualMachine monitors of the Azure monitor 9200000 were deleted because Azure no longer has their resources: "
				+ addedId(output, "vm-web-1")), column("SELECT OPERATION || ':' || MESSAGE FROM AM_AUDITLOG WHERE RESOURCEID=9200000"));
		// The stored VM count drops from 2 to 1 after the removal.
		assertEquals(List.of("1"), column("SELECT VALUE FROM METRACK_CLOUD WHERE NAME='MicrosoftAzure_9200000_AzureVirtualMachine'"));
	}

	@Test
	void wrongTenantAndInvalidSubscription() {
		Properties guestTenant = monitor();
		guestTenant.setProperty("TenantID", "44444444-4444-4444-4444-444444444444");
		String invalidSubscription = "The subscription " + SUBSCRIPTION + " is invalid or not reachable with these credentials.";
		assertEquals(invalidSubscription, new AzureResourcesDataCollector().CheckAuthentication(guestTenant).getProperty("error"));
		// callMain reports the failure as unavailable (script_availability=1) and repeats the same
		// text as both script message and custom error message.
		assertEquals("script_availability=1\nscript_message=" + invalidSubscription + "\ncustom_dc_error_message=" + invalidSubscription + "\ncustom_dc_error_code=error\n",
				new AzureResourcesDataCollector().callMain(guestTenant));
		Properties unknown = monitor();
		unknown.setProperty("SubscriptionID", "55555555-5555-5555-5555-555555555555");
		// For an unknown subscription the same text gains a "Discovery failed: " prefix, which the
		// wrong-tenant message above does not have.
		assertEquals("Discovery failed: The subscription 55555555-5555-5555-5555-555555555555 is invalid or not reachable with these credentials.",
				new AzureResourcesDataCollector().CheckAuthentication(unknown).getProperty("error"));
	}

	@Test
	void oauthRefreshesAnExpiredToken() throws Exception {
		update("DELETE FROM AM_OAUTHPROVIDER WHERE PROVIDERID=77");
		String form = "{\"AuthUrl\":\"https://login.microsoftonline.com/" + TENANT + "/oauth2/authorize\",\"TokenUri\":\"https://login.microsoftonline.com/" + TENANT
				+ "/oauth2/token\",\"AccTokenReqMethod\":\"2\",\"AccTokenReqParams\":\"{&quot;resource&quot;:&quot;https://management.azure.com/&quot;}\","
				+ "\"ClientID\":\"" + CLIENT + "\",\"ClientSecret\":\"fake-app-key\"}";
		// The stored token expired a minute ago, so CheckAuthentication must refresh it. The form
		// carries the client id and secret, with the token request parameters quoted as HTML
		// entities.
		update("INSERT INTO AM_OAUTHPROVIDER VALUES (77, 'authCode', ?, 'fake-refresh-token-1', 'expired-token', ?)", form, new Timestamp(System.currentTimeMillis() - 60000));
		Properties oauth = monitor();
		oauth.setProperty("DiscoveryMode", "AzureOAuth");
		oauth.setProperty("OAuthVal", "77");
		// With ClientID and AppKey removed, the check can only pass using the provider row, and it
		// is expected to write ClientID back into these same Properties.
		oauth.remove("ClientID");
		oauth.remove("AppKey");
		Properties result = new AzureResourcesDataCollector().CheckAuthentication(oauth);
		assertEquals("passed", result.getProperty("authentication"));
		assertEquals(CLIENT, oauth.getProperty("ClientID"));
		// The expired token must have been replaced by one the local cloud issued.
		assertTrue(column("SELECT ACCESSTOKEN FROM AM_OAUTHPROVIDER WHERE PROVIDERID=77").get(0).startsWith("stub-token-"));
	}

	@Test
	void organisationAccountModeIsRefusedOffWindows() {
		Properties org = monitor();
		org.setProperty("DiscoveryMode", "AzureOrgAccount");
		// The refusal is expected here, so this test assumes it runs on a host that is not
		// Windows.
		Properties result = new AzureResourcesDataCollector().CheckAuthentication(org);
		assertEquals("failed", result.getProperty("authentication"));
		assertEquals("Organisation account (PowerShell) mode is supported only when the server runs on Windows.", result.getProperty("error"));
	}
}
