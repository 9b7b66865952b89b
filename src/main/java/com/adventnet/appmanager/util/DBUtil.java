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

	/**
	 * The parent monitor of that type of the child monitor, null when it has none.
	 */
	public static String getParentID(int childId, String parentType) {
		return queryValue("SELECT m.PARENTID FROM AM_PARENTCHILDMAPPER m JOIN AM_MANAGEDOBJECT o ON o.RESOURCEID=m.PARENTID WHERE m.CHILDID=? AND o.TYPE=?", childId, parentType);
	}

	private static String getConfigValue(String tableName, String key) {
		return queryValue("SELECT VALUE FROM " + tableName + " WHERE NAME=?", key);
	}

	/**
	 * The first column of the first row of a query with its parameters; null when it has none.
	 */
	public static String queryValue(String query, Object... params) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement(query);
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			rs = AMConnectionPool.executeQuery(ps);
			if (rs.next()) {
				return rs.getString(1);
			}
		} catch (Exception ex) {
			AMLog.debug("DBUtil :: queryValue() :: Exception while reading " + java.util.Arrays.toString(params) + " :: " + query + ". Error Message :: " + ex.getMessage());
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return null;
	}
}
