/*
 * Helpers for monitoring Azure resources: choosing public or government cloud endpoints from the
 * account type, getting bearer tokens by client credentials or checking OAuth provider settings,
 * verifying credentials against the subscription API, turning API error bodies into localized
 * messages, and running start, stop or restart on virtual machines. Most methods take a monitor
 * Properties object that is both input and output: credentials and the account type are read from
 * it, and error, errorResponse, availability, TenantID, ClientID or AppKey may be written back to
 * it. DiscoveryMode chooses between two ways to authenticate. In AzureOAuth mode a provider id
 * from OAuthVal is passed to CloudUtility.getResponse. In every other mode getAccessToken posts to
 * the identity host, and the token travels as an Authorization header inside RequestHeaders. Each
 * request built here is sent through CloudUtility.getResponse, with a per-host proxy map filled by
 * ProxyUtil.proxyCheck.
 */
package com.me.apm.microsoftazure.resources.util;

import com.adventnet.appmanager.cloud.utils.CloudInstanceAction;
import com.adventnet.appmanager.cloud.utils.CloudUtility;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.NewMonitorUtil;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.OAuthProviderUtil;
import com.adventnet.appmanager.util.ProxyUtil;
import com.me.apm.microsoftazure.resources.constants.AzureResourcesConstants;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances exist to serve CloudInstanceAction for VM actions and to call validateOAuthDetails;
 * there are no fields and every other member is static.
 */
public class AzureResourcesUtil implements CloudInstanceAction{
	/**
	 * Returns a fresh instance on each call; because the class holds no state, any instance
	 * behaves the same.
	 */
	public static AzureResourcesUtil getAzureResourcesUtil(){
		return new AzureResourcesUtil();
	}

	/**
	 * Resolves the account type from the properties first, so a missing or unknown
	 * AzureAccountType gets the global management host.
	 */
	public static String getAzureManagementAPIHost(Properties monitorProps){
		return getAzureManagementAPIHost(getAzureAccountType(monitorProps));
	}

	/**
	 * This selector and the others like it compare exactly and case-sensitively: any value other
	 * than the gov-cloud type, including null, gets the global constant.
	 */
	public static String getAzureADIdentityAPIHost(String azureAccountType){
		if(isAzureGovCloudAccount(azureAccountType)) return AzureResourcesConstants.GOVCLOUD_AZURE_AD_IDENTITY_HOST;
		return AzureResourcesConstants.AZURE_AD_IDENTITY_HOST;
	}

	public static String getAzureManagementAPIHost(String azureAccountType){
		if(isAzureGovCloudAccount(azureAccountType)) return AzureResourcesConstants.GOVCLOUD_AZURE_API_MANAGEMENT_HOST;
		return AzureResourcesConstants.AZURE_API_MANAGEMENT_HOST;
	}

	/**
	 * Supplies the resource value posted with the client-credentials token request in
	 * getAccessToken, so the token is requested for the management API of the matching cloud.
	 */
	public static String getAzureAccessTokenResourceURLHost(String azureAccountType){
		if(isAzureGovCloudAccount(azureAccountType)) return AzureResourcesConstants.GOVCLOUD_RESOURCEURL_AZURE_API_MANAGEMENT_HOST;
		return AzureResourcesConstants.GLOBAL_RESOURCEURL_AZURE_API_MANAGEMENT_HOST;
	}

	/**
	 * validateOAuthDetails uses this value as the prefix that the provider's auth and token URLs
	 * must start with.
	 */
	public static String getAzureOAuthTokenEndpoint(String azureAccountType){
		if(isAzureGovCloudAccount(azureAccountType)) return AzureResourcesConstants.GOVCLOUD_OAUTH_TOKENURISTARTS;
		return AzureResourcesConstants.GLOBAL_OAUTH_TOKENURISTARTS;
	}

	/**
	 * validateOAuthDetails compares this value with the provider's stored token request
	 * parameters, in both raw and HTML-decoded form.
	 */
	public static String getAzureOAuthTokenRequestParam(String azureAccountType){
		if(isAzureGovCloudAccount(azureAccountType)) return AzureResourcesConstants.GOVCLOUD_OAUTH_TOKENREQPARAMS;
		return AzureResourcesConstants.GLOBAL_OAUTH_TOKENREQPARAMS;
	}

	public static String getAzureStorageTableAPIHost(String azureAccountType){
		if(isAzureGovCloudAccount(azureAccountType)) return AzureResourcesConstants.AZURE_GOVCLOUD_STORAGE_TABLE_API_HOST;
		return AzureResourcesConstants.AZURE_GLOBAL_STORAGE_TABLE_API_HOST;
	}

	public static String getAzureSQLDatabaseHost(String azureAccountType){
		if(isAzureGovCloudAccount(azureAccountType)) return AzureResourcesConstants.AZURE_GOVCLOUD_SQL_DB_API_HOST;
		return AzureResourcesConstants.AZURE_GLOBAL_SQL_DB_API_HOST;
	}

	public static String getAzureAKSAccountTypeCommand(String azureAccountType){
		if(isAzureGovCloudAccount(azureAccountType)) return AzureResourcesConstants.AZ_SET_CLOUD_ACCOUNTTYPE_USGOVCLOUD;
		return AzureResourcesConstants.AZ_SET_CLOUD_ACCOUNTTYPE_GLOBAL;
	}

	public static String getAzureEnvironmentName(String azureAccountType){
		if(isAzureGovCloudAccount(azureAccountType)) return AzureResourcesConstants.AZURE_AZ_ENVIRONMENT_NAME_USGOVCLOUD;
		return AzureResourcesConstants.AZURE_AZ_ENVIRONMENT_NAME_GLOBAL;
	}

	/**
	 * Exact, case-sensitive match; null yields false.
	 */
	public static boolean isAzureGlobalAccount(String azureAccountType){
		return AzureResourcesConstants.AZURE_GLOBAL_ACCOUNT_TYPE.equals(azureAccountType);
	}

	public static boolean isAzureGovCloudAccount(String azureAccountType){
		return AzureResourcesConstants.AZURE_GOVCLOUD_ACCOUNT_TYPE.equals(azureAccountType);
	}

	/**
	 * Returns the stored type only when it exactly equals one of the two known constants. Null
	 * properties, a blank value, or any other text, including a different letter case, give the
	 * global type.
	 */
	public static String getAzureAccountType(Properties monitorProps){
		String defaultAccountType = AzureResourcesConstants.AZURE_GLOBAL_ACCOUNT_TYPE;
		if(monitorProps != null){
			String accountType = monitorProps.getProperty("AzureAccountType");
			if(accountType != null && !accountType.isEmpty()){
				if(AzureResourcesConstants.AZURE_GLOBAL_ACCOUNT_TYPE.equals(accountType) || AzureResourcesConstants.AZURE_GOVCLOUD_ACCOUNT_TYPE.equals(accountType)){
					return accountType;
				}
			}
		}
		return defaultAccountType;
	}
	
	/**
	 * Reads the thread-count setting and clamps it. A missing or non-numeric value keeps 1, and a
	 * value above 20 becomes 20. For example, 8 gives 8 and 50 gives 20. A digit string too long
	 * for an int throws in parseInt; the exception is swallowed and 1 is returned. A value of 0
	 * passes isNumeric and is returned as 0.
	 */
	public static int getMaxThreadCount(){

		int max = 1;
		try {
			// The setting is fetched twice, once to test it and once to parse it; isNumeric
			// rejects a minus sign, so negative values never reach parseInt.
			max = StringUtils.isNumeric(DBUtil.getGlobalConfigValue("am.webclient.azure.callable.threadcount"))?Integer.parseInt(DBUtil.getGlobalConfigValue("am.webclient.azure.callable.threadcount")):max;
			max = max>20?20:max;
		} catch (Exception e) {
		}
		return max;
	}

	/**
	 * Maps an Azure error body to a localized message and records availability in props. The
	 * fallback message is the error value in props. It is used when errorResponse is blank or
	 * unparsable, or when the body carries an unrecognized top-level code. Availability is written
	 * as 0 in every case except a ResourceNotFound or NotFound code, which sets 1. For example,
	 * the body {"error":{"code":"NotFound"}} yields the resource-not-found text filled with the
	 * resource and group names, and availability 1.
	 */
	public static String setAPIErrorMessage(Properties props, long resourceId, String resourceName, String resourceGroupName, String subscriptionID, String serviceID, String monitorType) {

		String errorMessage = props.getProperty("error");
		String availability = "0";
		String errorResponse = props.getProperty("errorResponse");
		JSONObject jsonObject = null;
		if(!StringUtils.isBlank(errorResponse)){
			try {
				jsonObject = new JSONObject(errorResponse);
				if(jsonObject != null){
					// Two body shapes are handled: a nested error object holding a code and a
					// message, or a bare top-level code.
					JSONObject error = jsonObject.optJSONObject("error");
					if(error != null){
						String errorCode = error.optString("code");
						if("ResourceNotFound".equalsIgnoreCase(errorCode) || "NotFound".equalsIgnoreCase(errorCode)){
							errorMessage = FormatUtil.getString("am.azure.resource.not.found", new String[]{resourceName,resourceGroupName});
							availability = "1";
						}else if("InvalidSubscriptionId".equalsIgnoreCase(errorCode)){
							errorMessage = FormatUtil.getString("am.webclient.azure.discovery.errormsg.invalidsubscription", new String[]{subscriptionID});
						}else if("InsufficientAccountPermissions".equalsIgnoreCase(errorCode)){
							errorMessage = FormatUtil.getString("am.azure.insufficient.account.permission.errormsg", new String[]{serviceID});
						}else if("AuthenticationFailed".equalsIgnoreCase(errorCode) || "InvalidAuthenticationInfo".equalsIgnoreCase(errorCode)){
							errorMessage = FormatUtil.getString("am.webclient.azure.authfailed.error");
						}else if("AuthorizationFailed".equalsIgnoreCase(errorCode)){
							errorMessage = FormatUtil.getString("am.webclient.azure.authorizationfailed", new String[]{error.optString("message")});
						}else{
							// Unknown nested codes fall back to the service's own message, or to
							// the code itself when the message is blank.
							errorMessage = StringUtils.isBlank(error.optString("message"))?errorCode:error.optString("message");
						}
					}else if(!(StringUtils.isBlank(jsonObject.optString("code")))){
						String errorCode = jsonObject.optString("code");
						if("BadRequest".equalsIgnoreCase(errorCode)){
							errorMessage = FormatUtil.getString("am.azure.set.errormsg.badrequest");
						}else if("Bad Request".equalsIgnoreCase(errorCode)){
							errorMessage = FormatUtil.getString("am.azure.set.errormsg.bad.request");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::setAPIErrorMessage()::Exception while getting the error details for the API response.\nException::"+e.getMessage());
			}
		}
		// This is written even when no body was parsed, so props always holds an availability
		// value after this call.
		props.setProperty("availability", availability);
		return errorMessage;
	}
	
	/**
	 * Returns -1 when the properties are null, or when resourceid is missing or not a valid long;
	 * the exception is swallowed.
	 */
	public static long parseResourceID(Properties montiorProps){
		
		long resID = -1;
		try{
			resID = Long.parseLong(montiorProps.getProperty("resourceid"));
		}catch(Exception e){
		}
		return resID;
	}
	
	/**
	 * Returns the text between the first occurrence of startPoint and the first occurrence of
	 * endPoint. When endPoint is blank it returns everything after startPoint, and when startPoint
	 * is absent it returns null. For example, input /groups/rg1/providers with start /groups/ and
	 * end /providers gives rg1. The end marker is searched from the beginning of the string. If it
	 * is missing or comes before the start, substring throws and null is returned.
	 */
	public static String getResourceName(String inputString,String startPoint,String endPoint){
		String outputString = null;
		try {
			int startIndex = inputString.indexOf(startPoint);
			int start = startIndex > -1 ? startIndex+startPoint.length() : -1;
			
			if(start > -1 && !StringUtils.isBlank(endPoint)){
				int end = inputString.indexOf(endPoint);
				outputString = inputString.substring(start, end);
			}else if(start > -1 && StringUtils.isBlank(endPoint)){
				outputString = inputString.substring(start);
			}
		} catch(Exception e){
		}
		return outputString;
	}
	
	/**
	 * Builds request properties for a client-credentials token. On success they hold a
	 * RequestHeaders map with the Bearer Authorization header; on failure they hold an
	 * invalidAccessToken message. Before calling getAccessToken, this sets toCheckResponseIfError
	 * in the caller's props. When the token call returns nothing, getAccessToken leaves error and
	 * errorResponse in those props, and they are read back here.
	 */
	public static Properties getAccessTokenProps(String resourceId, String monitorType, Properties props){
		Properties accessTokenProps = new Properties();
		props.put("toCheckResponseIfError", true);
		String accessToken = getAccessToken(props, resourceId);
		
		if(StringUtils.isBlank(accessToken)){
			
			String invalidAccessToken = null;
			String error = props.getProperty("error");
			String errorResponse = props.getProperty("errorResponse");
			
			if(!StringUtils.isBlank(errorResponse)){
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(errorResponse);
					if(jsonObject != null){
						// OAuth token errors carry a top-level error string. Each of the three
						// recognized values selects its own localized message, filled with the
						// subscription ID.
						String errorCode = jsonObject.optString("error");
						if("invalid_request".equals(errorCode)){
							invalidAccessToken = FormatUtil.getString("am.webclient.azure.discovery.errormsg.authfailed.tenantID", new String[] {props.getProperty("SubscriptionID")});
						}else if("unauthorized_client".equals(errorCode)){
							invalidAccessToken = FormatUtil.getString("am.webclient.azure.discovery.errormsg.authfailed.clientID", new String[] {props.getProperty("SubscriptionID")});
						}else if("invalid_client".equals(errorCode)){
							invalidAccessToken = FormatUtil.getString("am.webclient.azure.discovery.errormsg.authfailed.Appkey", new String[] {props.getProperty("SubscriptionID")});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Any other error code, a parse failure or an absent body falls back to the generic
			// client-error text, with an empty string when no error was recorded.
			if(StringUtils.isBlank(invalidAccessToken)){
				invalidAccessToken = FormatUtil.getString("am.webclient.azure.accesstoken.clienterror", new String[] {error == null ? "" : error});
			}
			accessTokenProps.put("invalidAccessToken", invalidAccessToken);
			AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::getAccessTokenProps()::Unable to generate the access token with the given credentials.");
		}else{
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", "Bearer " + accessToken);
			accessTokenProps.put("RequestHeaders", headers);
			AMLog.info("Azure::"+monitorType+"::ResID::"+resourceId+"::getAccessTokenProps()::Successfully obtained access token with the given credentials.");
		}
		return accessTokenProps;
	}
	
	/**
	 * Checks credentials by calling the subscription API and returns authentication set to passed
	 * or failed. In non-OAuth mode, getAccessTokenProps replaces authresult, so it already carries
	 * RequestHeaders or invalidAccessToken. In AzureOAuth mode authresult starts empty and the
	 * provider id is passed instead. Passing also requires the returned tenantId and
	 * subscriptionId to match TenantID and SubscriptionID, ignoring case. Every other outcome,
	 * exceptions included, falls through to the failed result with an error message.
	 */
	public static Properties DcCheckAuthentication(Properties monitorProps , String monitorType)
	{
		Properties authresult = new Properties();
		String errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.manual.connectivity.authfailed");
		String resourceID = monitorProps.getProperty("resourceid");

		try
		{
			long providerId = -1L;			
			HashMap<String , Properties> proxyChecks = new HashMap<String, Properties>();
			String urlPath = "";
			
			String discoveryMode = monitorProps.getProperty("DiscoveryMode");
			String azureManagementAPIHost = AzureResourcesUtil.getAzureManagementAPIHost(AzureResourcesUtil.getAzureAccountType(monitorProps));
			
			boolean isOAuthMode = (discoveryMode != null && "AzureOAuth".equalsIgnoreCase(discoveryMode));
			if(isOAuthMode){
				// OAuthVal must hold a numeric string; otherwise the exception leads to the
				// generic failure message.
				providerId = Long.valueOf((String)monitorProps.get("OAuthVal"));
			}else{
				authresult = getAccessTokenProps(resourceID,monitorType,monitorProps);
			}
			// These flags and the provider id are stored after the token step, so they remain in
			// authresult even after it is replaced in non-OAuth mode.
			authresult.put("toCheckResponseIfError", true);
			authresult.put("isOAuthMode", isOAuthMode);
			authresult.put("providerId", providerId);
			AMLog.info("Azure::"+monitorType+"::ResID::"+resourceID+"::DcCheckAuthentication()::Initiated. isOAuthMode="+isOAuthMode);

			// In OAuth mode invalidAccessToken is never set, so this branch is always taken.
			if(StringUtils.isBlank(authresult.getProperty("invalidAccessToken"))){
				urlPath = AzureResourcesConstants.URL_GETSUBSCRIPTION.replace("##subscriptionId##", monitorProps.getProperty("SubscriptionID"));
				proxyChecks.put(azureManagementAPIHost, ProxyUtil.proxyCheck(azureManagementAPIHost));
				AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceID+"::DcCheckAuthentication()::isOAuthMode="+isOAuthMode+"::For Non_OAuth mode, access token is generated successfully.");
				// authresult is passed along with the request; after a blank response, its error
				// and errorResponse entries are read below.
				String response = CloudUtility.getResponse(azureManagementAPIHost, "G", urlPath, isOAuthMode, providerId, proxyChecks, null, false, authresult);
				if(StringUtils.isBlank(response)){
					if(!StringUtils.isBlank(authresult.getProperty("error")) || !StringUtils.isBlank(authresult.getProperty("errorResponse"))){
						// parseLong throws if resourceid is absent; that lands in the catch and
						// keeps the generic message.
						errorMsg = setAPIErrorMessage(authresult, Long.parseLong(resourceID), "", "", monitorProps.getProperty("SubscriptionID"), "", monitorType);
						errorMsg = FormatUtil.getString("am.webclient.azure.discovery.failed", new String[]{errorMsg});
						AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceID+"::DcCheckAuthentication()::Error while getting response for the '/subscription' API. Error::"+errorMsg);
					}
				}else{
					// The full response body is logged only at log level 4.
					if(AMLog.getLogLevel() == 4){
						AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceID+"::DcCheckAuthentication()::isOAuthMode="+isOAuthMode+"::Valid response is obtained from the server for the '/subscription' API. Response::"+response);
					}

					JSONObject jsonObject = new JSONObject(response);
					String subscriptionId = jsonObject.optString("subscriptionId");
					String tenantId = jsonObject.optString("tenantId");

					// A mismatch on either ID skips the early return and ends in the failed
					// result.
					if(monitorProps.getProperty("TenantID").equalsIgnoreCase(tenantId) && monitorProps.getProperty("SubscriptionID").equalsIgnoreCase(subscriptionId)){
						authresult.setProperty("authentication", "passed");
						return authresult;
					}
				}
			}else if(!StringUtils.isBlank(authresult.getProperty("invalidAccessToken"))){
				if(StringUtils.isBlank(authresult.getProperty("invalidAccessToken")) == false){
					errorMsg = authresult.getProperty("invalidAccessToken");
					AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceID+"::DcCheckAuthentication()::Error while generating access token with given credentials. Error="+errorMsg);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceID+"::DcCheckAuthentication()::::Exception while generating access token. Exp="+e.getMessage());
		}
		// Reached by every path that did not return early above.
		authresult.setProperty( "authentication", "failed" );
		authresult.setProperty( "error", errorMsg );
		return authresult;
	}
	
	/**
	 * Extracts SubscriptionID, TenantID and ClientID from multi-line command output, reading
	 * key-value lines as the trimmed text after the first colon. A line that mentions tenantid and
	 * also contains subscriptionname or environment is treated as a table header. From that line
	 * on, key-value parsing of subscription and tenant stops. Instead, on a line containing the
	 * user's email, the first whitespace-separated token that parses as a UUID becomes TenantID,
	 * and SubscriptionID is set to the given argument. Keys that are never found are simply absent
	 * from the map.
	 */
	public static HashMap<String, String> getAzureSubscriptionDetails(String output, String subscriptionID, String azureOrgUseremail, long resourceId) {
		HashMap<String, String> azureDetails = new HashMap<String, String>();
		try {
			// using regex
			String[] outputArray = output.split("\\r?\\n");
			Boolean clientIDFound = false;
			Boolean tenantIDFound = false;
			Boolean subIDfound = false;
			boolean newVersionFormat = false;
			for (String line : outputArray) {
				// Stops once all three are known; in table mode that means the tenant and
				// subscription from the email row plus a client ID from an applicationid line.
				if (tenantIDFound && clientIDFound && subIDfound) {
					break;
				}
				
				if(!newVersionFormat && !subIDfound && line.toLowerCase().indexOf("subscriptionid") != -1){
					String subID = line.substring(line.indexOf(":") + 1, line.length()).trim();
					azureDetails.put("SubscriptionID", subID);
					subIDfound = true;
				}
				
				if(!newVersionFormat && !tenantIDFound && line.toLowerCase().indexOf("tenantid") != -1){
					if(line.toLowerCase().indexOf("subscriptionname") != -1 || line.toLowerCase().indexOf("environment") != -1){
						newVersionFormat = true;
					}else if(!newVersionFormat){
						String tenantID = line.substring(line.indexOf(":") + 1, line.length()).trim();
						azureDetails.put("TenantID", tenantID);
						tenantIDFound = true;
					}
				}
				
				if(!clientIDFound && (line.toLowerCase().indexOf("applicationid") != -1)){
					String clientID = line.substring(line.indexOf(":") + 1, line.length()).trim();
					azureDetails.put("ClientID", clientID);
					clientIDFound = true;
				}
				
				if(newVersionFormat){
					// The email is compared case-insensitively; a null email throws, and the map
					// keeps whatever was found so far.
					if(line.toLowerCase().indexOf(azureOrgUseremail.toLowerCase()) != -1){
						String[] inLinevalues = line.split("\\s+");
						for(String inLine:inLinevalues){
							String tenantID = "";
							try
					        {
								// Tokens that are not UUIDs throw IllegalArgumentException and are
								// skipped; the first one that parses is taken and the scan of this
								// line ends.
								tenantID = UUID.fromString(inLine).toString();
					        }
							catch (IllegalArgumentException ie) 
						    { 
								AMLog.debug("Azure::MicrosoftAzure::ResID::"+resourceId+"::getAzureSubscriptionDetails()::SUBSCRIPTIONID::"+subscriptionID+"::Exception in parsing="+ie.getMessage());
								continue;
						    }
							catch (Exception e) {
								e.printStackTrace();
							}
							azureDetails.put("TenantID", tenantID);
							azureDetails.put("SubscriptionID", subscriptionID);
							tenantIDFound = true;
							subIDfound = true;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return azureDetails;
	}
	
	/**
	 * Writes one key=value line per entry, in the key order of the table. Each key must be a
	 * String, or the cast in the loop fails; a null table throws.
	 */
	public static StringBuilder getConfFormattedOutput(Hashtable data) {
		
		StringBuilder toreturn = new StringBuilder();
		Set<String> keys = data.keySet();
        for(String key: keys){
        	toreturn.append(key).append("=").append(data.get(key)).append("\n");
        }
		return toreturn;
	}
	
	/**
	 * Uses the same key=value-per-line format as getConfFormattedOutput, but a null table gives an
	 * empty buffer, and errors are swallowed so the text appended so far is returned.
	 */
	public static StringBuffer hashToString(Hashtable metrics) {
		StringBuffer output = new StringBuffer();
		try {
			if (metrics != null) {
				Set<String> confKeys = metrics.keySet();
				for (String key : confKeys) {
					output.append(key).append("=").append(metrics.get(key))
							.append("\n");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return output;
	}
	
	/**
	 * To validate the OAuth provider and OAuth Credentials for the Provider Id.
	 */
	public String validateOAuthDetails(long providerID, long resourceId, HashMap<String,String> clientCredentials, Properties monitorProps) {
		// Returns one of several status strings that callers match with contains: a localized
		// invalid-parameters message, Valid Oauth provider details, No refresh Token, or Access
		// Token expired. The default is the invalid-parameters message with an empty detail. It is
		// returned when the provider form is missing or lacks TokenUri, AccTokenReqMethod or
		// AccTokenReqParams.
		String errMsg = FormatUtil.getString("am.webclient.azure.msg.oauth.invalid.parameters",new String[]{""});
		
		// Collects the label of each mismatched field, each followed by a comma.
		StringBuilder invalidParams = new StringBuilder();
		JSONObject providerFormDetails = null;
		
		try {
			String oAuth_TokenURIStart = getAzureOAuthTokenEndpoint(AzureResourcesUtil.getAzureAccountType(monitorProps));
			String oAuth_TokenRequestParams = getAzureOAuthTokenRequestParam(AzureResourcesUtil.getAzureAccountType(monitorProps));
			providerFormDetails = OAuthProviderUtil.getOAuthProviderFormValues(providerID, AzureResourcesConstants.OAUTH_GRANTTYPE);
			if(providerFormDetails == null || providerFormDetails.length() <= 0 || 
					!providerFormDetails.has("TokenUri") || !providerFormDetails.has("AccTokenReqMethod") || !providerFormDetails.has("AccTokenReqParams")){
				return errMsg;
			}
			
			// Both endpoint URLs must start with the cloud-specific token endpoint prefix and end
			// with the expected suffix. AuthUrl is read with getString, so an absent AuthUrl
			// throws and the default message comes back through the catch.
			if(StringUtils.isBlank(providerFormDetails.getString("AuthUrl")) || 
					!(providerFormDetails.getString("AuthUrl")).startsWith(oAuth_TokenURIStart) ||
					!providerFormDetails.getString("AuthUrl").endsWith(AzureResourcesConstants.OAUTH_AUTHURIENDS)){
				invalidParams.append(FormatUtil.getString("am.webclient.oauthprovider.authEndpointUrl")).append(",");
			}
			if(StringUtils.isBlank(providerFormDetails.getString("TokenUri")) || 
					!(providerFormDetails.getString("TokenUri")).startsWith(oAuth_TokenURIStart) ||
					!providerFormDetails.getString("TokenUri").endsWith(AzureResourcesConstants.OAUTH_TOKENURIENDS)){
				invalidParams.append(FormatUtil.getString("am.webclient.oauthprovider.tokenEndpointUrl")).append(",");
			}
			if(!AzureResourcesConstants.OAUTH_TOKENREQUESTMETHOD.equals(providerFormDetails.getString("AccTokenReqMethod"))){				
				invalidParams.append(FormatUtil.getString("am.webclient.oauthprovider.tokenReqMethod")).append(",");
			}
			// The stored parameters may be HTML-encoded, so both the raw and the decoded form are
			// accepted.
			if(!oAuth_TokenRequestParams.equals(providerFormDetails.getString("AccTokenReqParams")) && !oAuth_TokenRequestParams.equals(AMSecurityUtil.decodeHTML(providerFormDetails.getString("AccTokenReqParams")))){
				invalidParams.append(FormatUtil.getString("am.webclient.oauthprovider.reqBody")).append(",");
			}
			
			if(invalidParams.length() > 0){
				// With two bad fields, the detail becomes " - " followed by both labels joined by
				// a comma; the trailing comma is cut off.
				errMsg = FormatUtil.getString("am.webclient.azure.msg.oauth.invalid.parameters",new String[]{" - "+invalidParams.substring(0,invalidParams.length()-1)});
				return errMsg;
			}else{
				// From here on, errMsg also serves as the status token that the later checks and
				// callers test for.
				errMsg = "Valid Oauth provider details";
			}
			
			JSONArray oAuthProviderDetails = OAuthProviderUtil.getOAuthProviderDetails(providerID);
			// Only the first provider record is examined.
			JSONObject providerDetails = oAuthProviderDetails.getJSONObject(0);
			if (providerDetails != null && providerDetails.length() > 0) {
				if(!providerDetails.has("RefreshToken")) {
					errMsg = "No refresh Token";
					return errMsg;
				} else if(StringUtils.isBlank(providerDetails.getString("RefreshToken"))){
					errMsg = "No refresh Token"; 
					return errMsg;
				}
				// An expired token triggers a refresh, and the status stays Access Token expired
				// until the second block re-reads the expiry.
				if(providerDetails.has("AccessTokenExp")) {
					// The expiry is expected to be stored as a Timestamp object inside the JSON.
					Timestamp expiryDate = (Timestamp) providerDetails.get("AccessTokenExp");
					if (!CloudUtility.validateAccessToken(expiryDate , resourceId)){
						errMsg = "Access Token expired";
						CloudUtility.refreshAccessToken(providerID, resourceId);
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			AMLog.debug("AzureResourcesUtil[Resource ID :: "+ resourceId+"]::Azure[Provider ID :: "+providerID+"]::validateOAuthDetails()::Error while validating OAuth credentials::Reason::"+e.getMessage());
		}
		
		try{    							
			// Re-reads the provider after the refresh attempt; if the new expiry validates, the
			// status goes back to valid so that the credentials are copied below.
			if(errMsg.contains("Access Token expired")){
				JSONArray oAuthProviderDetails = OAuthProviderUtil.getOAuthProviderDetails(providerID);
				JSONObject providerDetails = oAuthProviderDetails.getJSONObject(0);
				if(providerDetails != null && providerDetails.length() > 0 && providerDetails.has("AccessTokenExp")) {
					Timestamp expiryDate = (Timestamp) providerDetails.get("AccessTokenExp");								
					if(CloudUtility.validateAccessToken(expiryDate, resourceId)){
						errMsg = "Valid Oauth provider details";
					}
				}
			}
			// Client ID and secret are copied only on a valid status and only when non-blank;
			// passing null for clientCredentials skips this step.
			if(errMsg.contains("Valid Oauth provider details") && clientCredentials != null){									
				if(providerFormDetails.has("ClientID") && !StringUtils.isBlank(providerFormDetails.getString("ClientID"))){
					clientCredentials.put("ClientID", providerFormDetails.getString("ClientID"));
				}
				if(providerFormDetails.has("ClientSecret") && !StringUtils.isBlank(providerFormDetails.getString("ClientSecret"))){
					clientCredentials.put("ClientSecret", providerFormDetails.getString("ClientSecret"));	
				}										
			}
		}catch(Exception e){
			e.printStackTrace();
			AMLog.debug("AzureResourcesUtil :: ResourceID : "+ resourceId+" :: validateOAuthDetails() :: Exception occured" +e.getMessage());
		}
		
		return errMsg;
	}
	
	/**
	 * To perform authentication for Azure in OAuth mode.
	 * 
	 * @param props
	 * @return
	 */
	public static Properties performOAuthAuthentication(Properties props) {
		// Authenticates in OAuth mode: it validates the provider, then calls the subscription API
		// with the provider id. Passing needs only a non-blank response; the result still passes
		// if that body fails to parse. TenantID in props is filled from the response when blank,
		// and ClientID and AppKey may be set from the provider's stored credentials. Failure
		// statuses from validateOAuthDetails are mapped to localized messages, and any other
		// status text becomes the error directly.
		Properties authresult = new Properties();
		String authenticated = "failed";
		String response = null;
		String errorMsg = null;
		long providerId = 0;
		long resourceId = 0;
		String subscriptionID = props.getProperty("SubscriptionID");
		String azureManagementAPIHost = AzureResourcesUtil.getAzureManagementAPIHost(AzureResourcesUtil.getAzureAccountType(props));
		
		try {
			// A missing or non-numeric OAuthVal throws here and yields the check-auth message with
			// the exception text appended.
			providerId = Long.valueOf((String)props.get("OAuthVal"));
			if(!StringUtils.isBlank(props.getProperty("resourceid"))){
				resourceId = Long.parseLong(props.getProperty("resourceid"));
			}
			HashMap<String, String> clientCredentials = new HashMap<String, String>();
			// Fills clientCredentials as a side effect when the provider is valid.
			String oauthStatus = getAzureResourcesUtil().validateOAuthDetails(providerId, resourceId, clientCredentials, props);
			if(oauthStatus.contains("Valid Oauth provider details")) {
				String urlPath = AzureResourcesConstants.URL_GETSUBSCRIPTION.replace("##subscriptionId##", props.getProperty("SubscriptionID"));
				HashMap<String , Properties> proxyChecks = new HashMap<String, Properties>();
				proxyChecks.put(azureManagementAPIHost, ProxyUtil.proxyCheck(azureManagementAPIHost));
				response = CloudUtility.getResponse(azureManagementAPIHost, "G", urlPath, true, providerId, proxyChecks, null, false, authresult);
				if(!StringUtils.isBlank(response)){
					JSONObject subscription = null;
					try{
						subscription = new JSONObject(response);
						if(StringUtils.isBlank(props.getProperty("TenantID")) && subscription.has("tenantId") && !StringUtils.isBlank(subscription.getString("tenantId"))){
							props.setProperty("TenantID", subscription.getString("tenantId"));
						}
						if(!clientCredentials.isEmpty()){
							// When props already carry both values, they are overwritten with the
							// provider's values only for an existing monitor (resourceId above 0);
							// with resourceId 0 the entered values stay.
							if(!StringUtils.isBlank(props.getProperty("ClientID")) && !StringUtils.isBlank(props.getProperty("AppKey"))){
								if(resourceId > 0){
									if(!props.getProperty("ClientID").equals(clientCredentials.get("ClientID"))){
									props.setProperty("ClientID", clientCredentials.get("ClientID"));
									}
									if(!props.getProperty("AppKey").equals(clientCredentials.get("ClientSecret"))){
										props.setProperty("AppKey", clientCredentials.get("ClientSecret"));
									}
								}
							}else{
								// Otherwise each provider value that is non-blank is copied in,
								// with ClientSecret stored under AppKey.
								if(clientCredentials.containsKey("ClientID") && !StringUtils.isBlank(clientCredentials.get("ClientID"))){
									props.setProperty("ClientID", clientCredentials.get("ClientID"));
								}
								if(clientCredentials.containsKey("ClientSecret") && !StringUtils.isBlank(clientCredentials.get("ClientSecret"))){
									props.setProperty("AppKey", clientCredentials.get("ClientSecret"));
								}
							}
						}												
					}catch(Exception e){
						e.printStackTrace();
						AMLog.debug("AzureResourcesDataCollector::CheckAuthentication()::ProviderID["+providerId+"]::SubscriptionID["+subscriptionID+"]::ResourceId::["+resourceId+"]::Error while parsing subscription response::Reason::"+e.getMessage());
					}
					authenticated = "passed";
				}else{
					// Falls back to a subscription-specific auth-failed message when the request
					// left no error.
					errorMsg = authresult.getProperty("error");
					if(StringUtils.isBlank(errorMsg)){
						errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.authfailed", new String[]{subscriptionID});
					}
				}
			}else if(oauthStatus.contains("No refresh Token")) {
				errorMsg = FormatUtil.getString("am.webclient.gcp.msg.oauth.no.refresh.token");
			}else if(oauthStatus.contains("Access Token expired")) {
				errorMsg = FormatUtil.getString("am.webclient.gcp.msg.oauth.access.token.expired");
			}else{
				errorMsg = oauthStatus;
			}
		} catch (Exception e) {
			e.printStackTrace();
			AMLog.debug("AzureResourcesUtil::CheckAuthentication()::ProviderID["+providerId+"]::SubscriptionID["+subscriptionID+"]::ResourceId::["+resourceId+"]::Error while performing authentication::Reason::"+e.getMessage());
			errorMsg =   FormatUtil.getString("am.webclient.ddb.check.auth")+e.getMessage() ;
		}
		authresult.setProperty(  "authentication" , authenticated);
		// The error is written only on failure, and only when one was produced.
		if(!"passed".equalsIgnoreCase(authenticated) && errorMsg != null) {
			authresult.setProperty( "error", errorMsg );
		}
		return authresult;
	}
	
	/**
	 * Requests a client-credentials token for the tenant's token path on the identity host and
	 * returns access_token, or null. ClientID, AppKey and TenantID must all be non-blank;
	 * otherwise it returns null with no request and no error set. A blank response copies error
	 * and errorResponse from the request properties into props. An exception sets a localized
	 * error containing the exception message. A body without access_token returns null and sets no
	 * error.
	 */
	public static String getAccessToken(Properties props, String resourceId) {
		String accessToken = null;
		if(!StringUtils.isBlank(props.getProperty("ClientID")) && !StringUtils.isBlank(props.getProperty("AppKey")) && !StringUtils.isBlank(props.getProperty("TenantID"))){
			try{
				String tokenUrlPath = AzureResourcesConstants.TOKENURL.replace("##tenantId##", props.getProperty("TenantID"));				
				HashMap<String , Properties> proxyChecks = new HashMap<String, Properties>();
				// Both the resource value and the identity host follow the account type, so
				// gov-cloud credentials go to the gov-cloud endpoints.
				String azureResourceURL = getAzureAccessTokenResourceURLHost(AzureResourcesUtil.getAzureAccountType(props));
				String azureADIdentityHost = getAzureADIdentityAPIHost(AzureResourcesUtil.getAzureAccountType(props));
				proxyChecks.put(azureADIdentityHost, ProxyUtil.proxyCheck(azureADIdentityHost));
				
				Map<String, String> postParams = new HashMap<String, String>();
				postParams.put("grant_type", "client_credentials");
				postParams.put("client_secret", props.getProperty("AppKey"));
				postParams.put("client_id", props.getProperty("ClientID"));
				postParams.put("resource", azureResourceURL);
				
				Properties requestProps = new Properties();
				requestProps.put("PostParams", postParams);
				requestProps.put("toCheckResponseIfError", true);
				
				// The false and 0 arguments hold the OAuth mode and provider id positions used by
				// the other calls, so this request uses no OAuth provider.
				String response = CloudUtility.getResponse(azureADIdentityHost, "P", tokenUrlPath, false, 0L, proxyChecks, postParams, false, requestProps);
				if(!StringUtils.isBlank(response)){
					JSONObject tokenResponse = null;
					try{
						tokenResponse = new JSONObject(response);
						if(tokenResponse.has("access_token") && !tokenResponse.isNull("access_token")){
							accessToken = tokenResponse.getString("access_token");
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}else{
					props.setProperty("error", requestProps.getProperty("error"));
					props.setProperty("errorResponse", requestProps.getProperty("errorResponse"));
				}
			}catch(Exception e){
				e.printStackTrace();
				props.setProperty("error", FormatUtil.getString("am.webclient.azure.vm.servives.accesstoken.failed",new String[]{e.getMessage()}));
				AMLog.debug("AzureResourcesUtil::getAccessToken()[Non-OAuth mode]::ResourceId["+resourceId+"]::Error while getting access token::Reason::"+e.getMessage());			
			}
		}
		return accessToken;
	}
	
	/**
	 * Runs start, stop or restart on the listed VMs and returns one record per VM, keyed by
	 * resource group and VM name. Each record holds RESOURCEID, DISPLAYNAME, ResourceGroupName,
	 * Result (SUCCESS or FAILURE) and Status. resourceIds is comma-separated. The ids are grouped
	 * by parent monitor, so the subscription, credentials and token are resolved once per parent,
	 * from the first child's arguments. A token failure marks every child of that parent FAILURE,
	 * with the token error as status.
	 */
	@Override
	public HashMap<String, HashMap<String, String>> triggerVMAction(String resourceIds, String action, String monitorType){
		HashMap<String, HashMap<String, String>> vmActionPerformedDetails = new HashMap<>();
		
		try {
				Map<String, List<String>> parentMappedChildResourceIds = new HashMap<String, List<String>>();
				// Each id must parse as an int; a non-numeric id aborts the whole call with an
				// empty result, because grouping runs before any action.
				for(String resourceId: resourceIds.split(",")) {
					String parentId = DBUtil.getParentID(Integer.parseInt(resourceId), AzureResourcesConstants.MICROSOFTAZURE);
					List<String> childResourceIds = (parentMappedChildResourceIds.containsKey(parentId)) ? parentMappedChildResourceIds.get(parentId) : new ArrayList<String>();
					childResourceIds.add(resourceId);
					parentMappedChildResourceIds.put(parentId, childResourceIds);
				}
				
				for(Map.Entry<String, List<String>> parentChildMappedList : parentMappedChildResourceIds.entrySet()) {
					
					List<String> childResourceIds = parentChildMappedList.getValue();
					if(childResourceIds == null || childResourceIds.isEmpty()) {
						continue;
					}
					
					
					String resId = childResourceIds.get(0);
					HashMap<String, Properties> tempMap = new HashMap<String, Properties>();
					// The first child's arguments are cached in tempMap, so its iteration in the
					// loop below reuses them instead of loading them again.
					Properties discoverArgs = NewMonitorUtil.getArgsasProps(monitorType, resId);//Getting the subscription ID from parent monitor property.
					String subscriptionId = discoverArgs.getProperty("SubscriptionID");
					tempMap.put(resId, discoverArgs);
					
					//Selecting the Azure host based on the account type.
					String azureManagementAPIHost = getAzureManagementAPIHost(AzureResourcesUtil.getAzureAccountType(discoverArgs));
					
					//Generating Access Token.
					String discoveryMode = discoverArgs.getProperty("DiscoveryMode");
					// The mode and credentials come from the first child only; the other children
					// of the same parent share them.
					Boolean isOAuthMode = (discoveryMode != null && "AzureOAuth".equalsIgnoreCase(discoveryMode));
					
					String accessToken = null;
					String providerId = null;
					String invalidAccessToken = null;
					if(isOAuthMode){
						providerId = discoverArgs.getProperty("OAuthVal");
					}else{
						accessToken = getAccessToken(discoverArgs, resId);
						if(StringUtils.isBlank(accessToken)){
							invalidAccessToken = discoverArgs.getProperty("error");
							if(StringUtils.isBlank(invalidAccessToken)){
								invalidAccessToken = FormatUtil.getString("am.webclient.azure.failed.accesstoken");
							}
						}
					}

					for(String resourceId: childResourceIds) {
							
						if(StringUtils.isBlank(resourceId)) {
							continue;
						}

						String status = null;
						String action_result = "FAILURE";
							
						HashMap<String, String> record = new HashMap<>();
						record.put("RESOURCEID", resourceId);
							
						// Children after the first load their own arguments, used only for the VM
						// name and resource group.
						Properties childProps = (tempMap.containsKey(resourceId)) ? tempMap.get(resourceId) : NewMonitorUtil.getArgsasProps(monitorType, resourceId);
						//Getting necessary details for API.
						String vmName = childProps.getProperty("VMName");
						String resourceGroupName = childProps.getProperty("ResourceGroupName");

						record.put("DISPLAYNAME", vmName);
						record.put("ResourceGroupName", resourceGroupName);
	
						try {
							if(StringUtils.isBlank(invalidAccessToken)){
	
								// The API verb is the lower-cased action, except Stop, which maps
								// to deallocate; for example, Restart becomes restart and Stop
								// becomes deallocate.
								String actionTextForAPI = action.toLowerCase();//start is same between console and API but other modes are different, so we are handling those cases here.
								if("Stop".equalsIgnoreCase(action)){
									actionTextForAPI = "deallocate";
								}
								
								String urlPath = AzureResourcesConstants.URL_VMACTION;
	
								urlPath = urlPath
										.replace("##subscriptionId##", subscriptionId)
										.replace("##resourceGroupName##", resourceGroupName)
										.replace("##vmName##", vmName)
										.replace("##action##", actionTextForAPI);
	
								HashMap<String, String> headers = new HashMap<String, String>();
								String asyncResponse = null;
	
								Properties props = new Properties();
								props.put("toCheckResponseIfError", true);
	
								HashMap<String, Properties> proxyChecks = new HashMap<String, Properties>();
								proxyChecks.put(azureManagementAPIHost, ProxyUtil.proxyCheck(azureManagementAPIHost));
	
								// Non-OAuth requests carry the Bearer header, while OAuth requests
								// pass the provider id instead. With neither a token nor a
								// provider id, no request is made and the record stays FAILURE
								// with a null status.
								if(!StringUtils.isBlank(accessToken)){ // Making the request call in non_OAuth mode.
									headers.put("Authorization", "Bearer " + accessToken);
									props.put("RequestHeaders", headers);
									asyncResponse = CloudUtility.getResponse(azureManagementAPIHost, "P", urlPath, false, -1, proxyChecks, null, false, props);
								}else if(!StringUtils.isBlank(providerId)){ // Making the request call in OAuth mode.
									asyncResponse = CloudUtility.getResponse(azureManagementAPIHost, "P", urlPath, true, Long.parseLong(providerId), proxyChecks, null, false, props);
								}
								
								//handling success response by API.
								if(asyncResponse != null && asyncResponse.isEmpty() && StringUtils.isBlank(props.getProperty("error"))) {
									action_result = "SUCCESS";
									if("start".equalsIgnoreCase(action)){
										status = FormatUtil.getString("Starting");
									}else if("stop".equalsIgnoreCase(action)){
										status = FormatUtil.getString("Stopping");
									}else if("restart".equalsIgnoreCase(action)){
										status = FormatUtil.getString("Restarting");
									}
								}else if(!StringUtils.isBlank(props.getProperty("error"))){//Handling failure response by API.
									// The raw error text is used unless the error body holds a
									// message, which then replaces it.
									status = props.getProperty("error");
									String errorResponse = props.getProperty("errorResponse");
									JSONObject jsonObject = null;
							
									if(!StringUtils.isBlank(errorResponse)){
										try {
											jsonObject = new JSONObject(errorResponse);
											
											if(jsonObject != null && jsonObject.has("error")){
												JSONObject error = jsonObject.getJSONObject("error");
												if(error != null && error.has("message") && error.get("message") != null) {
													status = error.getString("message");
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}	
								}
							}else{
								status = invalidAccessToken;
							}
	
						} catch (Exception e) {
							e.printStackTrace();
							AMLog.debug("AzureResourceUtil::["+monitorType+"]::performAction()::Action::["+action+"]::ResourceId::["+resourceId+"]::Error while executing the action::Reason::"+e.getMessage());
							status = FormatUtil.getString("am.webclient.cloud.triggerinstance.exception", new String[] {action, e.getMessage()});
						}

						record.put("Result", action_result);
						record.put("Status", status);
						
						// Records are keyed by resource group and VM name joined with an
						// underscore, so two ids that resolve to the same pair keep only the later
						// record.
						vmActionPerformedDetails.put(resourceGroupName+"_"+vmName, record);
					}
				}
			
		} catch (Exception e) {
			AMLog.debug("AzureResourceUtil::["+monitorType+"]::performAction()::Action::["+action+"]::ResourceIds::["+resourceIds+"]::Error while executing the action::Reason::"+e.getMessage());
			e.printStackTrace();
		}
		return vmActionPerformedDetails;
	}
	
	/**
	 * Pulls message and code from a nested error object. Each key, Message or Code, is added only
	 * when non-blank, so the map is empty for a blank, unparsable or differently shaped body.
	 */
	public static HashMap<String,String> getErrorCodeAndMessageFromResponse(String errorResponse){
		HashMap<String,String> output = new HashMap<String,String>();
		JSONObject jsonObject = null;
		String message = null;
		String code = null;
		try {
			if (!StringUtils.isBlank(errorResponse)) {
				jsonObject = new JSONObject(errorResponse);
				if (jsonObject != null) {
					JSONObject error = jsonObject.optJSONObject("error");
					if (error != null) {
						message = error.optString("message");
						if(!StringUtils.isBlank(message)){
							output.put("Message", message);
						}
						code = error.optString("code");
						if(!StringUtils.isBlank(code)){
							output.put("Code", code);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return output;
	}
	
	/**
	 * Returns whole days from startDate to now in the system time zone, or -1 if the text does not
	 * match dd-M-yyyy HH:mm:ss. toDays truncates, so a start 36 hours ago gives 1, and a start
	 * more than a day ahead gives a negative count.
	 */
	public static long calculateAge(String startDate , long resourceID){
		
		long days = -1;
		try{
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-M-yyyy HH:mm:ss");
			LocalDateTime currentDate = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneId.systemDefault()).toLocalDateTime();
			LocalDateTime startedDate = LocalDateTime.parse(startDate, formatter);
			days = Duration.between(startedDate, currentDate).toDays();
		}catch(Exception e){
			AMLog.debug("AzureResourceUtil::AzureKubernetesService::ResID::"+resourceID+"::calculateAge()::Exception while calculating the age for pod/container.\nException::"+e.getMessage());
		}
		
		return days;
	}
	
	/**
	 * Validates the selected services against the global services, dropping unknown ones,
	 * and normalizes the Azure account type.
	 * 
	 * @param props
	 */
	public static void validateAndSetMonitorArguments(Properties props) {
		/**
		 * Validation for resource categories
		 */
		String selectedServices = props.getProperty("AzureServices");

		// Keeps each requested service that occurs in the supported-services string. The test is a
		// substring match, so a requested name also passes if it is part of a supported name. For
		// example, a request listing one supported name and one unknown name keeps only the
		// supported one. If none survive, or none were given, every supported service is selected.
		if(selectedServices != null && !selectedServices.isEmpty()) {
			StringJoiner services = new StringJoiner(",");
			String globalResourceCategories = AzureResourcesConstants.AZURE_SUPPORTEDSERVICES;
			for(String service : selectedServices.split(",")) {
				if(globalResourceCategories.contains(service)) {
					services.add(service);
				}
			}
			props.setProperty("AzureServices", services.toString());
			if(props.getProperty("AzureServices").isEmpty()) {
				props.setProperty("AzureServices", globalResourceCategories);
			}
		} else {
			String allService = AzureResourcesConstants.AZURE_SUPPORTEDSERVICES;
			props.setProperty("AzureServices",allService);
			
		}
		
		// Normalizes the account type, ignoring case, to one of the two constants, and uses global
		// for null or unknown values, so the exact-match helpers above receive the canonical
		// spelling.
		if(AzureResourcesConstants.AZURE_GLOBAL_ACCOUNT_TYPE.equalsIgnoreCase(props.getProperty("AzureAccountType"))){
			props.setProperty("AzureAccountType",AzureResourcesConstants.AZURE_GLOBAL_ACCOUNT_TYPE);
		}else if(AzureResourcesConstants.AZURE_GOVCLOUD_ACCOUNT_TYPE.equalsIgnoreCase(props.getProperty("AzureAccountType"))){
			props.setProperty("AzureAccountType",AzureResourcesConstants.AZURE_GOVCLOUD_ACCOUNT_TYPE);
		}else{
			props.setProperty("AzureAccountType",AzureResourcesConstants.AZURE_GLOBAL_ACCOUNT_TYPE);
		}
	}
	
	/**
	 * Gathers the items from a list response's value array and follows nextLink pages until a page
	 * has no link or a page request returns blank. Each next link is cut to its path from
	 * /subscriptions onward and requested on the given host with the same auth settings and
	 * properties. On any exception, the items gathered so far are returned; a null response object
	 * gives an empty array.
	 */
	public static JSONArray getJSONArrayOfResourcesFromRequest(JSONObject responseObject, Properties apiProps, String hostname, boolean isOAuthMode, long providerId, HashMap<String, Properties> proxyChecks, long resourceId) {
		
		JSONArray vmList = new JSONArray();
		if(responseObject != null) {
			
			try {
				String responseString = "";
				boolean isNextLinkAvailable = false;
				do {
					isNextLinkAvailable = false;
					// A page whose value is blank or missing ends the loop without its nextLink
					// being read.
					if(!StringUtils.isBlank(responseObject.optString("value"))) {
						copyContentstoJsonArray(vmList, responseObject.optJSONArray("value"));
						String nextLink = responseObject.optString("nextLink");
						
						if(!StringUtils.isBlank(nextLink)) {
							// A nextLink without /subscriptions makes indexOf return -1, so
							// substring throws and the loop ends through the catch.
							String nextAPILink = nextLink.substring(nextLink.indexOf("/subscriptions"));
							responseString = CloudUtility.getResponse(hostname, "G", nextAPILink, isOAuthMode, providerId, proxyChecks, null, true, apiProps);
							if(!StringUtils.isBlank(responseString)) {
								responseObject = new JSONObject(responseString);
								isNextLinkAvailable = true;		
							}
						}
					}
				}while(isNextLinkAvailable);
				
			} catch (Exception e) {
				AMLog.debug("Azure::MicrosoftAzure::ResID::"+ resourceId +"::getJSONArrayOfResourcesFromRequest()::Error in parsing resources from API::Message="+e.getMessage());
				e.printStackTrace();
			}
		}
		return vmList;
	}

	
	/**
	 * Appends each element of sourceArray that is a JSON object to destinationArray, keeping their
	 * order; any other element is logged and skipped.
	 */
	public static void copyContentstoJsonArray(JSONArray destinationArray, JSONArray sourceArray) {
		for(int i=0; i < sourceArray.length(); i++) {
			try {
				destinationArray.put(sourceArray.getJSONObject(i));
			} catch (Exception e) {
				AMLog.debug("Azure::MicrosoftAzure::copyContentstoJsonArray()::Unable to get JSON Object from source Array::Message="+e.getMessage());
				e.printStackTrace();
			}
		}
	}
}
