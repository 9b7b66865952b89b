/*
 * Deletes each given monitor with four statements in turn: its argument-table row, every
 * parent-child link where it is the child or the parent, its attribute data, and last its
 * AM_MANAGEDOBJECT row.
 */
package com.adventnet.appmanager.server.framework.datacollection;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.NewMonitorUtil;

import java.sql.PreparedStatement;
import java.util.Properties;

public class DataCollectionDBUtil {

	/**
	 * Removes the monitors of the type with their arguments, parent links and attribute values.
	 */
	public static void deleteMonitor(String[] resourceIds, Properties options, String type) {
		String[] deletes = {"DELETE FROM " + NewMonitorUtil.getArgsTableName(type) + " WHERE RESOURCEID=?",
				"DELETE FROM AM_PARENTCHILDMAPPER WHERE CHILDID=? OR PARENTID=?",
				"DELETE FROM AM_ATTRIBUTEDATA WHERE RESOURCEID=?",
				"DELETE FROM AM_MANAGEDOBJECT WHERE RESOURCEID=?"};
		for (String resourceId : resourceIds) {
			for (String delete : deletes) {
				PreparedStatement ps = null;
				try {
					ps = AMConnectionPool.getPreparedStatement(delete);
					// Binds the same trimmed id to every placeholder, so the mapper delete gets it
					// twice, once for CHILDID and once for PARENTID.
					for (int i = 1; i <= ps.getParameterMetaData().getParameterCount(); i++) {
						ps.setLong(i, Long.parseLong(resourceId.trim()));
					}
					AMConnectionPool.executeUpdateStmt(ps);
				} catch (Exception ex) {
					// A failure is logged and the remaining deletes still run. The Deleted line
					// below is written either way.
					AMLog.debug("DataCollectionDBUtil :: deleteMonitor() :: Exception while deleting " + resourceId + " (" + type + ") :: " + ex.getMessage());
				} finally {
					AMConnectionPool.closePreparedStatement(ps);
				}
			}
			AMLog.debug("DataCollectionDBUtil :: deleteMonitor() :: Deleted the monitor " + resourceId + " (" + type + ")");
		}
	}
}
