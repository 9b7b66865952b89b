package com.me.apm.microsoftazure.discovery;

import com.adventnet.appmanager.StandIns;
import com.adventnet.appmanager.server.framework.AMServer;
import com.me.apm.microsoftazure.resources.util.AzureResourcesUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import static com.adventnet.appmanager.db.DBTestUtil.column;
import static com.adventnet.appmanager.db.DBTestUtil.update;
import static org.junit.jupiter.api.Assertions.*;

/** Runs on the cloud stand-in, which serves the fake subscription of stubs/data/azure/. */
class AzureResourcesDataCollectorTest {

	private static final String SUBSCRIPTION = "11111111-1111-1111-1111-111111111111";
	private static final String TENANT = "22222222-2222-2222-2222-222222222222";
	private static final String CLIENT = "33333333-3333-3333-3333-333333333333";

	@BeforeAll
	static void standIns() throws Exception {
		AMServer.applySchema();
		StandIns.startCloud();
	}

	@BeforeEach
	void clean() throws Exception {
		update("DELETE FROM AM_PARENTCHILDMAPPER WHERE PARENTID=9200000");
		update("DELETE FROM AM_ARGS_3 WHERE RESOURCEID BETWEEN 9200000 AND 9200009");
		update("DELETE FROM AM_ARGS_2 WHERE RESOURCEID=9200000");
		update("DELETE FROM AM_MANAGEDOBJECT WHERE RESOURCEID BETWEEN 9200000 AND 9200009");
		update("DELETE FROM AM_AUDITLOG WHERE RESOURCEID=9200000");
	}

	private static Properties monitor() {
		Properties props = new Properties();
		props.setProperty("resourceid", "9200000");
		props.setProperty("SubscriptionID", SUBSCRIPTION);
		props.setProperty("TenantID", TENANT);
		props.setProperty("ClientID", CLIENT);
		props.setProperty("AppKey", "fake-app-key");
		props.setProperty("Timeout", "300");
		props.setProperty("AzureAccountType", "AzureGlobal");
		props.setProperty("AzureServices", "VirtualMachines,StorageAccounts,SQLDatabases,ServiceBus,KubernetesServices");
		return props;
	}

	private static void childVM(long id, String vmName) throws Exception {
		update("INSERT INTO AM_MANAGEDOBJECT (RESOURCEID, RESOURCENAME, DISPLAYNAME, TYPE) VALUES (?, ?, ?, 'AzureVirtualMachine')", id, vmName, vmName);
		update("INSERT INTO AM_ARGS_3 (RESOURCEID, \"subscriptionId\", \"VMName\", \"ResourceGroupName\") VALUES (?, ?, ?, 'rg-prod')", id, SUBSCRIPTION, vmName);
		update("INSERT INTO AM_PARENTCHILDMAPPER VALUES (9200000, ?)", id);
	}

	private static void parentMonitor() throws Exception {
		update("INSERT INTO AM_MANAGEDOBJECT (RESOURCEID, RESOURCENAME, DISPLAYNAME, TYPE) VALUES (9200000, 'Fake Production', 'Fake Production', 'MicrosoftAzure')");
		update("INSERT INTO AM_ARGS_2 (RESOURCEID, \"SubscriptionID\", \"TenantID\", \"ClientID\", \"AppKey\", \"AzureAccountType\") VALUES (9200000, ?, ?, ?, 'fake-app-key', 'AzureGlobal')",
				SUBSCRIPTION, TENANT, CLIENT);
	}

	@Test
	void discoverChecksTheAppKey() {
		Properties passed = new AzureResourcesDataCollector().discover(monitor());
		assertEquals("passed", passed.getProperty("authentication"));
		assertEquals("Discovery passed.", passed.getProperty("error"));
		Properties wrongKey = monitor();
		wrongKey.setProperty("AppKey", "wrong-key");
		Properties failed = new AzureResourcesDataCollector().discover(wrongKey);
		assertEquals("failed", failed.getProperty("authentication"));
		assertEquals("Authentication failed for the subscription " + SUBSCRIPTION + ": the application key is invalid.", failed.getProperty("error"));
	}

	@Test
	void pollListsTheResourcesAndRemovesMonitorsOfDeletedVMs() throws Exception {
		parentMonitor();
		childVM(9200001, "vm-web-1");
		childVM(9200002, "vm-old");
		String output = new AzureResourcesDataCollector().callMain(monitor());
		assertTrue(output.contains("\nvm-web-1\t|vm-web-1\t|" + SUBSCRIPTION + "\t|vm-web-1\t|/subscriptions/" + SUBSCRIPTION
				+ "/resourceGroups/rg-prod/providers/Microsoft.Compute/virtualMachines/vm-web-1\t|rg-prod\t|300\t|False\t|azureuser\t| - \t|true\t|false\t|False\n"));
		assertTrue(output.contains("\nNumOfAzureVMsProvisioned=2\nNumofAzureVMsRunning=1\n"));
		assertTrue(output.contains("NumofAzurePremiumStorageAccounts=1\nNumofAzureStandardStorageAccounts=1\n<--table AzurePremiumStorageAccounts starts-->\n"
				+ "PremiumStorageName\t|ProvisioningState\t|ResourceGroup\t|Location\t|Status\nstpremium01|Succeeded|rg-data|westus|available\n"));
		assertTrue(output.contains("\norders\t|orders\t|" + SUBSCRIPTION + "\t|orders\t|-\t|-\t|sql-prod\t|"));
		assertFalse(output.contains("\nmaster\t|"));
		assertTrue(output.contains("NumofAzureSQLDatabases=1\n"));
		assertTrue(output.contains("\nsb-orders|sb-orders|sb-orders|rg-prod\n<--childresource AzureARMServiceBus ends-->\nNumofAzureServiceBuses=1\n"));
		assertTrue(output.contains("\naks-demo\t|aks-demo\t|aks-demo\t|/subscriptions/" + SUBSCRIPTION + "/resourcegroups/rg-aks/"));
		assertTrue(output.endsWith("NumofAKSClusterCount=2\nscript_availability=0\nscript_message=Data collection succeeded.\n"));
		assertEquals(List.of("9200000", "9200001"), column("SELECT RESOURCEID FROM AM_MANAGEDOBJECT WHERE RESOURCEID BETWEEN 9200000 AND 9200009 ORDER BY 1"));
		assertEquals(List.of("265:AzureVirtualMachine monitors of the Azure monitor 9200000 were deleted because Azure no longer has their resources: 9200002"),
				column("SELECT OPERATION || ':' || MESSAGE FROM AM_AUDITLOG WHERE RESOURCEID=9200000"));
		assertEquals(List.of("1"), column("SELECT VALUE FROM METRACK_CLOUD WHERE NAME='MicrosoftAzure_9200000_AzureVirtualMachine'"));
	}

	@Test
	void vmActionChangesThePowerState() throws Exception {
		parentMonitor();
		childVM(9200003, "vm-batch-1");
		HashMap<String, HashMap<String, String>> started = new AzureResourcesUtil().triggerVMAction("9200003", "Start", "AzureVirtualMachine");
		assertEquals("SUCCESS", started.get("rg-prod_vm-batch-1").get("Result"));
		assertEquals("Starting", started.get("rg-prod_vm-batch-1").get("Status"));
		assertTrue(new AzureResourcesDataCollector().callMain(monitor()).contains("NumofAzureVMsRunning=2\n"));
		HashMap<String, HashMap<String, String>> stopped = new AzureResourcesUtil().triggerVMAction("9200003", "Stop", "AzureVirtualMachine");
		assertEquals("Stopping", stopped.get("rg-prod_vm-batch-1").get("Status"));
		assertTrue(new AzureResourcesDataCollector().callMain(monitor()).contains("NumofAzureVMsRunning=1\n"));
	}

	@Test
	void wrongTenantAndInvalidSubscription() {
		Properties guestTenant = monitor();
		guestTenant.setProperty("TenantID", "44444444-4444-4444-4444-444444444444");
		String invalidSubscription = "The subscription " + SUBSCRIPTION + " is invalid or not reachable with these credentials.";
		assertEquals(invalidSubscription, new AzureResourcesDataCollector().CheckAuthentication(guestTenant).getProperty("error"));
		assertEquals("script_availability=1\nscript_message=" + invalidSubscription + "\ncustom_dc_error_message=" + invalidSubscription + "\ncustom_dc_error_code=error\n",
				new AzureResourcesDataCollector().callMain(guestTenant));
		Properties unknown = monitor();
		unknown.setProperty("SubscriptionID", "55555555-5555-5555-5555-555555555555");
		assertEquals("Discovery failed: The subscription 55555555-5555-5555-5555-555555555555 is invalid or not reachable with these credentials.",
				new AzureResourcesDataCollector().CheckAuthentication(unknown).getProperty("error"));
	}

	@Test
	void oauthRefreshesAnExpiredToken() throws Exception {
		update("DELETE FROM AM_OAUTHPROVIDER WHERE PROVIDERID=77");
		String form = "{\"AuthUrl\":\"https://login.microsoftonline.com/" + TENANT + "/oauth2/authorize\",\"TokenUri\":\"https://login.microsoftonline.com/" + TENANT
				+ "/oauth2/token\",\"AccTokenReqMethod\":\"2\",\"AccTokenReqParams\":\"{&quot;resource&quot;:&quot;https://management.azure.com/&quot;}\","
				+ "\"ClientID\":\"" + CLIENT + "\",\"ClientSecret\":\"fake-app-key\"}";
		update("INSERT INTO AM_OAUTHPROVIDER VALUES (77, 'authCode', ?, 'fake-refresh-token-1', 'expired-token', ?)", form, new Timestamp(System.currentTimeMillis() - 60000));
		Properties oauth = monitor();
		oauth.setProperty("DiscoveryMode", "AzureOAuth");
		oauth.setProperty("OAuthVal", "77");
		oauth.remove("ClientID");
		oauth.remove("AppKey");
		Properties result = new AzureResourcesDataCollector().CheckAuthentication(oauth);
		assertEquals("passed", result.getProperty("authentication"));
		assertEquals(CLIENT, oauth.getProperty("ClientID"));
		assertTrue(column("SELECT ACCESSTOKEN FROM AM_OAUTHPROVIDER WHERE PROVIDERID=77").get(0).startsWith("stub-token-"));
	}

	@Test
	void organisationAccountModeIsRefusedOffWindows() {
		Properties org = monitor();
		org.setProperty("DiscoveryMode", "AzureOrgAccount");
		Properties result = new AzureResourcesDataCollector().CheckAuthentication(org);
		assertEquals("failed", result.getProperty("authentication"));
		assertEquals("Organisation account (PowerShell) mode is supported only when the server runs on Windows.", result.getProperty("error"));
	}
}
