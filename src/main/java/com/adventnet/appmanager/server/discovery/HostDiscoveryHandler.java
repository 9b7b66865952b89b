package com.adventnet.appmanager.server.discovery;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class HostDiscoveryHandler {

	public HostDiscoveryHandler() {
	}

	/**
	 * The RESOURCEID of the monitor with that display name and type, -1 when there is none.
	 */
	public int getAMMID(String displayName, String type) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT RESOURCEID FROM AM_MANAGEDOBJECT WHERE DISPLAYNAME=? AND TYPE=?");
			ps.setString(1, displayName);
			ps.setString(2, type);
			rs = AMConnectionPool.executeQuery(ps);
			if (rs.next()) {
				return rs.getInt("RESOURCEID");
			}
		} catch (Exception ex) {
			AMLog.logDiscoveryInfo("HostDiscoveryHandler :: getAMMID() :: Exception while looking up " + displayName + " of type " + type + " :: " + ex.getMessage());
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return -1;
	}
}
