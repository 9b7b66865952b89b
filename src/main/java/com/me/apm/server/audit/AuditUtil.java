/*
 * Writes one AM_AUDITLOG row per call, with the message text resolved from its key and arguments
 * at write time. The shorter overload fills host and user with "-".
 */
package com.me.apm.server.audit;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.FormatUtil;

import java.sql.PreparedStatement;

public class AuditUtil {

	public AuditUtil() {
	}

	public void addChangestoAudit(int operation, long resourceId, String messageKey, String[] args, long time) {
		// The "-" values are what stored rows show when no host or user is given.
		addChangestoAudit(operation, resourceId, messageKey, args, time, "-", "-");
	}

	/**
	 * Stores one audit row, with the message text filled in from its key and arguments.
	 */
	public void addChangestoAudit(int operation, long resourceId, String messageKey, String[] args, long time, String host, String user) {
		PreparedStatement ps = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("INSERT INTO AM_AUDITLOG (OPERATION, RESOURCEID, MESSAGEKEY, MESSAGE, AUDITTIME, HOSTNAME, USERNAME) VALUES (?,?,?,?,?,?,?)");
			ps.setInt(1, operation);
			ps.setLong(2, resourceId);
			ps.setString(3, messageKey);
			// The key is stored next to the resolved text, so both the raw key and the filled
			// message are kept.
			ps.setString(4, FormatUtil.getString(messageKey, args));
			ps.setLong(5, time);
			ps.setString(6, host);
			ps.setString(7, user);
			AMConnectionPool.executeUpdateStmt(ps);
		} catch (Exception ex) {
			// Failures are only logged, and the caller is not told the row is missing.
			AMLog.debug("AuditUtil :: addChangestoAudit() :: Exception while storing the audit entry " + messageKey + " for " + resourceId + " :: " + ex.getMessage());
		} finally {
			AMConnectionPool.closePreparedStatement(ps);
		}
	}
}
