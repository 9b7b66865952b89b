package com.adventnet.appmanager.util;

public class ExtProdUtil {

	/**
	 * True when useproxy is on and a proxy host is set.
	 */
	public static boolean isProxyConfigured() {
		return DBUtil.getGlobalConfigValueasBoolean("useproxy") && ProxyUtil.getProxyProps().getProperty("host", "").length() > 0;
	}
}
