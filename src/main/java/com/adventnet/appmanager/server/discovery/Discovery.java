package com.adventnet.appmanager.server.discovery;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.nms.topodb.Node;

import java.sql.PreparedStatement;
import java.util.Properties;

public class Discovery {

	/**
	 * Adds a server found by automatic discovery as a server monitor. It reads the discovery's keys
	 * IpAddress, HostName (optional: the name, else the address) and OperatingSystem (the monitor's
	 * type). Returns the added node, null when the server cannot be added or is monitored already.
	 */
	public Node addServersForAD(Properties serverProps) {
		String ipAddress = serverProps.getProperty("IpAddress");
		String hostName = serverProps.getProperty("HostName", "").trim();
		String type = serverProps.getProperty("OperatingSystem");
		String name = hostName.isEmpty() ? ipAddress : hostName;
		if (name == null || type == null || type.trim().isEmpty()) {
			AMLog.logDiscoveryInfo("Discovery :: addServersForAD() :: IpAddress and OperatingSystem are needed to add a server. Server details : " + serverProps);
			return null;
		}
		if (new HostDiscoveryHandler().getAMMID(name, type) != -1) {
			AMLog.logDiscoveryInfo("Discovery :: addServersForAD() :: " + name + " (" + type + ") is monitored already.");
			return null;
		}
		PreparedStatement ps = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("INSERT INTO AM_MANAGEDOBJECT (RESOURCENAME, DISPLAYNAME, TYPE) VALUES (?,?,?)");
			ps.setString(1, name);
			ps.setString(2, name);
			ps.setString(3, type);
			AMConnectionPool.executeUpdateStmt(ps);
			AMLog.logDiscoveryInfo("Discovery :: addServersForAD() :: Added " + name + " (" + type + ")");
			return new Node(name, type);
		} catch (Exception ex) {
			AMLog.logDiscoveryInfo("Discovery :: addServersForAD() :: Exception while adding " + name + " :: " + ex.getMessage());
			return null;
		} finally {
			AMConnectionPool.closePreparedStatement(ps);
		}
	}
}
