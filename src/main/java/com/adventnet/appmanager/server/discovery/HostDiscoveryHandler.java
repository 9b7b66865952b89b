package com.adventnet.appmanager.server.discovery;

import com.adventnet.appmanager.util.DBUtil;

public class HostDiscoveryHandler {

	public HostDiscoveryHandler() {
	}

	/**
	 * The RESOURCEID of the monitor with that display name and type, -1 when there is none.
	 */
	public int getAMMID(String displayName, String type) {
		String resourceId = DBUtil.queryValue("SELECT RESOURCEID FROM AM_MANAGEDOBJECT WHERE DISPLAYNAME=? AND TYPE=?", displayName, type);
		return resourceId == null ? -1 : Integer.parseInt(resourceId);
	}
}
