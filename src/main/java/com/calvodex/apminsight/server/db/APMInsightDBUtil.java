/*
 * Reads applications and instances from the AM_APMINSIGHT tables over pooled prepared statements.
 * getApplications runs one left-joined query that serves both a single application and all of
 * them, grouping instance ids by application. getInstanceRow reads one instance's last
 * communication time and cloud flag, which the two public instance methods unpack. Each read logs
 * its failure and closes its statement, so callers get an empty or partial map, 0, or null instead
 * of an exception.
 */
package com.calvodex.apminsight.server.db;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class APMInsightDBUtil {

	/**
	 * The application with its instances; null when there is no such application.
	 */
	public static ApplicationInfo getApplicationInfo(Long applicationId) {
		// A null id reads every application and then finds nothing under null, so it yields null,
		// as a missing id or a failed read does.
		return getApplications(applicationId).get(applicationId);
	}

	public static Map<Long, ApplicationInfo> getAllApplicationInfo() {
		return getApplications(null);
	}

	private static Map<Long, ApplicationInfo> getApplications(Long applicationId) {
		Map<Long, List<Long>> instances = new HashMap<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// The id is bound twice. When it is null, CAST(? AS BIGINT) IS NULL matches every row;
			// otherwise the second parameter limits the rows to one application.
			ps = AMConnectionPool.getPreparedStatement("SELECT a.APPLICATIONID, i.INSTANCEID FROM AM_APMINSIGHT_APPLICATIONS a "
					+ "LEFT JOIN AM_APMINSIGHT_INSTANCES i ON i.APPLICATIONID=a.APPLICATIONID WHERE (CAST(? AS BIGINT) IS NULL OR a.APPLICATIONID=?) ORDER BY i.INSTANCEID");
			ps.setObject(1, applicationId, java.sql.Types.BIGINT);
			ps.setObject(2, applicationId, java.sql.Types.BIGINT);
			rs = AMConnectionPool.executeQuery(ps);
			while (rs.next()) {
				// An application is registered on its first row, so an application without
				// instances still appears, with an empty list.
				List<Long> instanceIds = instances.computeIfAbsent(rs.getLong("APPLICATIONID"), id -> new ArrayList<>());
				long instanceId = rs.getLong("INSTANCEID");
				// With the left join, an application without instances gives one row with a null
				// INSTANCEID, which getLong reads as 0; wasNull keeps that 0 out of the list.
				if (!rs.wasNull()) {
					instanceIds.add(instanceId);
				}
			}
		} catch (Exception ex) {
			APMInsightLogger.getLogger().log(Level.WARNING, "Unable to read the applications", ex);
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		Map<Long, ApplicationInfo> applications = new HashMap<>();
		instances.forEach((id, instanceIds) -> applications.put(id, new ApplicationInfo(id, instanceIds)));
		return applications;
	}

	/**
	 * The time the instance's agent last communicated, 0 when unknown.
	 */
	public static long getAgentLastCommunicatedTime(Long instanceId) {
		Object[] instance = getInstanceRow(instanceId);
		// A missing row or a null time gives 0. In AttributeAndThresholdAPI, 0 >= startTime then
		// fails for any positive start, so the instance is judged NOTAVAILABLE.
		return instance == null || instance[0] == null ? 0L : ((Number) instance[0]).longValue();
	}

	/**
	 * The instance's details; null when there is no such instance.
	 */
	public static InstanceInfo getInstanceInfoForInsId(Long instanceId) {
		Object[] instance = getInstanceRow(instanceId);
		// Boolean.TRUE.equals gives false for a null or non-Boolean ISCLOUD value.
		return instance == null ? null : new InstanceInfo(Boolean.TRUE.equals(instance[1]));
	}

	private static Object[] getInstanceRow(Long instanceId) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT LASTCOMMUNICATEDTIME, ISCLOUD FROM AM_APMINSIGHT_INSTANCES WHERE INSTANCEID=?");
			ps.setLong(1, instanceId);
			rs = AMConnectionPool.executeQuery(ps);
			if (rs.next()) {
				return new Object[]{rs.getObject("LASTCOMMUNICATEDTIME"), rs.getObject("ISCLOUD")};
			}
		} catch (Exception ex) {
			APMInsightLogger.getLogger().log(Level.WARNING, "Unable to read the instance " + instanceId, ex);
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return null;
	}
}
