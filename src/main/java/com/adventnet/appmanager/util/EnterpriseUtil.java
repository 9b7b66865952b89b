package com.adventnet.appmanager.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The edition (am.edition: PROFESSIONAL, ENTERPRISE or CLOUD; PROFESSIONAL by default) and the server
 * type (am.server.type: ADMIN, MANAGED or STANDALONE; STANDALONE by default) from the settings.
 */
public class EnterpriseUtil {

	public static final String ADMIN_SERVER = "ADMIN";

	public static String getServerType() {
		String serverType = AppManagerUtil.getString("am.server.type");
		return serverType == null || serverType.trim().isEmpty() ? "STANDALONE" : serverType.trim().toUpperCase();
	}

	public static boolean isAdminServer() {
		return ADMIN_SERVER.equals(getServerType());
	}

	public static boolean isProfEdition() {
		return "PROFESSIONAL".equals(getEdition());
	}

	public static boolean isCloudEdition() {
		return "CLOUD".equals(getEdition());
	}

	private static String getEdition() {
		String edition = AppManagerUtil.getString("am.edition");
		return edition == null || edition.trim().isEmpty() ? "PROFESSIONAL" : edition.trim().toUpperCase();
	}

	/**
	 * Form URL encoding (a space becomes +); null gives an empty text.
	 */
	public static String encodeString(String value) {
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
