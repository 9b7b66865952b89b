/*
 * Reads boolean flags of instances and applications from the AM_APMINSIGHT tables and records
 * instance events. Each flag query casts its column to text, which readFlag parses, with a
 * per-flag default for a missing row. markEvent inserts one timestamped row and logs a failure
 * rather than throwing it.
 */
package com.calvodex.apminsight.server.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.util.DBUtil;
import com.calvodex.apminsight.common.logging.APMInsightLogger;

import java.sql.PreparedStatement;
import java.util.logging.Level;

public class InsightUtilApi {

	public static boolean isUnManaged(Long instanceId) {
		// The default of true means an instance with no row counts as managed, so this returns
		// false for it.
		return !readFlag("SELECT CAST(MANAGED AS VARCHAR) FROM AM_APMINSIGHT_INSTANCES WHERE INSTANCEID=?", instanceId, true);
	}

	public static boolean isUnderMaintenance(Long instanceId) {
		// An instance with no row counts as not under maintenance.
		return readFlag("SELECT CAST(MAINTENANCE AS VARCHAR) FROM AM_APMINSIGHT_INSTANCES WHERE INSTANCEID=?", instanceId, false);
	}

	/**
	 * Whether the application runs in an environment that scales its instances automatically.
	 */
	public static boolean isAutoScaleSupported(Long applicationId, String environment) {
		return readFlag("SELECT CAST(AUTOSCALE AS VARCHAR) FROM AM_APMINSIGHT_APPLICATIONS WHERE APPLICATIONID=?", applicationId, false);
	}

	public static void markEvent(Long instanceId, Long applicationId, APMInsightUtil.APMEvent event) {
		PreparedStatement ps = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("INSERT INTO AM_APMINSIGHT_EVENTS (INSTANCEID, APPLICATIONID, EVENT, EVENTTIME) VALUES (?,?,?,?)");
			ps.setLong(1, instanceId);
			ps.setLong(2, applicationId);
			ps.setString(3, event.name());
			// The event time is this server's clock, in epoch milliseconds, at the moment of
			// insert.
			ps.setLong(4, System.currentTimeMillis());
			AMConnectionPool.executeUpdateStmt(ps);
		} catch (Exception ex) {
			APMInsightLogger.getLogger().log(Level.WARNING, "Unable to mark the event " + event + " for the instance " + instanceId, ex);
		} finally {
			AMConnectionPool.closePreparedStatement(ps);
		}
	}

	/**
	 * The flag the query reads (as text), or the default when there is no such row.
	 */
	private static boolean readFlag(String query, Long id, boolean defaultValue) {
		String flag = DBUtil.queryValue(query, id);
		// Only the text "true", in any letter case, reads as true; any other non-null text, such
		// as "1", reads as false.
		return flag == null ? defaultValue : Boolean.parseBoolean(flag);
	}
}
