package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class Constants {

	/**
	 * The id of a monitor type, from AM_MONITORTYPES; null when the type is unknown.
	 */
	public static String getTypeId(String type) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT TYPEID FROM AM_MONITORTYPES WHERE TYPENAME=?");
			ps.setString(1, type);
			rs = AMConnectionPool.executeQuery(ps);
			if (rs.next()) {
				return rs.getString("TYPEID");
			}
		} catch (Exception ex) {
			AMLog.debug("Constants :: getTypeId() :: Exception while looking up the type " + type + " :: " + ex.getMessage());
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return null;
	}
}
