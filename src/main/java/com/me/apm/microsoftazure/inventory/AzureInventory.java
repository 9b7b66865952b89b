/*
 * Counts, for one Azure subscription monitor, its child monitors of each of five Azure types and
 * writes each count into METRACK_CLOUD. The constructor keeps only the resource id.
 * updateAzureMETrackDetails then runs one upsert per type, and each upsert stands alone.
 */
package com.me.apm.microsoftazure.inventory;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

import java.sql.PreparedStatement;
import java.util.Properties;

/**
 * The Azure inventory of one Azure subscription monitor, recorded for the usage tracker.
 */
public class AzureInventory {

	/**
	 * Each entry is matched against AM_MANAGEDOBJECT.TYPE and also becomes the suffix of the
	 * stored name.
	 */
	private static final String[] CHILD_TYPES = {"AzureVirtualMachine", "AzureStorageAccount", "AzureSQLDatabase", "AzureARMServiceBus", "AzureKubernetesService"};

	private final int resourceId;

	public AzureInventory(Properties monitorProps, int resourceId, String subscriptionId) {
		this.resourceId = resourceId;
	}

	/**
	 * Stores the monitor's child monitors counted by type in METRACK_CLOUD, as
	 * MicrosoftAzure_<resource id>_<type>.
	 */
	public void updateAzureMETrackDetails() {
		for (String childType : CHILD_TYPES) {
			PreparedStatement ps = null;
			try {
				// COUNT over no matching rows gives 0, so a type with no children still gets a row
				// with "0". ON CONFLICT overwrites the earlier count for the same name instead of
				// adding a second row.
				ps = AMConnectionPool.getPreparedStatement("INSERT INTO METRACK_CLOUD (NAME, VALUE) SELECT ?, CAST(COUNT(*) AS VARCHAR) FROM AM_PARENTCHILDMAPPER m "
						+ "JOIN AM_MANAGEDOBJECT o ON o.RESOURCEID=m.CHILDID WHERE m.PARENTID=? AND o.TYPE=? ON CONFLICT (NAME) DO UPDATE SET VALUE=EXCLUDED.VALUE");
				ps.setString(1, "MicrosoftAzure_" + resourceId + "_" + childType);
				ps.setLong(2, resourceId);
				ps.setString(3, childType);
				AMConnectionPool.executeUpdateStmt(ps);
			} catch (Exception ex) {
				// A failure for one type is only logged, and the loop goes on with the next type.
				AMLog.debug("AzureInventory :: updateAzureMETrackDetails() :: ResID " + resourceId + " :: Exception while counting " + childType + " :: " + ex.getMessage());
			} finally {
				AMConnectionPool.closePreparedStatement(ps);
			}
		}
	}
}
