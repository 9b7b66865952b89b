/*
 * Discovers the resources of one Azure subscription and turns them into the delimited table text
 * that the monitoring framework reads as data-collection output. callMain first runs
 * CheckAuthentication, which accepts org-account credentials (turned into app credentials by a
 * PowerShell script), app credentials exchanged for a token, or OAuth, and stores the host,
 * headers and mode it settles on in fields. It then runs the five discover methods in a fixed
 * order. Each one lists its resource type from the management API, appends a table with one row
 * per valid resource, and records the resource IDs it saw. It then deletes stored child monitors
 * whose ID was not seen and whose own lookup reports ResourceNotFound. Errors from each step are
 * collected in errorMessages and joined into the script message, so one failing type does not stop
 * the others.
 */
package com.me.apm.microsoftazure.discovery;

import com.adventnet.appmanager.cloud.utils.CloudUtility;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.CustomDCInf;
import com.adventnet.appmanager.server.framework.DiscoveryInterface;
import com.adventnet.appmanager.server.framework.NewMonitorUtil;
import com.adventnet.appmanager.server.framework.datacollection.DataCollectionDBUtil;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.ProxyUtil;
import com.me.apm.microsoftazure.inventory.AzureInventory;
import com.me.apm.microsoftazure.resources.constants.AzureResourcesConstants;
import com.me.apm.microsoftazure.resources.util.AzureResourcesUtil;
import com.me.apm.server.audit.AuditUtil;
import com.me.apm.server.powershell.util.PowershellUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

/**
 * State is held in instance fields and shared by the methods of one run: CheckAuthentication fills
 * the mode, host, account type and token headers, and callMain then fills the subscription and
 * timeout before the discover methods read them. getInstance returns a new object per call, so
 * separate callers do not share these fields.
 */
public class AzureResourcesDataCollector implements CustomDCInf,DiscoveryInterface
{
	/**
	 * Maps a management host to the result of ProxyUtil.proxyCheck for it, and is passed to every
	 * getResponse call. It is filled in CheckAuthentication's token branch and refreshed in
	 * callMain before discovery starts.
	 */
	private HashMap<String, Properties> proxyChecks = new HashMap<>();
	/**
	 * Replaced with an empty list when authentication passes in callMain. Each discover step and
	 * getSQLDatabases adds localized messages to it, and callMain joins them with "<br>" into the
	 * reported error.
	 */
	private List<String> errorMessages = new ArrayList<>();
	/**
	 * Full resource IDs that the parse methods emitted as rows. checkAndRemoveDeletedMonitors
	 * never deletes a stored monitor whose rebuilt ID is in the matching list, whatever the API
	 * says about it.
	 */
	private List<String> currentVirtualMachines = new ArrayList<>();
	private List<String> currentStorageAccounts = new ArrayList<>();
	private List<String> currentSQLDatabases = new ArrayList<>();
	private List<String> currentServiceBuses = new ArrayList<>();
	private List<String> currentKubernetes = new ArrayList<>();
	/**
	 * Set in CheckAuthentication when DiscoveryMode is AzureOAuth in any letter case. When true,
	 * the discover methods send no stored RequestHeaders and getResponse receives providerId
	 * instead.
	 */
	private boolean isOAuthMode = false;
	/**
	 * True only when the AMLog level equals 4. It gates the debug lines that dump whole PowerShell
	 * outputs and API response bodies.
	 */
	private boolean isInfoLogEnabled = false;
	/**
	 * Stays -1 unless the OAuth branch parses OAuthVal into it. It is passed to every getResponse
	 * call.
	 */
	private long providerId = -1;
	/**
	 * Used as the parent ID in the child-monitor query, as the audit target and in log lines. It
	 * is parsed from props in CheckAuthentication and again in callMain.
	 */
	private long resourceId = -1;
	/**
	 * Set only in callMain, after authentication passes. CheckAuthentication declares a local with
	 * the same name, so its log lines and messages use the local value. The discover methods
	 * format this field into every list URL.
	 */
	private String subscriptionID = null;
	/**
	 * The raw Timeout property as a string, written into each VM and SQL database row. It is
	 * separate from the int timeout local in CheckAuthentication that bounds the PowerShell run.
	 */
	private String timeout = null;
	private String monitorType = AzureResourcesConstants.MICROSOFTAZURE;
	private String azureManagementAPIHost = AzureResourcesConstants.AZURE_API_MANAGEMENT_HOST;
	private String azureAccountType = AzureResourcesConstants.AZURE_GLOBAL_ACCOUNT_TYPE;
	/**
	 * Incremented once per emitted database row in getSQLDatabases, across every server.
	 * parseDiscoverSQLDatabase prints it as the database count after the table.
	 */
	private int sqlDatabases = 0;
	/**
	 * Holds only the RequestHeaders entry taken from the token properties. In non-OAuth mode each
	 * discover method copies it into its own fresh apiProps.
	 */
	private Properties accessToken = new Properties();

	@Override
	public Properties discover(Properties props)
	{
		// Discovery and data collection share one check, so the discovery caller gets the same
		// "authentication" and "error" properties that callMain inspects.
		return CheckAuthentication(props);
	}
	public static AzureResourcesDataCollector getInstance()
	{
		// No caching: each call yields an object with empty lists and default field values.
		return new AzureResourcesDataCollector();
	}

	/**
	 * Returns Properties with "authentication" set to "passed" or "failed" and "error" holding a
	 * localized message. In OAuth mode it returns whatever performOAuthAuthentication builds. It
	 * also changes state: it sets the host, account type, resourceId, mode flags, providerId and
	 * accessToken fields. In org-account mode it writes HostName, UserName, Password, TenantID,
	 * ClientID and AppKey into the caller's props, so a later read of props sees the script's
	 * credentials.
	 */
	@Override
	public Properties CheckAuthentication(Properties props)
	{
		Properties authresult = new Properties();
		String authenticated = "failed";
		String errorMsg = "";
		// DiscoveryMode decides the route: AzureOrgAccount uses PowerShell, AzureOAuth uses OAuth,
		// and any other value takes the app-credential check if TenantID, ClientID and AppKey are
		// all present.
		String discoveryMode = props.getProperty("DiscoveryMode");
        String subscriptionID = props.getProperty("SubscriptionID");
        azureManagementAPIHost = AzureResourcesUtil.getAzureManagementAPIHost(props);
        azureAccountType = AzureResourcesUtil.getAzureAccountType(props);
        resourceId = AzureResourcesUtil.parseResourceID(props);
        // The PowerShell run defaults to 300. A missing Timeout makes parseInt throw, and the
        // catch keeps 300. For example "120" gives 120 and "abc" leaves 300.
        int timeout = 300;
        try
        {
        	timeout = Integer.parseInt(props.getProperty("Timeout"));
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        String subIDfromscript = "";
        String azureOrgUseremail = "";
		String azureOrgPassword = "";
		String clientID = "";
		String tenantID = "";
		// The app key is read from global configuration. The literal on this line is used when the
		// stored value is null or empty, or when the lookup throws.
		String appkey = "<DEFAULT_APP_KEY>";
		try
		{
			appkey = DBUtil.getGlobalConfigValue("am.msazure.adapplication.appkey");
			appkey = (appkey != null && !"".equals(appkey)) ? appkey : "<DEFAULT_APP_KEY>";
		}
		catch(Exception e1)
		{
		    appkey = "<DEFAULT_APP_KEY>";
		    e1.printStackTrace();
		}
        // Org-account mode needs a non-empty DiscoveryMode equal to AzureOrgAccount in any letter
        // case.
        Boolean isPowershellMode = (discoveryMode != null && !"".equals(discoveryMode) && discoveryMode.equalsIgnoreCase("AzureOrgAccount"));
        isInfoLogEnabled = AMLog.getLogLevel() == 4;
        isOAuthMode = (discoveryMode != null && "AzureOAuth".equalsIgnoreCase(discoveryMode));
        String os = System.getProperty("os.name");
        // The org-account script runs only on Windows, so other hosts fail here with the psmode
        // message before props are validated or any network call is made. The os.name prefix is
        // checked in two letter cases.
        if(isPowershellMode && !os.startsWith("Windows") && !os.startsWith("windows"))
        {
        	errorMsg = FormatUtil.getString("am.webclient.newresourcetypes.msazure.psmode.text");
        	authresult.setProperty("authentication", authenticated);
        	authresult.setProperty("error", errorMsg);
        	return authresult;
        }
        // Runs before any credential branch reads props, whatever the mode.
        AzureResourcesUtil.validateAndSetMonitorArguments(props);
    	try {
    		AMLog.info("Azure::MicrosoftAzure::ResID::" + resourceId + "::CheckAuthentication()::::Initiated::SubID::" + subscriptionID + "::DiscoveryMode::" + discoveryMode);
		    if(isPowershellMode)
		    {    	
		    	// The script runs when the monitor is being edited, or when any of TenantID,
		    	// ClientID or AppKey is missing or empty. Otherwise the stored app credentials are
		    	// reused and control skips straight to the token check below.
		    	if("true".equals(props.getProperty("FromEditMonitor")) || props.getProperty("TenantID") == null || props.getProperty("ClientID") == null || props.getProperty("AppKey") == null || "".equals(props.getProperty("TenantID")) || "".equals(props.getProperty("ClientID")) ||"".equals(props.getProperty("AppKey"))) 
		    	{
			        azureOrgUseremail = props.getProperty("AzureOrgUserName");
		    		azureOrgPassword = props.getProperty("AzureOrgPassword");
		    		// Missing org credentials fail here, before a PowerShell process is started.
		    		if(azureOrgUseremail == null || azureOrgPassword == null || "".equals(azureOrgUseremail) || "".equals(azureOrgPassword))
		    		{
		    			AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::CheckAuthentication()::::Authentication failed for SUBSCRIPTIONID::" + subscriptionID + "::Selected mode::" + discoveryMode + "::Invalid Org credentials");
		    			errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.orgacc.authfailed");
		    			authresult.setProperty("authentication", authenticated);
		    			authresult.setProperty("error", errorMsg);
		    			return authresult;
		    		}
		    		// The script receives two single-quoted arguments separated by a space: the
		    		// app key and the environment name derived from the account type.
		    		String psArgs = "'" + appkey  + "' '" + AzureResourcesUtil.getAzureEnvironmentName(azureAccountType) + "'";
		    		// getPSOutput reads the connection details from props, so the subscription ID
		    		// is passed as HostName along with the org user and password.
		    		props.setProperty("HostName", subscriptionID);
		    		props.setProperty("UserName", azureOrgUseremail);
		    		props.setProperty("Password", azureOrgPassword);
		    		String psOutput = PowershellUtil.getPSOutput(props, AzureResourcesConstants.AZURE_ORGMODE_PSSCRIPT, false, psArgs, "", timeout);
		    		HashMap<String, String> azureAppDetails = AzureResourcesUtil.getAzureSubscriptionDetails(psOutput, subscriptionID, azureOrgUseremail, resourceId);
		    		if (isInfoLogEnabled) {
		    		    AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::CheckAuthentication()::::Powershell Mode::Output for SUBSCRIPTIONID::" + subscriptionID + "::PowerShell Output=" + psOutput + "::azureAppDetails=" + azureAppDetails.toString());
		    		}
		    		// The script must yield TenantID, ClientID and SubscriptionID. When any is
		    		// absent, the message is chosen by matching known text in the script output.
		    		if(azureAppDetails == null || azureAppDetails.isEmpty() || azureAppDetails.get("TenantID") == null || azureAppDetails.get("ClientID") == null || azureAppDetails.get("SubscriptionID") == null)
		    		{
		    			errorMsg = getOrgModeErrorMessage(psOutput);		    			 
		    			authresult.setProperty("authentication", authenticated);
		    			authresult.setProperty("error", errorMsg);
		    			return authresult; 
		    		}
		    		tenantID = azureAppDetails.get("TenantID");
		    		clientID = azureAppDetails.get("ClientID");
		    		subIDfromscript = azureAppDetails.get("SubscriptionID");
		    		// The script's subscription must equal the configured one after trimming, with
		    		// letter case significant. For example " abc " matches "abc", but "ABC" does
		    		// not.
		    		if(subIDfromscript != null && !subscriptionID.trim().equals(subIDfromscript.trim()))
		    		{
		    			authenticated = "failed";
		    			errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.invalidsubscription",new String[] {subscriptionID});
		    			authresult.setProperty("authentication", authenticated);
		    			authresult.setProperty("error", errorMsg);
		    			return authresult; 
		    		}
		    		if(tenantID == null || clientID == null)
		    		{
		    			AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::CheckAuthentication()::::Authentication failed for SUBSCRIPTIONID::" + subscriptionID + "::Selected mode::" + discoveryMode + "::Invalid ClientID");
		    			errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.orgacc.authfailed");
		    			authresult.setProperty("authentication", authenticated);
		    			authresult.setProperty("error", errorMsg);
		    			return authresult;
		    		}
		    		// Writing the derived credentials back into props lets the app-credential
		    		// branch below see all three values set, so the same call goes on to request a
		    		// token.
		    		props.setProperty("TenantID", tenantID);
		    		props.setProperty("ClientID", clientID);
		    		props.setProperty("AppKey", appkey);
		    	}
		    }
		    // Reached by manual app credentials, and by org-account mode once the script has
		    // filled props. OAuth is excluded here even when credentials are present.
		    if(!isOAuthMode && props.getProperty("TenantID") != null && props.getProperty("ClientID") != null && props.getProperty("AppKey") != null && !"".equals(props.getProperty("TenantID")) && !"".equals(props.getProperty("ClientID")) && !"".equals(props.getProperty("AppKey")))
		    {
		    	// The returned properties carry either RequestHeaders for later calls or an
		    	// invalidAccessToken message. That message keeps the token-check request from
		    	// being made.
		    	Properties apiProps = AzureResourcesUtil.getAccessTokenProps(props.getProperty("resourceid"), monitorType, props);
		    	if(apiProps != null && StringUtils.isBlank(apiProps.getProperty("invalidAccessToken")))
		    	{
		    		// Keeping the headers lets every discover method in this run reuse the same
		    		// token without requesting a new one.
		    		accessToken.put("RequestHeaders", apiProps.get("RequestHeaders"));
		    		// This flag is set on every request in this class whose error and
		    		// errorResponse keys are read afterwards.
		    		apiProps.put("toCheckResponseIfError", true);
		    		proxyChecks.put(azureManagementAPIHost, ProxyUtil.proxyCheck(azureManagementAPIHost));
		    		// The ##subscriptionId## placeholder in the path is replaced with the
		    		// configured subscription ID as given, without encoding.
		    		String response = CloudUtility.getResponse(azureManagementAPIHost, "G", AzureResourcesConstants.URL_GETSUBSCRIPTION.replace("##subscriptionId##",props.getProperty("SubscriptionID")), isOAuthMode, providerId, proxyChecks, null, false, apiProps);
		    		if(!StringUtils.isBlank(response))
					{
		    			if (isInfoLogEnabled) {
		    			    AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::CheckAuthentication()::::Response obtained for the '/subscription' API.\nResponse::" + response);
		    			}
		    			JSONObject jsonObject = new JSONObject(response);
		    			// optString returns an empty string when a key is absent, so a response
		    			// without these IDs fails the comparison below instead of throwing.
		    			String subscriptionId = jsonObject.optString("subscriptionId");
		            	String tenantId = jsonObject.optString("tenantId");
		            	// Passes only when both IDs from the subscription response match the
		            	// configured ones, in any letter case, as Azure answers its IDs in lower
		            	// case. TenantID cannot be null here because the condition above requires it.
		            	if(props.getProperty("TenantID").equalsIgnoreCase(tenantId) && props.getProperty("SubscriptionID").equalsIgnoreCase(subscriptionId)) {
		            		authenticated = "passed";
		            		errorMsg = FormatUtil.getString("am.webclient.azure.discovery.passed");
		            	} else {
		            		errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.invalidsubscription", new String[] {props.getProperty("SubscriptionID")});
		            	}
					}
		    		else if(!StringUtils.isBlank(apiProps.getProperty("error")) || !StringUtils.isBlank(apiProps.getProperty("errorResponse")))
					{
						errorMsg = AzureResourcesUtil.setAPIErrorMessage(apiProps,resourceId,"","",props.getProperty("SubscriptionID"),"",monitorType);
						errorMsg = FormatUtil.getString("am.webclient.azure.discovery.failed",new String[] {errorMsg});
						AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::CheckAuthentication()::::Error while invoking '/subscription' API. Error=" + errorMsg);
					}
		    	}
				else if (!StringUtils.isBlank(apiProps.getProperty("invalidAccessToken")))
				{
					// Token acquisition failed, so its own message is reported as the error and
					// authentication stays failed.
					errorMsg = apiProps.getProperty("invalidAccessToken");
				}
		    	authresult.setProperty("authentication",authenticated);
		    	authresult.setProperty("error",errorMsg);
		    	return authresult;
		    }
		    else if(isOAuthMode)
		    {
		    	// OAuthVal must be a numeric string: a missing or non-numeric value throws, and
		    	// the catch below turns that into the generic failure. The parsed ID is kept for
		    	// the discover calls.
		    	providerId = Long.valueOf((String)props.get("OAuthVal"));
		    	return AzureResourcesUtil.performOAuthAuthentication(props);
		    }
		    else
		    {  	
		    	// Reached when the mode is not OAuth and the app credentials are still incomplete.
		    	// In org-account mode this happens when the script was skipped but props lacked a
		    	// value.
		    	AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::CheckAuthentication()::::Authentication failed for SUBSCRIPTIONID::" + subscriptionID + "::Selected mode::" + discoveryMode);		    	
		    	if(isPowershellMode)
				{
		    		errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.orgacc.authfailed");
		    	 	authresult.setProperty("authentication",authenticated);
		    		authresult.setProperty("error",errorMsg);
		    	 	return authresult;
				}
				else
				{
					errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.manual.authfailed");
					authresult.setProperty("authentication",authenticated);
					authresult.setProperty("error",errorMsg);
					return authresult;
				}
		    }
    	}
    	catch (Exception e)
        {
    		// Any exception, including a malformed JSON response, reports the generic failure text
    		// formatted with the subscription ID.
    		e.printStackTrace();
    		AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::CheckAuthentication()::::Authentication failed for SUBSCRIPTIONID::" + subscriptionID + ":: due to an exception::" + e.getMessage());
    		authenticated = "failed";
        	errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.authfailed",new String[] {subscriptionID});
    		authresult.setProperty("authentication",authenticated);
    		authresult.setProperty("error",errorMsg);
    		return authresult;
        }
	}

	/**
	 * Produces the framework's output text: the five resource tables in a fixed order, then
	 * script_availability and script_message lines, then custom_dc_error lines when any error text
	 * exists. Availability is "0" after a passed check and "1" when authentication failed with an
	 * error. Authentication runs again on every call, so a token or PowerShell step is repeated on
	 * each collection.
	 */
	@Override
	public String callMain(Properties props)
	{
		StringBuilder output = new StringBuilder();
		String availability = "0";
		String errorMessage = "";
		try
		{
			// Authentication also fills the fields that the discover methods depend on, so it must
			// run before them.
			Properties authProperties = CheckAuthentication(props);
			if("passed".equalsIgnoreCase(authProperties.getProperty("authentication")))
			{
				AMLog.info("Azure::MicrosoftAzure::ResID::" + resourceId + "::callMain()::::Authentication passed for SUBSCRIPTIONID::" + subscriptionID);
				// Messages from an earlier run on this instance are dropped so the report covers
				// only this run.
				errorMessages = new ArrayList<String>();
				resourceId = AzureResourcesUtil.parseResourceID(props); 
				// The discover methods format URLs from this field, so it has to be set before the
				// first of them runs.
				subscriptionID = props.getProperty("SubscriptionID");
				// Proxy settings for the host are checked again before discovery, since OAuth mode
				// never runs the token branch that first fills the map.
				proxyChecks.put(azureManagementAPIHost, ProxyUtil.proxyCheck(azureManagementAPIHost));
				timeout = props.getProperty("Timeout");
				// The append order fixes the order of the tables: VMs, storage, SQL databases,
				// service buses, then Kubernetes. Each method returns an empty string when its
				// type is not selected.
				output.append(discoverVirtualMachines(props));
				output.append(discoverStorageAccounts(props));
				output.append(discoverSQLDatabases(props));
				output.append(discoverServiceBuses(props));
				output.append(discoverKubernetesService(props));
				// Inventory is updated after every discover call has run. The long resource ID is
				// narrowed to int for AzureInventory.
				updateAzureInventoryData(props, (int) resourceId);
				// For example, two failed types give "msgA<br>msgB". A fully successful run gives
				// an empty string, so no custom_dc_error lines are added below.
				errorMessage = String.join("<br>", errorMessages);
			}
			else if(!StringUtils.isBlank(authProperties.getProperty("error")))
			{
				availability = "1";
				errorMessage = authProperties.getProperty("error");
				AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::callMain()::::Authentication failed::Error::" + errorMessage);
			}
			output.append("script_availability").append("=").append(availability).append("\n");
			// With availability "0", the message is the localized success text even when some
			// resource types failed. Those failures appear only in the custom_dc_error lines.
			output.append("script_message").append("=").append(availability.equals("0")?FormatUtil.getString("am.webclient.azure.discovery.dcsuccess"):errorMessage).append("\n");
			
			// Partial failures in a passed run still add the error lines, while availability stays
			// "0".
			if(!errorMessage.isEmpty()) 
			{
				output.append("custom_dc_error_message").append("=").append(errorMessage).append("\n");
				output.append("custom_dc_error_code").append("=").append("error").append("\n");
			}
		}
		catch(Exception e)
		{
			// An exception here returns whatever output had been built so far, without the
			// availability lines.
			AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::callMain()::SUBSCRIPTIONID::" + subscriptionID + "::Exception occurred::" + e.getMessage());
			e.printStackTrace();
		}
		return output.toString();
	}

	/**
	 * Lists VMs, emits one child row each, then retires monitors whose VM is gone. A fresh
	 * apiProps is built per call; getResponse sets error and errorResponse in it for the request
	 * it makes, and the checks below read those keys.
	 */
	private String discoverVirtualMachines(Properties props)
	{
		StringBuilder output = new StringBuilder();
		Properties apiProps = new Properties();
		// Each discover method builds its own apiProps. Error keys set by one resource type's
		// requests therefore do not reach the next type's checks.
		apiProps.put("toCheckResponseIfError", true);
		if(!isOAuthMode)
		{
			// OAuth mode leaves the headers out of apiProps and relies on providerId in the
			// request instead.
			apiProps.put("RequestHeaders", accessToken.get("RequestHeaders"));
		}
		try
		{
			// This is a substring test on the AzureServices list. If the property is absent,
			// contains throws and the catch records the VM discovery error.
			if(props.getProperty("AzureServices").contains(AzureResourcesConstants.AZURE_CHILDTYPE_VIRTUALMACHINE))
			{
				String response = CloudUtility.getResponse(azureManagementAPIHost, "G", MessageFormat.format(AzureResourcesConstants.URL_GETAZUREVIRTUALMACHINELIST, subscriptionID), isOAuthMode, providerId, proxyChecks, null, false, apiProps);
				if(!StringUtils.isBlank(response))
				{
					output.append(parseDiscoverVirtualMachine(response, apiProps));
					if (isInfoLogEnabled) {
					    AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::discoverVirtualMachines()::::Obtained response for the Azure Virtual Machine.\nResponse::" + response);
					}
				}
				else if(!StringUtils.isBlank(apiProps.getProperty("error")) || !StringUtils.isBlank(apiProps.getProperty("errorResponse")))
				{
					String errorMsg = AzureResourcesUtil.setAPIErrorMessage(apiProps, resourceId, "", "", subscriptionID, "", monitorType);
					errorMessages.add(FormatUtil.getString("am.azure.virtual.machine.discovery.failed", new String[]{errorMsg}));
					AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::discoverVirtualMachines()::::Error occured while getting the Azure Virtual Machine. Error::" + errorMsg);
				}
				// The deletion check runs even when the list request failed. The current-ID list
				// then lacks this run's VMs, so a stored monitor is removed only if its own lookup
				// reports ResourceNotFound.
				checkAndRemoveDeletedMonitors(AzureResourcesConstants.AZUREVIRTUALMACHINE, apiProps, currentVirtualMachines);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::discoverVirtualMachines()::::Azure Virtual Machine Discovery Failed for SUBSCRIPTIONID::" + subscriptionID + "::Exception::" + e.getMessage());
			errorMessages.add(FormatUtil.getString("am.webclient.azure.discovery.vmdiscovery"));
		}
		return output.toString();
	}

	/**
	 * Follows the same steps as discoverVirtualMachines for storage accounts. Only standard
	 * accounts are recorded as current, so premium accounts are not protected by the current-ID
	 * list in the deletion check.
	 */
	private String discoverStorageAccounts(Properties props)
	{
		StringBuilder output = new StringBuilder();
		Properties apiProps = new Properties();
		apiProps.put("toCheckResponseIfError", true);
		if(!isOAuthMode)
		{
			apiProps.put("RequestHeaders", accessToken.get("RequestHeaders"));
		}
		try
		{
			// A missing AzureServices property throws here, and the catch records the storage
			// discovery error.
			if(props.getProperty("AzureServices").contains(AzureResourcesConstants.AZURE_CHILDTYPE_STORAGEACCOUNTS))
			{
				String response = CloudUtility.getResponse(azureManagementAPIHost, "G", MessageFormat.format(AzureResourcesConstants.URL_GETAZURESTORAGEACCLIST, subscriptionID), isOAuthMode, providerId, proxyChecks, null, false, apiProps);
				if(!StringUtils.isBlank(response))
				{
					output.append(parseDiscoverStorageAccount(response, apiProps));
					if (isInfoLogEnabled) {
					    AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::discoverStorageAccounts()::::Obtained response for the Azure Storage Account.\nResponse::" + response);
					}
				}
				else if(!StringUtils.isBlank(apiProps.getProperty("error")) || !StringUtils.isBlank(apiProps.getProperty("errorResponse")))
				{
					String errorMsg = AzureResourcesUtil.setAPIErrorMessage(apiProps, resourceId, "", "", subscriptionID, "", monitorType);
					errorMessages.add(FormatUtil.getString("am.azure.storage.account.discovery.failed", new String[]{errorMsg}));
					AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::discoverStorageAccounts()::::Error occured while getting the Azure Storage Account. Error::" + errorMsg);
				}
				// Like the VM step, this runs after either outcome of the list request.
				checkAndRemoveDeletedMonitors(AzureResourcesConstants.AZURESTORAGEACCOUNT, apiProps, currentStorageAccounts);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::discoverStorageAccounts()::::Azure Storage Accounts Discovery Failed for SUBSCRIPTIONID::" + subscriptionID + "::Exception::" + e.getMessage());
			errorMessages.add(FormatUtil.getString("am.webclient.azure.discovery.storagediscovery"));
		}
		return output.toString();
	}

	/**
	 * Lists SQL servers here. Databases are fetched per server inside parseDiscoverSQLDatabase, so
	 * this one step can issue many requests, all sharing this apiProps.
	 */
	private String discoverSQLDatabases(Properties props)
	{
		StringBuilder output = new StringBuilder();
		Properties apiProps = new Properties();
		apiProps.put("toCheckResponseIfError", true);
		if(!isOAuthMode)
		{
			apiProps.put("RequestHeaders", accessToken.get("RequestHeaders"));
		}
		try
		{
			if(props.getProperty("AzureServices").contains(AzureResourcesConstants.AZURE_CHILDTYPE_SQLDATABASES))
			{
				// This request lists servers, not databases. Database rows come from the
				// per-server request in getSQLDatabases.
				String response = CloudUtility.getResponse(azureManagementAPIHost,"G", MessageFormat.format(AzureResourcesConstants.URL_GETAZURESQLSERVERLIST, subscriptionID), isOAuthMode, providerId, proxyChecks, null, false, apiProps);
				if(!StringUtils.isBlank(response))
				{
					output.append(parseDiscoverSQLDatabase(response, apiProps));
					if (isInfoLogEnabled) {
					    AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::discoverSQLDatabases()::::Obtained response for the Azure SQL Server.\nResponse::" + response);
					}
				}
				else if(!StringUtils.isBlank(apiProps.getProperty("error")) || !StringUtils.isBlank(apiProps.getProperty("errorResponse")))
				{
					String errorMsg = AzureResourcesUtil.setAPIErrorMessage(apiProps, resourceId, "", "", subscriptionID, "", monitorType);
					errorMessages.add(FormatUtil.getString("am.webclient.azure.sqldatabase.discovery.failed", new String[]{errorMsg}));
					AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::discoverSQLDatabases()::::Error occured while getting the Azure SQL Server. Error::" + errorMsg);
				}
				// Current database IDs are filled during the per-server requests, so they are
				// complete only for servers whose database list was read.
				checkAndRemoveDeletedMonitors(AzureResourcesConstants.AZURESQLDATABASE, apiProps, currentSQLDatabases);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			errorMessages.add(FormatUtil.getString("am.webclient.azure.discovery.sqldbdiscovery"));
			AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::discoverSQLDatabases()::::Azure SQL Databases Discovery Failed for SUBSCRIPTIONID::" + subscriptionID + "::Exception::" + e.getMessage());
		}
		return output.toString();
	}

	/**
	 * Follows the same steps as discoverVirtualMachines for service bus namespaces, with no
	 * per-item follow-up request.
	 */
	private String discoverServiceBuses(Properties props)
	{
		StringBuilder output = new StringBuilder();
		Properties apiProps = new Properties();
		apiProps.put("toCheckResponseIfError", true);
		if(!isOAuthMode)
		{
			apiProps.put("RequestHeaders", accessToken.get("RequestHeaders"));
		}
		try
		{
			if(props.getProperty("AzureServices").contains(AzureResourcesConstants.AZURE_CHILDTYPE_SERVICEBUSES))
			{
				String response = CloudUtility.getResponse(azureManagementAPIHost,"G", MessageFormat.format(AzureResourcesConstants.URL_GETAZURESERVICEBUSNAMESPACES, subscriptionID), isOAuthMode, providerId, proxyChecks, null, false, apiProps);
				if(!StringUtils.isBlank(response))
				{
					output.append(parseDiscoverServiceBus(response, apiProps));
					if (isInfoLogEnabled) {
					    AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::discoverServiceBuses()::::Obtained response for the Azure ServiceBus Namesapce.\nResponse::" + response);
					}
				}
				else if(!StringUtils.isBlank(apiProps.getProperty("error")) || !StringUtils.isBlank(apiProps.getProperty("errorResponse")))
				{
					String errorMsg = AzureResourcesUtil.setAPIErrorMessage(apiProps, resourceId, "", "", subscriptionID, "", monitorType);
					errorMessages.add(FormatUtil.getString("am.webclient.azure.servicebus.discovery.failed", new String[] {errorMsg}));
					AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::discoverServiceBuses()::::Error occured while getting the Azure ServiceBus Namesapce. Error::" + errorMsg);
				}
				// Stored namespaces are compared against the IDs that parseDiscoverServiceBus
				// recorded.
				checkAndRemoveDeletedMonitors(AzureResourcesConstants.AZUREARMSERVICEBUS, apiProps, currentServiceBuses);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			errorMessages.add(FormatUtil.getString("am.webclient.azure.discovery.sbdiscovery"));
			AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::discoverServiceBuses()::Azure Service Bus Discovery Failed for SUBSCRIPTIONID::" + subscriptionID + "::Exception::" + e.getMessage());
		}
		return output.toString();
	}

	/**
	 * Follows the same steps as discoverVirtualMachines for Kubernetes clusters, with no per-item
	 * follow-up request.
	 */
	private String discoverKubernetesService(Properties props)
	{
		StringBuilder output = new StringBuilder();
		
		Properties apiProps = new Properties();
		apiProps.put("toCheckResponseIfError", true);
		if(!isOAuthMode)
		{
			apiProps.put("RequestHeaders", accessToken.get("RequestHeaders"));
		}
		try
		{
			if(props.getProperty("AzureServices").contains(AzureResourcesConstants.AZURE_CHILDTYPE_KUBERNETES)) {
				String response = CloudUtility.getResponse(azureManagementAPIHost,"G", MessageFormat.format(AzureResourcesConstants.URL_GETAZUREKUBERNETESCLUSTERLIST, subscriptionID), isOAuthMode, providerId, proxyChecks, null, false, apiProps);
				if(!StringUtils.isBlank(response)) 
				{
					output.append(parseDiscoverKubernetes(response, apiProps));
					if (isInfoLogEnabled) {
					    AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::discoverKubernetesService()::::Obtained response for the Azure Kubernetes Service.\nResponse::" + response);
					}
				}
				else if(!StringUtils.isBlank(apiProps.getProperty("error")) || !StringUtils.isBlank(apiProps.getProperty("errorResponse")))
				{
					String errorMsg = AzureResourcesUtil.setAPIErrorMessage(apiProps, resourceId, "", "", subscriptionID, "", monitorType);
					errorMessages.add(FormatUtil.getString("am.webclient.azure.kubernetes.discovery.failed", new String[] {errorMsg}));
					AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::discoverKubernetesService()::::Error occured while getting the Azure Kubernetes Service. Error::" + errorMsg);
				}
				// Stored clusters are compared against the IDs that parseDiscoverKubernetes
				// recorded.
				checkAndRemoveDeletedMonitors(AzureResourcesConstants.AZUREKUBERNETES, apiProps, currentKubernetes);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			errorMessages.add(FormatUtil.getString("am.webclient.azure.discovery.aksdiscovery"));
			AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::discoverKubernetesService()::Azure Kubernetes Service Discovery Failed for SUBSCRIPTIONID::" + subscriptionID + "::Exception::" + e.getMessage());
		}
		return output.toString();
	}

	/**
	 * Failures are logged and swallowed, so an inventory error never changes the output that
	 * callMain returns.
	 */
	private void updateAzureInventoryData(Properties props, int resourceId)
	{
		try
		{
			AzureInventory azureInventory = new AzureInventory(props, resourceId, subscriptionID);
			azureInventory.updateAzureMETrackDetails();
		}
		catch(Exception e)
		{
			AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::updateAzureInventoryData()::SUBSCRIPTIONID::" + subscriptionID + "::Exception occurred");
			e.printStackTrace();
		}
	}

	/**
	 * Writes the VM table: a start marker and column line, one row per VM that has a name, an ID
	 * and a resource group, then an end marker and two counts. Each row has 13 fields, each
	 * followed by a tab and a pipe, except the last field, which ends with a newline. The counts
	 * are the VMs emitted (provisioned) and those whose power state is starting or running.
	 */
	private String parseDiscoverVirtualMachine(String response, Properties apiProps)
	{
		StringBuilder output = new StringBuilder();
		JSONObject jsonObject = null;
		int vmsProvisioned = 0;
		int vmsRunning = 0;

		output.append(AzureResourcesConstants.VIRTUALMACHINE_TABLE_STARTS).append(AzureResourcesConstants.VIRTUALMACHINE_TABLE_COLUMNS);
		try
		{
			jsonObject = new JSONObject(response);
			if(jsonObject != null)
			{
				// The VM array is taken from the parsed response with the request state passed
				// along, and a null or empty result leaves only the markers and zero counts.
				JSONArray vmList = AzureResourcesUtil.getJSONArrayOfResourcesFromRequest(jsonObject, apiProps, azureManagementAPIHost, isOAuthMode, providerId, proxyChecks, resourceId);
				if(vmList != null && vmList.length() > 0)
				{
					for(int i=0;i<vmList.length();i++)
					{
						try
						{
							JSONObject virtualMachine = (JSONObject) vmList.get(i);
							if(virtualMachine != null)
							{
								String name = virtualMachine.optString("name");
								String id = virtualMachine.optString("id");
								// AzureResourcesUtil.getResourceName takes the ID with the two
								// marker strings, and a blank result keeps the VM out of the
								// table.
								String resourceGroupName = AzureResourcesUtil.getResourceName(id,"/resourceGroups/", "/providers/");
								// The dash stays only when properties or osProfile is absent. With
								// an osProfile that lacks adminUsername, optString gives an empty
								// string instead.
								String vmUsername = "-";
								String vmStatus = null;
								// A properties value that is not a JSON object makes this cast
								// throw. The per-item catch then skips only this VM.
								JSONObject vmProperties = (JSONObject) virtualMachine.opt("properties");
								if(vmProperties != null)
								{
									JSONObject osProfile = (JSONObject) vmProperties.opt("osProfile");
									if(osProfile != null)
									{
										vmUsername = osProfile.optString("adminUsername");
									}
								}
								if(!StringUtils.isBlank(name) && !StringUtils.isBlank(id) && !StringUtils.isBlank(resourceGroupName))
								{
									// The instance view costs one extra request per valid VM. Its
									// failure leaves the status null, so the VM still counts as
									// provisioned but not running.
									vmStatus = getVMInstanceView(apiProps, resourceGroupName, name, id);
									vmsProvisioned++;
									// For example, "PowerState/running" and "PowerState/starting"
									// add to both counts, while "PowerState/deallocated" adds to
									// the provisioned count only. The comparison ignores letter
									// case.
									if(!StringUtils.isBlank(vmStatus) && ("PowerState/starting".equalsIgnoreCase(vmStatus) || "PowerState/running".equalsIgnoreCase(vmStatus)))
									{
										vmsRunning++;
									}
									// The ID recorded here is the exact string from the API.
									// getDeletedMonitors compares it with the ID it rebuilds from
									// stored arguments.
									currentVirtualMachines.add(id);
									output.append(name).append("\t|").append(name).append("\t|").append(subscriptionID)
									.append("\t|").append(name).append("\t|").append(id)
									.append("\t|").append(resourceGroupName).append("\t|").append(timeout)
									.append("\t|").append("False").append("\t|").append(vmUsername).append("\t|")
									.append(" - ").append("\t|").append("true").append("\t|").append("false").append("\t|").append("False")
									.append("\n");
								}
								else
								{
									AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::parseDiscoverVirtualMachine()::::Invalid discover arguments::Name::" + name + "::ID::" + id + "::resourceGroupName::" + resourceGroupName);
								}
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
							AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::parseDiscoverVirtualMachine()::::Exception occurred while parsing VM API response. Exception::" + e.getMessage());
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::parseDiscoverVirtualMachine()::::Exception occurred while getting Virtual Machine Details. Exception::" + e.getMessage());
		}
		// These lines come after the try, so the end marker and both counts are written even when
		// the response cannot be parsed. The counts then hold whatever was reached.
		output.append(AzureResourcesConstants.VIRTUALMACHINE_TABLE_ENDS).append("\n");
		output.append(AzureResourcesConstants.VM_PROVISIONED_COUNT).append(vmsProvisioned).append("\n");
		output.append(AzureResourcesConstants.VM_RUNNING_COUNT).append(vmsRunning).append("\n");

		return output.toString();
	}

	/**
	 * Splits storage accounts by SKU. A SKU name containing "Premium", such as "Premium_LRS", goes
	 * to a separate detail table and gets no monitor row. Any other SKU, such as "Standard_GRS",
	 * or a missing SKU becomes a 7-field row and is recorded as current. The standard table and
	 * both counts are written first, and the premium table is appended after them only when at
	 * least one premium account was found.
	 */
	private String parseDiscoverStorageAccount(String response, Properties apiProps)
	{
		StringBuilder output = new StringBuilder();
		StringBuilder premiumStorageDetails = new StringBuilder();
		JSONObject storageAccountesponse = null;
		int premiumstorage = 0;
		int standardstorage = 0;

		output.append(AzureResourcesConstants.STORAGEACCOUNT_TABLE_STARTS).append(AzureResourcesConstants.STORAGEACCOUNT_TABLE_COLUMNS);
		try
		{
			storageAccountesponse = new JSONObject(response);
			if(storageAccountesponse != null)
			{
				JSONArray storageAccountList = AzureResourcesUtil.getJSONArrayOfResourcesFromRequest(storageAccountesponse, apiProps, azureManagementAPIHost, isOAuthMode, providerId, proxyChecks, resourceId);
				if(storageAccountList != null && storageAccountList.length() > 0)
				{
					for(int i=0;i<storageAccountList.length();i++)
					{
						try
						{
							JSONObject storageAccount = (JSONObject) storageAccountList.get(i);
							if(storageAccount != null)
							{
								String accountName = storageAccount.optString("name");
								String accountId = storageAccount.optString("id");
								String region = storageAccount.optString("location");
								// A sku or properties value that is not a JSON object makes these
								// casts throw, and the per-item catch skips the account.
								JSONObject sku = (JSONObject) storageAccount.opt("sku");
								JSONObject accountProperty = (JSONObject) storageAccount.opt("properties");
								String accountType = null;
								String provisioningState = null;
								String primaryStatus = null;
								if(sku != null)
								{ 
									accountType = sku.optString("name");
								}
								if(accountProperty != null)
								{
									provisioningState = accountProperty.optString("provisioningState");
									primaryStatus = accountProperty.optString("statusOfPrimary");
								}
								String resourceGroupName = null;
								if(!StringUtils.isBlank(accountId) && !StringUtils.isBlank(accountName))
								{
									resourceGroupName = AzureResourcesUtil.getResourceName(accountId,"/resourceGroups/","/providers/");
									if(!StringUtils.isBlank(resourceGroupName))
									{
										// A null accountType, from a missing sku, falls through to
										// the standard branch.
										if(!StringUtils.isBlank(accountType) && accountType.contains("Premium"))
										{
											premiumstorage++;
											// Premium detail rows use bare pipes without tabs and
											// five fields. A missing properties object leaves the
											// state values null, which StringBuilder writes as the
											// text "null".
											premiumStorageDetails.append(accountName).append("|").append(provisioningState).append("|").append(resourceGroupName).append("|").append(region).append("|").append(primaryStatus).append("\n");
										}
										else
										{
											standardstorage++;
											currentStorageAccounts.add(accountId);
											// Only standard accounts are added to the current-ID
											// list and given a monitor row.
											output.append(accountName).append("\t|").append(accountName).append("\t|").append(subscriptionID).append("\t|").append(accountName).append("\t|").append(accountId).append("\t|").append(resourceGroupName).append("\t|").append("true").append("\n");
										}
									}
									else
									{
										AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::parseDiscoverStorageAccount()::::Invalid resource group name::AccountId::" + accountId + "::Name::" + accountName + "::ResourceGroupName::" + resourceGroupName + "::ProvisioningState::" + provisioningState + "::Region::" + region + "::PrimaryStatus::" + primaryStatus);
									}
								}
								else
								{
									AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::parseDiscoverStorageAccount()::::Invalid discover arguments::AccountId::" + accountId + "::Name::" + accountName + "::ResourceGroupName::" + resourceGroupName +"::ProvisioningState::" + provisioningState + "::Region::" + region + "::PrimaryStatus::" + primaryStatus);	
								}
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
							AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::parseDiscoverStorageAccount()::::Exception occurred while while parsing Storage API response. Exception::" + e.getMessage());
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::parseDiscoverStorageAccount()::::Exception occurred while getting Storage Account Details. Exception::" + e.getMessage());
		}

		output.append(AzureResourcesConstants.STORAGEACCOUNT_TABLE_ENDS).append("\n");
		output.append(AzureResourcesConstants.PREMIUMACCOUNT_COUNT).append(premiumstorage).append("\n");
		output.append(AzureResourcesConstants.STANDARADACCOUNT_COUNT).append(standardstorage).append("\n");
		// With no premium accounts, neither the premium markers nor the premium columns appear in
		// the output.
		if(premiumstorage > 0)
		{
			output.append(AzureResourcesConstants.PREMIUM_STORAGEACCOUNT_TABLE_STARTS).append(AzureResourcesConstants.PREMIUM_STORAGEACCOUNT_TABLE_COLUMNS).append(premiumStorageDetails).append(AzureResourcesConstants.PREMIUM_STORAGEACCOUNT_TABLE_ENDS);
		}
		return output.toString();
	}

	/**
	 * For each server with an ID, a name and a resource group, getSQLDatabases appends that
	 * server's database rows into this one table. The count line inserts "=" after its constant,
	 * while the other count lines in this class append the number directly.
	 */
	private String parseDiscoverSQLDatabase(String response, Properties apiProps)
	{
		StringBuilder output = new StringBuilder();
		JSONObject sqlServerResponse = null;
		output.append(AzureResourcesConstants.SQLDATABASE_TABLE_STARTS).append(AzureResourcesConstants.SQLDATABASE_TABLE_COLUMNS);
		try
		{
			sqlServerResponse = new JSONObject(response);
			if(sqlServerResponse != null)
			{
				JSONArray sqlServerList = AzureResourcesUtil.getJSONArrayOfResourcesFromRequest(sqlServerResponse, apiProps, azureManagementAPIHost, isOAuthMode, providerId, proxyChecks, resourceId);
				if(sqlServerList != null && sqlServerList.length() > 0)
				{
					for(int i=0;i<sqlServerList.length();i++)
					{
						try
						{
							JSONObject sqlServer = (JSONObject) sqlServerList.get(i);
							if(sqlServer != null)
							{
								String sqlServerName = sqlServer.optString("name");
								String sqlServerID = sqlServer.optString("id");
								String resourceGroupName = null;
								// The resource group is derived only when an ID exists, so a
								// server without an ID reaches the else branch with a null group.
								if(!StringUtil.isBlank(sqlServerID))
								{
									resourceGroupName = AzureResourcesUtil.getResourceName(sqlServerID,"/resourceGroups/","/providers/");
								}
								if(!StringUtils.isBlank(sqlServerID) && !StringUtils.isBlank(sqlServerName) && !StringUtils.isBlank(resourceGroupName))
								{
									// This makes one request per server with the shared apiProps.
									// An exception from that request is caught by the per-item
									// catch below, so the remaining servers are still processed.
									output.append(getSQLDatabases(sqlServerID, sqlServerName, resourceGroupName, apiProps));
								}
								else
								{
									AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::parseDiscoverSQLDatabase()::::Unable to fetch SQL Databases for SQL Server::ID::" + sqlServerID + "::SQLServerName::" + sqlServerName + "::RG::" + resourceGroupName);
								}
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
							AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::parseDiscoverSQLDatabase()::::Exception occurred while iterating SQL servers. Exception::" + e.getMessage());
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::parseDiscoverSQLDatabase()::::Exception occurred while retrieving AzureSQLServer. Exception::" + e.getMessage());
		}
		output.append(AzureResourcesConstants.SQLDATABASE_TABLE_ENDS);
		// The count is the sqlDatabases field, which getSQLDatabases raises for every database row
		// it emits.
		output.append(AzureResourcesConstants.SQLDATABASES_COUNT).append("=").append(sqlDatabases).append("\n");
		return output.toString();
	}

	/**
	 * Writes service bus namespaces as 4-field rows joined by bare pipes without tabs: the name
	 * three times and then the resource group. Namespaces with a blank ID are skipped without a
	 * log line. Those with a blank name or group are logged and skipped.
	 */
	private String parseDiscoverServiceBus(String response, Properties apiProps)
	{
		StringBuilder output = new StringBuilder();
		JSONObject jsonObject = null;
		int serviceBusesCount = 0;

		output.append(AzureResourcesConstants.SERVICEBUS_TABLE_STARTS).append(AzureResourcesConstants.SERVICEBUS_TABLE_COLUMNS);
		try
		{
			jsonObject = new JSONObject(response);
			if(jsonObject != null)
			{
				JSONArray serviceBusList = AzureResourcesUtil.getJSONArrayOfResourcesFromRequest(jsonObject, apiProps, azureManagementAPIHost, isOAuthMode, providerId, proxyChecks, resourceId);
				if(serviceBusList != null && serviceBusList.length() > 0)
				{
					for(int i=0;i<serviceBusList.length();i++)
					{
						try
						{
							JSONObject namespace = (JSONObject) serviceBusList.get(i);
							if(namespace != null)
							{
								String name = namespace.optString("name");
								String id = namespace.optString("id");
								String resourceGroupName = null;
								if(!StringUtils.isBlank(id))
								{
									resourceGroupName = AzureResourcesUtil.getResourceName(id,"/resourceGroups/","/providers/");
									if(!StringUtils.isBlank(name) && !StringUtils.isBlank(resourceGroupName))
									{
										serviceBusesCount++;
										// The ID is recorded only after a row has been written, so
										// the current-ID list matches the emitted rows.
										output.append(name).append("|").append(name).append("|").append(name).append("|").append(resourceGroupName).append("\n");
										currentServiceBuses.add(id);
									}
									else
									{
										AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::parseDiscoverServiceBus()::::Invalid discover arguments::Name::" + name + "::ResourceGroupName::" + resourceGroupName);
									}
								}
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
							AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::parseDiscoverServiceBus()::::Exception occurred while parsing Service bus API response. Exception::" + e.getMessage());
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::parseDiscoverServiceBus()::::Exception occurred while retrieving AzureServiceBus. Exception::" + e.getMessage());
		}
		output.append(AzureResourcesConstants.SERVICEBUS_TABLE_ENDS);
		output.append(AzureResourcesConstants.SERVICEBUS_COUNT).append(serviceBusesCount).append("\n");

		return output.toString();
	}

	/**
	 * Writes clusters as 7-field tab-pipe rows: the name three times, the ID, the resource group,
	 * the fixed value 30 and "true". Only clusters with an ID, a name and a resource group are
	 * counted and recorded.
	 */
	private String parseDiscoverKubernetes(String response, Properties apiProps)
	{
		StringBuilder output = new StringBuilder();
		JSONObject jsonObject = null;
		int clusterCount = 0;

		output.append(AzureResourcesConstants.KUBERNETES_TABLE_STARTS).append(AzureResourcesConstants.KUBERNETES_TABLE_COLUMNS);
		try 
		{
			jsonObject = new JSONObject(response);
			if(jsonObject != null)
			{
				JSONArray clusterList = AzureResourcesUtil.getJSONArrayOfResourcesFromRequest(jsonObject, apiProps, azureManagementAPIHost, isOAuthMode, providerId, proxyChecks, resourceId);
				if(clusterList != null && clusterList.length() > 0)
				{
					for(int i=0;i<clusterList.length();i++)
					{
						try 
						{
							JSONObject cluster = (JSONObject) clusterList.get(i);
							if(cluster != null)
							{
								String name = cluster.optString("name");
								String id = cluster.optString("id");
								String resourceGroupName = null;
								if(!StringUtils.isBlank(id))
								{
									// AKS resource IDs use the lower-case "resourcegroups" segment
									resourceGroupName = AzureResourcesUtil.getResourceName(id,"/resourcegroups/","/providers/");
									// Every cluster with an ID is logged at debug level, whatever
									// the log-level flag says.
									AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::parseDiscoverKubernetes()::::Name::" + name + "::ID::"+id+"::ResourceGroupName::"+resourceGroupName);
									if(!StringUtils.isBlank(name) && !StringUtils.isBlank(resourceGroupName))
									{
										clusterCount++;
										// The sixth field is the constant 30 rather than the
										// timeout field that the VM and SQL rows use.
										output.append(name).append("\t|").append(name).append("\t|").append(name).append("\t|").append(id).append("\t|").append(resourceGroupName).append("\t|").append(30).append("\t|").append("true").append("\n");
										currentKubernetes.add(id);
									}
									else
									{
										AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::parseDiscoverKubernetes()::::Invalid discover arguments::Name::" + name + "::ResourceGroupName::" + resourceGroupName);
									}
								}
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
							AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::parseDiscoverKubernetes()::::Exception occurred while parsing Kubernetes API response. Exception::" + e.getMessage());
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::parseDiscoverKubernetes()::::Exception occurred while retrieving Kubernetes. Exception::" + e.getMessage());
		}
		output.append(AzureResourcesConstants.KUBERNETES_TABLE_ENDS);
		output.append(AzureResourcesConstants.KUBERNETES_CLUSTER_COUNT).append(clusterCount).append("\n");
		return output.toString();
	}
	
	/**
	 * Returns the code of the last status in the instance view that starts with "PowerState", or
	 * null when none does or the request fails. For example, statuses
	 * ["ProvisioningState/succeeded", "PowerState/running"] return "PowerState/running". Request
	 * errors are only logged, not added to errorMessages, so a failing instance view does not show
	 * up in the report.
	 */
	private String getVMInstanceView(Properties apiProps,String resourceGroupName, String vmName, String vmID)
	{
		String vmStatus = null;
		try
		{
			// Only the resource group and VM name are encoded. The subscription ID goes into the
			// path as stored.
			String encodedURI = MessageFormat.format(AzureResourcesConstants.URL_GETAZUREVIRTUALMACHINEINSTANCEVIEW, subscriptionID, EnterpriseUtil.encodeString(resourceGroupName), EnterpriseUtil.encodeString(vmName));
			String instanceViewResponse = CloudUtility.getResponse(azureManagementAPIHost,"G", encodedURI, isOAuthMode, providerId, proxyChecks, null, false, apiProps);
			if(!StringUtils.isBlank(instanceViewResponse))
			{
				if (isInfoLogEnabled) {
				    AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::getVMInstanceView()::::Obtained response for the Azure Virtual Machine Instance View.\nResponse::" + instanceViewResponse);
				}
				JSONObject vmDetails = new JSONObject(instanceViewResponse);
				if(vmDetails != null)
				{
					JSONArray vmDetailsList = vmDetails.optJSONArray("statuses");
					if(vmDetailsList != null)
					{
						for(int j=0; j<vmDetailsList.length(); j++)
						{
							try
							{
								JSONObject statuses = (JSONObject) vmDetailsList.get(j);
								String status = null;
								if(statuses != null)
								{
									status = statuses.optString("code");
								}
								// The loop does not stop at the first match, so a later PowerState
								// code replaces an earlier one.
								if(!StringUtils.isBlank(status) && status.startsWith("PowerState"))
								{
									vmStatus = status;
								}
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			}
			else if(!StringUtils.isBlank(apiProps.getProperty("error")) || !StringUtils.isBlank(apiProps.getProperty("errorResponse")))
			{
				String errorMsg = AzureResourcesUtil.setAPIErrorMessage(apiProps, resourceId, vmName, resourceGroupName, subscriptionID, vmID, monitorType);
				AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::getVMInstanceView()::::Error occurred while getting response from the Azure Virtual Machine. Error::" + errorMsg);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::getVMInstanceView()::::Exception occurred while getting Instance view of the Virtual Machine Details. Exception::" + e.getMessage());
		}
		return vmStatus;
	}

	/**
	 * Lists the databases of one server and appends an 11-field row per database: the name, the
	 * name again, the subscription, the name, two dashes, the server name, the server ID, the
	 * resource group, the timeout and "true". Each row also raises sqlDatabases and records the
	 * database ID. The request is made outside any try, so its exceptions propagate to the
	 * caller's per-server catch.
	 */
	private String getSQLDatabases(String sqlServerId, String sqlServerName, String resourceGroupName, Properties apiProps)
	{
		StringBuilder output = new StringBuilder();
		String encodedURI = MessageFormat.format(AzureResourcesConstants.URL_GETAZURESQLDATABASELIST, subscriptionID, EnterpriseUtil.encodeString(resourceGroupName), EnterpriseUtil.encodeString(sqlServerName));
		String response = CloudUtility.getResponse(azureManagementAPIHost,"G", encodedURI, isOAuthMode, providerId, proxyChecks, null, false, apiProps);
		if(!StringUtils.isBlank(response))
		{
			try
			{
				JSONObject sqlDbResponse = new JSONObject(response);
				if(sqlDbResponse != null)
				{
					// The database array is read directly from "value", not through
					// getJSONArrayOfResourcesFromRequest as the top-level lists are.
					JSONArray sqlDbList = sqlDbResponse.optJSONArray("value");
					if(sqlDbList != null)
					{
						for(int j=0;j<sqlDbList.length();j++)
						{
							try
							{
								JSONObject sqlDb = (JSONObject) sqlDbList.get(j);
								if(sqlDb != null)
								{
									String name = sqlDb.optString("name");
									String id = sqlDb.optString("id");
									// The system database named "master" is excluded in any letter
									// case, so a server holding only master adds no rows.
									if(!StringUtils.isBlank(name) && !StringUtils.isBlank(id) && !"master".equalsIgnoreCase(name))
									{
										sqlDatabases++;
										currentSQLDatabases.add(id);
										output.append(name).append("\t|").append(name).append("\t|").append(subscriptionID).append("\t|").append(name).append("\t|").append("-").append("\t|").append("-").append("\t|").append(sqlServerName).append("\t|").append(sqlServerId).append("\t|").append(resourceGroupName).append("\t|").append(timeout).append("\t|").append("true").append("\n");
									}
									else
									{
										AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::getSQLDatabases()::::Invalid discover arguments::DB name::" + name + "::DB_ID::" + id);
									}
								}
							}
							catch(Exception e)
							{
								e.printStackTrace();
								AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::getSQLDatabases()::::Exception occurred while getting SQL Databases from Azure SQL Server. Exception::" + e.getMessage());
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::getSQLDatabases()::::Exception occurred while getting SQL Databases from Azure SQL Server. Exception::" + e.getMessage());
			}
		}
		else if(!StringUtils.isBlank(apiProps.getProperty("error")) || !StringUtils.isBlank(apiProps.getProperty("errorResponse")))
		{
			// A failed database list adds to errorMessages once per server, so several failing
			// servers give several messages.
			String errorMsg = AzureResourcesUtil.setAPIErrorMessage(apiProps, resourceId, "", "", subscriptionID, "", monitorType);
			errorMessages.add(FormatUtil.getString("am.webclient.azure.sqldatabase.discovery.failed", new String[]{errorMsg}));
			AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::getSQLDatabases()::::Error occurred while getting response from the Azure SQL Server. Error::" + errorMsg);
		}
		return output.toString();
	}
	

	/**
	 * Writes one audit entry for the parent resource. Its arguments are the service type, the
	 * parent ID and the removed child IDs joined with ", ", for example "101, 102".
	 */
	private void auditDeletedMonitors(String monitorType, List<String> listOfDeletedMonitors) {
	    AuditUtil auditUtil = new AuditUtil();
	    auditUtil.addChangestoAudit(265, resourceId, "am.webclient.azureservices.audit.ondeletion", new String[]{monitorType, String.valueOf(resourceId), String.join(", ", listOfDeletedMonitors)}, System.currentTimeMillis());
	}
	
	/**
	 * Reads every stored child of this parent with the given type and collects the children that
	 * getDeletedMonitors judges gone. It then audits them and deletes them, in that order, so the
	 * audit entry is written even if the delete later fails. The result set and statement are
	 * closed in finally on every path.
	 */
	private void checkAndRemoveDeletedMonitors(String serviceType, Properties apiProps, List<String> currentMonitors) {
	    ResultSet rs = null;
        PreparedStatement preparedStmt = null;
        try
        {
            List<String> listOfDeletedMonitors = new ArrayList<String>();
            // An unrecognised service type gives an empty query, which fails in preparation or
            // execution and is logged by the catch below.
            String query = getQuery(serviceType);
            preparedStmt = AMConnectionPool.getPreparedStatement(query);
            // Parameter 1 is this parent's resource ID and parameter 2 is the managed-object type,
            // which here equals the service type.
            preparedStmt.setLong(1, resourceId);
            preparedStmt.setString(2, serviceType);
            rs = preparedStmt.executeQuery();
            while(rs.next())
            {
                // The same list is passed in and returned each time, so children accumulate across
                // all rows.
                listOfDeletedMonitors = getDeletedMonitors(rs, serviceType, apiProps, currentMonitors, listOfDeletedMonitors);
            }
            if(!listOfDeletedMonitors.isEmpty()) {
                AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::checkAndRemoveDeletedMonitor()::::List of deleted Monitors::" + listOfDeletedMonitors);
                auditDeletedMonitors(serviceType, listOfDeletedMonitors);
                // Child resource IDs are passed as strings with an empty Properties object.
                DataCollectionDBUtil.deleteMonitor(listOfDeletedMonitors.toArray(new String[0]), new Properties(), serviceType);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::checkAndRemoveDeletedMonitor()::::Exception occurred while deleting the monitors. Exception::" + e.getMessage());
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, preparedStmt);
        }
	}
	
	/**
	 * Builds the per-type SELECT: the child's RESOURCEID plus the argument columns that
	 * getDeletedMonitors reads back by name, from the type's argument table joined to the
	 * parent-child mapper and the managed-object table. Column names are escaped through
	 * DBQueryUtil. An unknown type returns an empty string. Renaming a column here also requires
	 * changing the matching rs.getString call.
	 */
	private String getQuery(String serviceType) {
	    StringBuilder query = new StringBuilder();
	    String argsTableName = NewMonitorUtil.getArgsTableName(serviceType);
	    if(AzureResourcesConstants.AZUREVIRTUALMACHINE.equals(serviceType)) {
	        query.append("SELECT AM_ManagedObject.RESOURCEID,").append(DBQueryUtil.escapeDBColumn("ResourceGroupName")).append(", ").append(DBQueryUtil.escapeDBColumn("VMName")).append(" FROM ").append(argsTableName).append(" JOIN AM_PARENTCHILDMAPPER ON ").append(argsTableName).append(".RESOURCEID=AM_PARENTCHILDMAPPER.CHILDID JOIN AM_ManagedObject ON AM_PARENTCHILDMAPPER.CHILDID=AM_ManagedObject.RESOURCEID where AM_PARENTCHILDMAPPER.PARENTID=? and AM_ManagedObject.TYPE=?");
	    }
	    else if(AzureResourcesConstants.AZURESTORAGEACCOUNT.equals(serviceType)) {
	        query.append("SELECT AM_ManagedObject.RESOURCEID,").append(DBQueryUtil.escapeDBColumn("StorageResourceGroupName")).append(", ").append(DBQueryUtil.escapeDBColumn("StorageAccName")).append(" FROM ").append(argsTableName).append(" JOIN AM_PARENTCHILDMAPPER ON ").append(argsTableName).append(".RESOURCEID=AM_PARENTCHILDMAPPER.CHILDID JOIN AM_ManagedObject ON AM_PARENTCHILDMAPPER.CHILDID=AM_ManagedObject.RESOURCEID where AM_PARENTCHILDMAPPER.PARENTID=? and AM_ManagedObject.TYPE=?");
	    }
	    else if(AzureResourcesConstants.AZURESQLDATABASE.equals(serviceType)) {
	        query.append("SELECT AM_ManagedObject.RESOURCEID,").append(DBQueryUtil.escapeDBColumn("ResourceGroupName")).append(", ").append(DBQueryUtil.escapeDBColumn("DBServer")).append(", ").append(DBQueryUtil.escapeDBColumn("DBName")).append(" FROM ").append(argsTableName).append(" JOIN AM_PARENTCHILDMAPPER ON ").append(argsTableName).append(".RESOURCEID=AM_PARENTCHILDMAPPER.CHILDID JOIN AM_ManagedObject ON AM_PARENTCHILDMAPPER.CHILDID=AM_ManagedObject.RESOURCEID where AM_PARENTCHILDMAPPER.PARENTID=? and AM_ManagedObject.TYPE=?");
	    }
	    else if(AzureResourcesConstants.AZUREARMSERVICEBUS.equals(serviceType)) {
	        query.append("SELECT AM_ManagedObject.RESOURCEID,").append(DBQueryUtil.escapeDBColumn("Namespace")).append(", ").append(DBQueryUtil.escapeDBColumn("ResourceGroupName")).append(" FROM ").append(argsTableName).append(" JOIN AM_PARENTCHILDMAPPER ON ").append(argsTableName).append(".RESOURCEID=AM_PARENTCHILDMAPPER.CHILDID JOIN AM_ManagedObject ON AM_PARENTCHILDMAPPER.CHILDID=AM_ManagedObject.RESOURCEID where AM_PARENTCHILDMAPPER.PARENTID=? and AM_ManagedObject.TYPE=?");
	    }
	    else if(AzureResourcesConstants.AZUREKUBERNETES.equals(serviceType)) {
	        query.append("SELECT AM_ManagedObject.RESOURCEID,").append(DBQueryUtil.escapeDBColumn("AKSClusterName")).append(", ").append(DBQueryUtil.escapeDBColumn("ResourceGroupName")).append(" FROM ").append(argsTableName).append(" JOIN AM_PARENTCHILDMAPPER ON ").append(argsTableName).append(".RESOURCEID=AM_PARENTCHILDMAPPER.CHILDID JOIN AM_ManagedObject ON AM_PARENTCHILDMAPPER.CHILDID=AM_ManagedObject.RESOURCEID where AM_PARENTCHILDMAPPER.PARENTID=? and AM_ManagedObject.TYPE=?");
	    }
	    return query.toString();
	}
	
	/**
	 * For one stored child, builds two strings from its arguments. The plain resource path is
	 * compared with the IDs seen this run, and the encoded path with the API version appended is
	 * used for the lookup. The child is added only when its path was not seen and the lookup
	 * reports ResourceNotFound, which keeps a transient API error from deleting a monitor. The
	 * list is returned so the caller can keep passing it along.
	 */
	private List<String> getDeletedMonitors(ResultSet rs, String serviceType, Properties apiProps, List<String> currentMonitors, List<String> listOfDeletedMonitors) {
	    String encodedURI = null;
        String childMonitorresourceID = null;
        String id = null;
        String resourceGroupName;
	    try {
	        childMonitorresourceID = rs.getString("RESOURCEID");
	        if(AzureResourcesConstants.AZUREVIRTUALMACHINE.equals(serviceType)) {
	            resourceGroupName = rs.getString("ResourceGroupName");
	            String vmName = rs.getString("VMName");
	            id = MessageFormat.format(AzureResourcesConstants.URL_GETAZUREVM, subscriptionID, resourceGroupName, vmName);
	            // For VMs the subscription ID is encoded along with the group and name. The other
	            // types leave the subscription ID as stored.
	            encodedURI = MessageFormat.format(AzureResourcesConstants.URL_GETAZUREVM, EnterpriseUtil.encodeString(subscriptionID), EnterpriseUtil.encodeString(resourceGroupName), EnterpriseUtil.encodeString(vmName)) + AzureResourcesConstants.VIRTUALMACHINE_API_VERSION;
	        }
	        else if(AzureResourcesConstants.AZURESTORAGEACCOUNT.equals(serviceType)) {
	            resourceGroupName = rs.getString("StorageResourceGroupName");
	            String storageAccName = rs.getString("StorageAccName");
	            id = MessageFormat.format(AzureResourcesConstants.URL_GETAZURESTORAGEACCOUNT,subscriptionID, resourceGroupName, storageAccName);
                // Any "+" that encodeString produces in the account name is replaced with "%20".
                // For example, a name encoded as "my+acct" is sent as "my%20acct".
                encodedURI = MessageFormat.format(AzureResourcesConstants.URL_GETAZURESTORAGEACCOUNT, subscriptionID, EnterpriseUtil.encodeString(resourceGroupName), EnterpriseUtil.encodeString(storageAccName).replace("+", "%20")) + AzureResourcesConstants.STORAGEACCOUNT_API_VERSION;
	        }
	        else if(AzureResourcesConstants.AZURESQLDATABASE.equals(serviceType)) {
	            resourceGroupName = rs.getString("ResourceGroupName");
	            String serverName = rs.getString("DBServer");
	            String dbName = rs.getString("DBName");
	            id = MessageFormat.format(AzureResourcesConstants.URL_GETAZURESQLDATABASE, subscriptionID, resourceGroupName, serverName, dbName);
	            // The same "+" to "%20" replacement is applied to the database name only, not to
	            // the server name or resource group.
	            encodedURI = MessageFormat.format(AzureResourcesConstants.URL_GETAZURESQLDATABASE, subscriptionID, EnterpriseUtil.encodeString(resourceGroupName), EnterpriseUtil.encodeString(serverName), EnterpriseUtil.encodeString(dbName).replace("+", "%20")) + AzureResourcesConstants.SQLDATABASE_API_VERSION;
	        }
	        else if(AzureResourcesConstants.AZUREARMSERVICEBUS.equals(serviceType)) {
	            String namespaceName = rs.getString("Namespace");
                resourceGroupName = rs.getString("ResourceGroupName");
                id = MessageFormat.format(AzureResourcesConstants.URL_GETSERVICEBUSDETAILS, subscriptionID, resourceGroupName, namespaceName);
                encodedURI = MessageFormat.format(AzureResourcesConstants.URL_GETSERVICEBUSDETAILS, subscriptionID, EnterpriseUtil.encodeString(resourceGroupName), EnterpriseUtil.encodeString(namespaceName)) + AzureResourcesConstants.SB_API_VERSION;
	        }
	        else if(AzureResourcesConstants.AZUREKUBERNETES.equals(serviceType)) {
	            String clusterName = rs.getString("AKSClusterName");
	            resourceGroupName = rs.getString("ResourceGroupName");
	            id = MessageFormat.format(AzureResourcesConstants.URL_GETAZUREKUBERNETESCLUSTER, subscriptionID, resourceGroupName, clusterName);
	            encodedURI = MessageFormat.format(AzureResourcesConstants.URL_GETAZUREKUBERNETESCLUSTER, subscriptionID, EnterpriseUtil.encodeString(resourceGroupName), EnterpriseUtil.encodeString(clusterName)) + AzureResourcesConstants.KUBERNETES_API_VERSION;
	        }
	    }
	    catch(Exception e) {
	        e.printStackTrace();
            AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::getURI()::::Exception occurred while framing URI for the API. Exception::" + e.getMessage());
	    }
	    // The lookup runs only for children not seen this run, so seen resources cost no extra
	    // request. contains compares strings exactly, letter case included.
	    if(!currentMonitors.contains(id) && isChildMonitorDeleted(apiProps, encodedURI)) {
	        listOfDeletedMonitors.add(childMonitorresourceID);
	    }
	    return listOfDeletedMonitors;
	}
	
	/**
	 * Returns true only when the lookup sets an error and errorResponse parses to JSON whose
	 * error.code equals ResourceNotFound, in any letter case. For example,
	 * {"error":{"code":"ResourceNotFound"}} gives true, while
	 * {"error":{"code":"AuthorizationFailed"}}, a timeout or an exception gives false and the
	 * monitor is kept.
	 */
	private boolean isChildMonitorDeleted(Properties apiProps, String uri) {
	    boolean isDeleted = false;
	    try {
	        String response = CloudUtility.getResponse(azureManagementAPIHost, "G", uri, isOAuthMode, providerId, proxyChecks, null, false, apiProps);
	        if (isInfoLogEnabled) {
	            AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::isChildMonitorDeleted()::::Successfully response obatined from service API::\nResponse::" + response);
	        }
	        // The decision rests on the error keys in apiProps rather than on the response text,
	        // which is logged only.
	        if(!StringUtils.isBlank(apiProps.getProperty("error"))) {
	            String errorResponse = apiProps.getProperty("errorResponse");
	            JSONObject jsonObject = null;
	            if(!StringUtils.isBlank(errorResponse)) {
	                jsonObject = new JSONObject(errorResponse);
	                if(jsonObject != null) {
	                    JSONObject error = jsonObject.optJSONObject("error");
	                    if(error != null && "ResourceNotFound".equalsIgnoreCase((error.optString("code")))) {
	                        isDeleted = true;
	                    }
	                }
	            }
	        }
	    }
	    catch(Exception e) {
	        e.printStackTrace();
	        AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::isChildMonitorDeleted()::::Exception occurred which checking of the monitor status. Exception::" + e.getMessage());
	    }
	    return isDeleted;
	}
	
	/**
	 * Matches the PowerShell output against known failure texts in a fixed order, and the first
	 * match chooses the message. For example, output containing both "invalid username or
	 * password" and "The password is expired" yields the invalid-credentials message, because that
	 * text is checked first. Output matching none of them gets the generic org-account failure
	 * text.
	 */
	private String getOrgModeErrorMessage(String psOutput) {
	    String errorMsg = "";
	    if(psOutput.contains("The term 'Connect-AzAccount' is not recognized"))
		{
			errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.orgacc.doprereq1");
		}
		else if(psOutput.contains("invalid username or password"))
		{
			errorMsg = FormatUtil.getString("am.webclient.azure.discovery.orgacc.invalidcred");
		}
		else if(psOutput.contains("AzureDiscoveryError : Getting Azure AD Application Failed"))
		{
			errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.orgacc.doprereq2");
		}
		else if(psOutput.contains("AzureDiscoveryError : Creating Azure AD Application Failed"))
		{
			errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.orgacc.doprereq3");
		}
		else if(psOutput.contains("AzureDiscoveryError : Getting Azure AD Service Principal Failed"))
		{
			errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.orgacc.doprereq4");
		}
		else if (psOutput.contains("AzureDiscoveryError : Creating Azure AD Service Principal Failed")) 
		{
			errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.orgacc.doprereq5");
		} 
		else if (psOutput.contains("RoleAssigned = False")) 
		{
			errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.orgacc.doprereq6");
		}
		else if (psOutput.contains("The password is expired")) 
		{
			errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.orgacc.doprereq7");
		}
		else
		{
			errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.orgacc.authfailed");
		}
	    return errorMsg;
	}
}
