/*
 * Builds APM Insight applications and instances, with raw Apdex and JVM rows, under ids 900100 to
 * 900199. It then runs the updater task for one application and checks the values and severities
 * in AM_ATTRIBUTEDATA, instance MANAGED flags and events. Each test uses its own id block, and the
 * clean-up before each test empties that range in every table used.
 */
package com.calvodex.apminsight.server.attributes;

import com.adventnet.appmanager.server.framework.AMServer;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.mo.ApmInsightAgentManagerAPI;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.adventnet.appmanager.db.DBTestUtil.column;
import static com.adventnet.appmanager.db.DBTestUtil.update;
import static org.junit.jupiter.api.Assertions.*;

class ScheduledAttributeUpdaterTest {

	/**
	 * Taken once, so every offset below is measured from the same moment.
	 */
	private static final long NOW = System.currentTimeMillis();

	@BeforeEach
	void clean() throws Exception {
		AMServer.applySchema();
		update("DELETE FROM AM_ATTRIBUTEDATA WHERE RESOURCEID BETWEEN 900100 AND 900199");
		for (String table : new String[]{"AM_APMINSIGHT_APPLICATIONS", "AM_APMINSIGHT_INSTANCES", "AM_APMINSIGHT_APDEXRAW", "AM_APMINSIGHT_JVMRAW", "AM_APMINSIGHT_EVENTS"}) {
			update("DELETE FROM " + table + " WHERE APPLICATIONID BETWEEN 900100 AND 900199");
		}
	}

	private static void application(long appId, boolean autoscale) throws Exception {
		update("INSERT INTO AM_APMINSIGHT_APPLICATIONS (APPLICATIONID, NAME, AUTOSCALE) VALUES (?, 'shop', ?)", appId, autoscale);
	}

	private static void instance(long appId, long instanceId, long lastCommunicated, boolean cloud, boolean managed, boolean maintenance) throws Exception {
		// The values follow the helper's order: instance, application, name, last contact, cloud,
		// managed, maintenance.
		update("INSERT INTO AM_APMINSIGHT_INSTANCES VALUES (?, ?, 'ins', ?, ?, ?, ?)", instanceId, appId, lastCommunicated, cloud, managed, maintenance);
	}

	/** Value and severity of an attribute of a resource. */
	private static List<String> attribute(long resourceId, int attributeId) throws Exception {
		// COALESCE shows a missing severity as "-".
		return column("SELECT VALUE || ':' || COALESCE(SEVERITY::text, '-') FROM AM_ATTRIBUTEDATA WHERE RESOURCEID=? AND ATTRIBUTEID=?", (int) resourceId, attributeId);
	}

	private static void run(long appId) {
		// The task runs on the test thread, so its writes are done when run returns.
		ScheduledAttributeUpdater.getAttributeUpdaterTask(appId).run();
	}

	@Test
	void runOverACommunicatingAndASilentInstance() throws Exception {
		application(900100, false);
		// 10 seconds since last contact counts as communicating, two hours does not, as the "1:5"
		// and "0:1" results show.
		instance(900100, 900101, NOW - 10000, false, true, false);
		instance(900100, 900102, NOW - 7200000, false, true, false);
		update("INSERT INTO AM_APMINSIGHT_APDEXRAW VALUES (900101, 900100, ?, 0.8, 40, 8, 2, 3000, 50, 3, 1, 0)", NOW - 60000);
		update("INSERT INTO AM_APMINSIGHT_APDEXRAW VALUES (900101, 900100, ?, 0.9, 45, 4, 1, 2000, 50, 1, 0, 0)", NOW - 30000);
		update("INSERT INTO AM_APMINSIGHT_JVMRAW VALUES (900101, 900100, ?, 42.0, 1024, 512, 7)", NOW - 60000);

		run(900100);
		assertEquals(List.of("1:5"), attribute(900101, 9510));
		assertEquals(List.of("0:1"), attribute(900102, 9510));
		// 2500 is the average of the two raw rows' 3000 and 2000.
		assertEquals(List.of("2500:4"), attribute(900101, 9516));
		assertEquals(List.of("100:-"), attribute(900101, 9518));
		// averages are kept as computed: Apdex (0.8 + 0.9) / 2, frustrated (2 + 1) / 2
		assertEquals(List.of("0.8500000000000001:0.8500000000000001"), column("SELECT VALUE || ':' || MESSAGE FROM AM_ATTRIBUTEDATA WHERE RESOURCEID=900101 AND ATTRIBUTEID=9512"));
		assertEquals(List.of("1.5:-"), attribute(900101, 9515));
		// The JVM row's 42.0 is stored as "42".
		assertEquals(List.of("42:-"), attribute(900101, 9522));
		assertEquals(List.of("4:4"), attribute(900101, 9511));
		// The silent instance gets no value for this attribute.
		assertEquals(List.of(), attribute(900102, 9516));
		// with a health attribute, one instance that answers keeps the application available
		assertEquals(List.of("1:5"), attribute(900100, 9500));

		// Without the HEALTH attribute row, one of two instances answering gives the application
		// "2:4" instead of "1:5".
		update("DELETE FROM AM_APMINSIGHT_ATTRIBUTES WHERE ATTRIBUTE='HEALTH'");
		try {
			run(900100);
			assertEquals(List.of("2:4"), attribute(900100, 9500));
			// After COLLECTIONTIME is set to 1, a run with no change of state leaves the row
			// untouched.
			update("UPDATE AM_ATTRIBUTEDATA SET COLLECTIONTIME=1 WHERE RESOURCEID=900100");
			run(900100);
			assertEquals(List.of("1"), column("SELECT COLLECTIONTIME FROM AM_ATTRIBUTEDATA WHERE RESOURCEID=900100"));
		} finally {
			// Re-applied in finally so the HEALTH row deleted above is there again for later
			// tests.
			AMServer.applySchema();
		}
	}

	@Test
	void allSilentInstancesMakeTheApplicationNotAvailable() throws Exception {
		application(900110, false);
		instance(900110, 900111, NOW - 7200000, false, true, false);
		// A last contact of 0 counts as silent, like the two-hour-old one.
		instance(900110, 900112, 0, false, true, false);
		run(900110);
		assertEquals(List.of("0:1"), attribute(900110, 9500));
	}

	@Test
	void unmanagedAndMaintenanceInstances() throws Exception {
		application(900120, false);
		instance(900120, 900121, NOW, false, true, false);
		instance(900120, 900122, NOW, false, false, false);
		instance(900120, 900123, NOW, false, true, true);
		// Of the three instances, 900121 is unmanaged through the API, 900122 has MANAGED false,
		// and 900123 is in maintenance.
		ApmInsightAgentManagerAPI.unManageAgents(ResourceType.INSTANCE, 900121L);
		// The application is set available first, so the check shows what the run leaves.
		AttributeAndThresholdAPI.updateAvailabilityAttr(ResourceType.APPLICATION, 900120L, AvailabilityState.AVAILABLE, NOW);
		run(900120);
		// only the auto-suspended instance counts as not available; nothing is checked for the others
		assertEquals(List.of("1:5"), attribute(900120, 9500));
		assertEquals(List.of(), column("SELECT VALUE FROM AM_ATTRIBUTEDATA WHERE RESOURCEID IN (900121, 900122, 900123)"));

		update("UPDATE AM_APMINSIGHT_INSTANCES SET MANAGED=FALSE, MAINTENANCE=FALSE WHERE INSTANCEID IN (900122, 900123)");
		ApmInsightAgentManagerAPI.unManageAgents(ResourceType.INSTANCE, 900122L);
		ApmInsightAgentManagerAPI.unManageAgents(ResourceType.INSTANCE, 900123L);
		// Once all three are unmanaged through the API, the application turns "0:1".
		run(900120);
		assertEquals(List.of("0:1"), attribute(900120, 9500));
	}

	@Test
	void silentCloudInstanceWithAutoscaleIsUnmanaged() throws Exception {
		application(900130, true);
		instance(900130, 900131, NOW - 7200000, true, true, false);
		instance(900130, 900132, NOW - 7200000, false, true, false);
		// Only the cloud instance of the autoscale application is unmanaged with an UNMANAGE
		// event. The non-cloud silent instance stays managed, as the ORDER BY result shows.
		run(900130);
		assertEquals(List.of("false", "true"), column("SELECT MANAGED::text FROM AM_APMINSIGHT_INSTANCES WHERE APPLICATIONID=900130 ORDER BY INSTANCEID"));
		assertEquals(List.of("900131:UNMANAGE"), column("SELECT INSTANCEID || ':' || EVENT FROM AM_APMINSIGHT_EVENTS WHERE APPLICATIONID=900130"));
	}
}
