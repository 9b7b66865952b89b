/*
 * Checks that AMThresholdApplier gives a value the severity set by its AM_THRESHOLDCONFIG row and
 * replaces the stored value on each call.
 */
package com.adventnet.appmanager.fault;

import com.adventnet.appmanager.server.framework.AMServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.adventnet.appmanager.db.DBTestUtil.column;
import static com.adventnet.appmanager.db.DBTestUtil.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

class AMThresholdApplierTest {

	@BeforeAll
	static void schema() throws Exception {
		AMServer.applySchema();
	}

	private static List<String> severity(int resourceId, int attributeId) throws Exception {
		// COALESCE turns a null message into an empty string, which is why the expected rows end
		// in ":".
		return column("SELECT SEVERITY || ':' || VALUE || ':' || COALESCE(MESSAGE,'') FROM AM_ATTRIBUTEDATA WHERE RESOURCEID=" + resourceId + " AND ATTRIBUTEID=" + attributeId);
	}

	@Test
	void valuePastAConfiguredThresholdGetsItsSeverity() throws Exception {
		// Removing the row first lets the insert below run again on a database that already has
		// it.
		update("DELETE FROM AM_THRESHOLDCONFIG WHERE ATTRIBUTEID=900001");
		update("INSERT INTO AM_THRESHOLDCONFIG VALUES (900001,'GT',90,'GT',70,'LE',70)");
		AMThresholdApplier applier = new AMThresholdApplier();
		// judged on the value as it is, not rounded
		applier.applyThreshold(11, 900001, 90.4, 1000L);
		// Each check expects a single row, so later calls replace the attribute row rather than
		// adding to it.
		assertEquals(List.of("1:90.4:"), severity(11, 900001));
		applier.applyThreshold(11, 900001, 70.2, 2000L);
		assertEquals(List.of("4:70.2:"), severity(11, 900001));
		applier.applyThreshold(11, 900001, 10, 3000L);
		assertEquals(List.of("5:10:"), severity(11, 900001));
	}
}
