package com.adventnet.appmanager.cloud.utils;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.AppManagerUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.OAuthProviderUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The HTTP requests of the cloud monitors.
 */
public class CloudUtility {

	/**
	 * Sends a GET ("G") or POST ("P") to https://host + path, or to am.cloud.endpoint + path when
	 * that setting is set. The headers come from requestProps' RequestHeaders, or, in OAuth mode, the
	 * provider's bearer token; postParams are sent as a form. Returns the body ("" for an empty
	 * one); on a failure it returns null and sets error and errorResponse (the raw body) in
	 * requestProps, which every call clears first.
	 */
	public static String getResponse(String host, String method, String path, boolean isOAuthMode, long providerId, HashMap<String, Properties> proxyChecks,
			Map<String, String> postParams, boolean isNextLink, Properties requestProps) {
		requestProps.remove("error");
		requestProps.remove("errorResponse");
		HttpURLConnection connection = null;
		try {
			String endpoint = AppManagerUtil.getString("am.cloud.endpoint");
			URL url = new URL((endpoint != null && !endpoint.trim().isEmpty() ? endpoint.trim() : "https://" + host) + path);
			Properties proxyProps = proxyChecks != null ? proxyChecks.get(host) : null;
			if (proxyProps != null && proxyProps.getProperty("host") != null) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyProps.getProperty("host"), Integer.parseInt(proxyProps.getProperty("port", "80"))));
				connection = (HttpURLConnection) url.openConnection(proxy);
				if (proxyProps.getProperty("username") != null) {
					String credentials = proxyProps.getProperty("username") + ":" + proxyProps.getProperty("password", "");
					connection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
				}
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			if (isOAuthMode) {
				connection.setRequestProperty("Authorization", "Bearer " + OAuthProviderUtil.getOAuthProviderDetails(providerId).getJSONObject(0).optString("AccessToken"));
			} else if (requestProps.get("RequestHeaders") instanceof Map) {
				for (Map.Entry<?, ?> header : ((Map<?, ?>) requestProps.get("RequestHeaders")).entrySet()) {
					connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
				}
			}
			if ("P".equals(method)) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				StringBuilder form = new StringBuilder();
				if (postParams != null) {
					for (Map.Entry<String, String> param : postParams.entrySet()) {
						form.append(form.length() > 0 ? "&" : "").append(EnterpriseUtil.encodeString(param.getKey())).append("=").append(EnterpriseUtil.encodeString(param.getValue()));
					}
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				}
				try (OutputStream out = connection.getOutputStream()) {
					out.write(form.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = connection.getResponseCode();
			if (status >= 200 && status < 300) {
				return readBody(connection.getInputStream());
			}
			requestProps.setProperty("error", "HTTP " + status + " " + connection.getResponseMessage());
			requestProps.setProperty("errorResponse", readBody(connection.getErrorStream()));
			AMLog.debug("CloudUtility :: getResponse() :: " + method + " " + host + path + " :: " + requestProps.getProperty("error"));
		} catch (Exception ex) {
			requestProps.setProperty("error", String.valueOf(ex.getMessage()));
			requestProps.setProperty("errorResponse", "");
			AMLog.debug("CloudUtility :: getResponse() :: " + method + " " + host + path + " :: Exception :: " + ex);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	/**
	 * An RFC 3339 time as dd-M-yyyy HH:mm:ss in the server's time zone; any other text unchanged.
	 */
	public static String dateFormat(String time, String monitorType, long resourceId, String cloudType) {
		try {
			return new SimpleDateFormat("dd-M-yyyy HH:mm:ss").format(Date.from(OffsetDateTime.parse(time).toInstant()));
		} catch (Exception ex) {
			return time;
		}
	}

	/**
	 * Bytes from a Kubernetes quantity (Ki, Mi, Gi, Ti, Pi, Ei or k, M, G, T, P, E suffixes);
	 * -1 for a text that is not one.
	 */
	public static long convertingToByte(String quantity, String monitorType, long resourceId, String cloudType) {
		String[] suffixes = {"Ki", "Mi", "Gi", "Ti", "Pi", "Ei", "k", "M", "G", "T", "P", "E"};
		try {
			for (int i = 0; i < suffixes.length; i++) {
				if (quantity.endsWith(suffixes[i])) {
					double unit = i < 6 ? Math.pow(1024, i + 1) : Math.pow(1000, i - 5);
					return Math.round(Double.parseDouble(quantity.substring(0, quantity.length() - suffixes[i].length())) * unit);
				}
			}
			return Math.round(Double.parseDouble(quantity));
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Bytes in units of 1024^power, to two decimal places; -1 for a negative count.
	 */
	public static double memoryConvertion(int power, long bytes, String monitorType, long resourceId, String cloudType) {
		return bytes < 0 ? -1 : Math.round(bytes / Math.pow(1024, power) * 100) / 100d;
	}

	/**
	 * dividend / divisor; -1 when the divisor is not positive or the dividend is negative.
	 */
	public static double checkAndDivideValues(int dividend, int divisor, String monitorType, long resourceId, String cloudType) {
		return divisor > 0 && dividend >= 0 ? (double) dividend / divisor : -1;
	}

	private static String readBody(InputStream in) throws java.io.IOException {
		if (in == null) {
			return "";
		}
		try (InputStream body = in) {
			return new String(body.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * True while the access token's expiry time is in the future.
	 */
	public static boolean validateAccessToken(Timestamp expiryTime, long resourceId) {
		return expiryTime != null && expiryTime.getTime() > System.currentTimeMillis();
	}

	/**
	 * Gets a new access token for the OAuth provider with its refresh token, at the provider's token
	 * URL, and stores it.
	 */
	public static void refreshAccessToken(long providerId, long resourceId) {
		try {
			JSONObject form = OAuthProviderUtil.getOAuthProviderFormValues(providerId, "authCode");
			JSONObject provider = OAuthProviderUtil.getOAuthProviderDetails(providerId).getJSONObject(0);
			URL tokenUrl = new URL(form.getString("TokenUri"));
			Map<String, String> postParams = new HashMap<>();
			postParams.put("grant_type", "refresh_token");
			postParams.put("refresh_token", provider.getString("RefreshToken"));
			postParams.put("client_id", form.optString("ClientID"));
			postParams.put("client_secret", form.optString("ClientSecret"));
			JSONObject requestParams = new JSONObject(AMSecurityUtil.decodeHTML(form.optString("AccTokenReqParams", "{}")));
			for (String name : requestParams.keySet()) {
				postParams.put(name, requestParams.getString(name));
			}
			Properties requestProps = new Properties();
			String response = getResponse(tokenUrl.getHost(), "P", tokenUrl.getPath(), false, 0L, null, postParams, false, requestProps);
			if (response == null || response.isEmpty()) {
				AMLog.debug("CloudUtility :: refreshAccessToken() :: Provider " + providerId + " :: ResourceID " + resourceId + " :: " + requestProps.getProperty("error") + " :: " + requestProps.getProperty("errorResponse"));
				return;
			}
			JSONObject token = new JSONObject(response);
			Timestamp expiry = new Timestamp(System.currentTimeMillis() + token.optLong("expires_in", 3600) * 1000);
			OAuthProviderUtil.updateAccessToken(providerId, token.getString("access_token"), expiry, token.optString("refresh_token", provider.getString("RefreshToken")));
		} catch (Exception ex) {
			AMLog.debug("CloudUtility :: refreshAccessToken() :: Provider " + providerId + " :: ResourceID " + resourceId + " :: Exception :: " + ex.getMessage());
		}
	}
}
