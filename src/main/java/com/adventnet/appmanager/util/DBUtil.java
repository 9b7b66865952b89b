package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DBUtil {

	/**
	 * The value of the global configuration key, null when the key is absent.
	 */
	public static String getGlobalConfigValue(String key) {
		return getConfigValue("AM_GLOBALCONFIG", key);
	}

	public static boolean getGlobalConfigValueasBoolean(String key) {
		return "true".equalsIgnoreCase(getGlobalConfigValue(key));
	}

	public static boolean hasGlobalConfigValue(String key) {
		return getGlobalConfigValue(key) != null;
	}

	public static boolean getServerConfigValueasBoolean(String key) {
		return "true".equalsIgnoreCase(getConfigValue("AM_SERVERCONFIG", key));
	}

	/**
	 * The RESOURCEID of the monitor with that RESOURCENAME, null when there is none.
	 */
	public static String getResourceIdForResourceName(String resourceName) {
		return queryValue("SELECT RESOURCEID FROM AM_MANAGEDOBJECT WHERE RESOURCENAME=?", resourceName);
	}

	private static String getConfigValue(String tableName, String key) {
		return queryValue("SELECT VALUE FROM " + tableName + " WHERE NAME=?", key);
	}

	/**
	 * The first column of the first row of a query with one text parameter; null when it has none.
	 */
	private static String queryValue(String query, String param) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement(query);
			ps.setString(1, param);
			rs = AMConnectionPool.executeQuery(ps);
			if (rs.next()) {
				return rs.getString(1);
			}
		} catch (Exception ex) {
			AMLog.debug("DBUtil :: queryValue() :: Exception while reading " + param + " :: " + query + ". Error Message :: " + ex.getMessage());
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return null;
	}
}
