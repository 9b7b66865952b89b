package com.adventnet.appmanager.util;

import HTTPClient.HTTPConnection;

import java.util.Properties;

public class ProxyUtil {

	/**
	 * The proxy of the global settings: host, port, username and password (unset ones are left out).
	 */
	public static Properties getProxyProps() {
		Properties proxyProps = new Properties();
		String[][] settings = {{"host", "proxyhost"}, {"port", "proxyport"}, {"username", "proxyuser"}, {"password", "proxypassword"}};
		for (String[] setting : settings) {
			String value = DBUtil.getGlobalConfigValue(setting[1]);
			if (value != null) {
				proxyProps.setProperty(setting[0], value);
			}
		}
		return proxyProps;
	}

	/**
	 * The proxy to use for the host; empty when useproxy is off or the host is not to be proxied.
	 */
	public static Properties proxyCheck(String host) {
		if (!DBUtil.getGlobalConfigValueasBoolean("useproxy") || HTTPConnection.matchNonProxy(host)) {
			return new Properties();
		}
		return getProxyProps();
	}
}
