/*
 * Unmanages an instance in two steps. First it clears the instance's MANAGED flag in the database.
 * Then it adds the instance id to the cached map under the APM_AUTOSUSPENDED_INSTANCES key.
 */
package com.calvodex.apminsight.server.mo;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.dao.ResourceType;

import java.sql.PreparedStatement;

public class ApmInsightAgentManagerAPI {

	/**
	 * Marks the instance unmanaged and records it as auto-suspended, so later runs count it as not
	 * available.
	 */
	public static void unManageAgents(ResourceType resourceType, Long instanceId) throws Exception {
		PreparedStatement ps = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("UPDATE AM_APMINSIGHT_INSTANCES SET MANAGED=FALSE WHERE INSTANCEID=?");
			ps.setLong(1, instanceId);
			AMConnectionPool.executeUpdateStmt(ps);
		} finally {
			AMConnectionPool.closePreparedStatement(ps);
		}
		// This line runs only after the update succeeds; an exception from the update propagates
		// past the finally, so the cache entry is not written.
		APMInsightCacheAPI.setMapValue(APMInsightCacheAPI.getCacheKeyWithUserId("APM_AUTOSUSPENDED_INSTANCES"), String.valueOf(instanceId), "true");
	}
}
