/*
 * Computes a severity from the threshold row configured for the attribute, then writes the value,
 * time, message and severity as the single row for that resource and attribute. The critical,
 * warning and clear conditions are checked in that order, and the first one met decides the
 * severity. Database errors are logged and swallowed. The caller never learns whether the write
 * happened.
 */
package com.adventnet.appmanager.fault;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Records the latest value of an attribute of a resource and the severity that the threshold
 * configured for that attribute gives it (1 critical, 4 warning, 5 clear; none configured: none).
 */
public class AMThresholdApplier {

	/**
	 * Kept index-aligned with SEVERITIES. Each name is the prefix of a CONDITION column and a
	 * VALUE column in AM_THRESHOLDCONFIG, and the array order is the order the conditions are
	 * checked.
	 */
	private static final String[] SEVERITY_COLUMNS = {"CRITICAL", "WARNING", "CLEAR"};

	private static final int[] SEVERITIES = {1, 4, 5};

	public AMThresholdApplier() {
	}

	public void applyThreshold(int resourceId, int attributeId, double value, long time) {
		applyThreshold(resourceId, attributeId, value, time, null);
	}

	/**
	 * A null message is stored as SQL NULL.
	 */
	public void applyThreshold(int resourceId, int attributeId, double value, long time, String message) {
		PreparedStatement ps = null;
		try {
			// The severity is looked up before the write, so a failed lookup skips the write
			// entirely.
			Integer severity = getSeverity(attributeId, value);
			// The upsert keeps one row per resource and attribute: a new reading replaces the
			// value, time, message and severity of the old one.
			ps = AMConnectionPool.getPreparedStatement("INSERT INTO AM_ATTRIBUTEDATA (RESOURCEID,ATTRIBUTEID,VALUE,COLLECTIONTIME,MESSAGE,SEVERITY) VALUES (?,?,?,?,?,?) "
					+ "ON CONFLICT (RESOURCEID,ATTRIBUTEID) DO UPDATE SET VALUE=EXCLUDED.VALUE, COLLECTIONTIME=EXCLUDED.COLLECTIONTIME, MESSAGE=EXCLUDED.MESSAGE, SEVERITY=EXCLUDED.SEVERITY");
			ps.setInt(1, resourceId);
			ps.setInt(2, attributeId);
			ps.setDouble(3, value);
			ps.setLong(4, time);
			ps.setString(5, message);
			// setObject with an INTEGER type stores SQL NULL when no condition matched or no
			// threshold exists.
			ps.setObject(6, severity, java.sql.Types.INTEGER);
			AMConnectionPool.executeUpdateStmt(ps);
		} catch (Exception ex) {
			AMLog.debug("AMThresholdApplier :: applyThreshold() :: Exception while applying the threshold of attribute " + attributeId + " for resource " + resourceId + ". Error Message :: " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			AMConnectionPool.closePreparedStatement(ps);
		}
	}

	/**
	 * The severity of the first configured condition, critical first, that the value meets; null when
	 * no threshold is configured for the attribute or no condition is met.
	 */
	private Integer getSeverity(int attributeId, double value) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT * FROM AM_THRESHOLDCONFIG WHERE ATTRIBUTEID=?");
			ps.setInt(1, attributeId);
			rs = AMConnectionPool.executeQuery(ps);
			// Only the first configuration row for the attribute is used.
			if (rs.next()) {
				for (int i = 0; i < SEVERITY_COLUMNS.length; i++) {
					String condition = rs.getString(SEVERITY_COLUMNS[i] + "CONDITION");
					long thresholdValue = rs.getLong(SEVERITY_COLUMNS[i] + "VALUE");
					// wasNull refers to the VALUE column just read by getLong, which returns 0 for
					// NULL. A condition with no value is therefore skipped rather than compared
					// with 0. For example, with CRITICAL GT 90 and WARNING GE 80, a value of 92
					// gives 1 and 85 gives 4.
					if (condition != null && !rs.wasNull() && isConditionMet(condition, value, thresholdValue)) {
						return SEVERITIES[i];
					}
				}
			}
			return null;
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}

	private boolean isConditionMet(String condition, double value, long thresholdValue) {
		switch (condition) {
			case "GT": return value > thresholdValue;
			case "GE": return value >= thresholdValue;
			case "LT": return value < thresholdValue;
			case "LE": return value <= thresholdValue;
			// This is an exact double comparison, so 80.0 meets EQ 80 but 80.0001 does not.
			case "EQ": return value == thresholdValue;
			case "NE": return value != thresholdValue;
			// An unknown condition code never matches, so its severity is skipped.
			default: return false;
		}
	}
}
