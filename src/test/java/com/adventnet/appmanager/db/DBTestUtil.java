package com.adventnet.appmanager.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** Plain SQL for the tests' own set-up and checks. */
public class DBTestUtil {

	/** The first column of each row, as text. */
	public static List<String> column(String sql, Object... params) throws Exception {
		List<String> values = new ArrayList<>();
		PreparedStatement ps = prepare(sql, params);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			values.add(rs.getString(1));
		}
		AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		return values;
	}

	public static void update(String sql, Object... params) throws Exception {
		PreparedStatement ps = prepare(sql, params);
		ps.executeUpdate();
		ps.close();
	}

	/** Removes the monitor and its child monitors with their arguments, links and attribute values. */
	public static void deleteMonitors(long resourceId) throws Exception {
		String monitors = "RESOURCEID=" + resourceId + " OR RESOURCEID IN (SELECT CHILDID FROM AM_PARENTCHILDMAPPER WHERE PARENTID=" + resourceId + ")";
		for (String typeId : column("SELECT TYPEID FROM AM_MONITORTYPES")) {
			update("DELETE FROM AM_ARGS_" + typeId + " WHERE " + monitors);
		}
		update("DELETE FROM AM_ATTRIBUTEDATA WHERE " + monitors);
		update("DELETE FROM AM_MANAGEDOBJECT WHERE " + monitors);
		update("DELETE FROM AM_PARENTCHILDMAPPER WHERE PARENTID=" + resourceId);
	}

	private static PreparedStatement prepare(String sql, Object... params) throws Exception {
		PreparedStatement ps = AMConnectionPool.getPreparedStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}
}
