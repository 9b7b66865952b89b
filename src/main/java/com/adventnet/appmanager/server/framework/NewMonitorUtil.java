/*
 * Gathers a monitor's stored arguments as Properties. getArgsasProps finds the parent monitors in
 * AM_PARENTCHILDMAPPER, reads each parent's row and then the monitor's own row from the per-type
 * table that getArgsTableName names, and layers them so later rows override earlier ones.
 */
package com.adventnet.appmanager.server.framework;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.Constants;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Properties;

public class NewMonitorUtil {

	/**
	 * The table that holds the arguments of monitors of the type: AM_ARGS_<type id>.
	 */
	public static String getArgsTableName(String type) {
		// An unknown type makes getTypeId return null, which gives the table name AM_ARGS_null.
		return "AM_ARGS_" + Constants.getTypeId(type);
	}

	/**
	 * The monitor's arguments, over those of its parent monitors.
	 */
	public static Properties getArgsasProps(String type, String resourceId) {
		Properties args = new Properties();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT m.PARENTID, o.TYPE FROM AM_PARENTCHILDMAPPER m JOIN AM_MANAGEDOBJECT o ON o.RESOURCEID=m.PARENTID WHERE m.CHILDID=?");
			ps.setLong(1, Long.parseLong(resourceId));
			rs = AMConnectionPool.executeQuery(ps);
			while (rs.next()) {
				args.putAll(readArgs(rs.getString("TYPE"), rs.getLong("PARENTID")));
			}
			// The monitor's own row is read last so that its values override a parent's. For
			// example, a parent's port 80 and the child's 8080 leave 8080. Among several parents,
			// the later row wins.
			args.putAll(readArgs(type, Long.parseLong(resourceId)));
		} catch (Exception ex) {
			// A resourceId that is not a number, or a failed query, ends the reading here, and the
			// values gathered so far are returned.
			AMLog.debug("NewMonitorUtil :: getArgsasProps() :: Exception while reading the arguments of " + resourceId + " (" + type + ") :: " + ex.getMessage());
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return args;
	}

	private static Properties readArgs(String type, long resourceId) throws Exception {
		Properties args = new Properties();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT * FROM " + getArgsTableName(type) + " WHERE RESOURCEID=?");
			ps.setLong(1, resourceId);
			rs = AMConnectionPool.executeQuery(ps);
			if (rs.next()) {
				ResultSetMetaData columns = rs.getMetaData();
				for (int i = 1; i <= columns.getColumnCount(); i++) {
					// Null columns are skipped, so they keep a parent's value instead of clearing
					// it. Only the first matching row is read.
					if (rs.getString(i) != null) {
						args.setProperty(columns.getColumnLabel(i), rs.getString(i));
					}
				}
			}
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return args;
	}
}
