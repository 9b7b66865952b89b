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

	private static String getConfigValue(String tableName, String key) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT VALUE FROM " + tableName + " WHERE NAME=?");
			ps.setString(1, key);
			rs = AMConnectionPool.executeQuery(ps);
			if (rs.next()) {
				return rs.getString("VALUE");
			}
		} catch (Exception ex) {
			AMLog.debug("DBUtil :: getConfigValue() :: Exception while reading " + key + " from " + tableName + ". Error Message :: " + ex.getMessage());
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return null;
	}
}
