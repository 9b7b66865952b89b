/*
 * Runs ADServerAdditionThread on a described server and checks the rows it leaves in
 * AM_MANAGEDOBJECT, AM_HOSTINFO and AM_AUDITLOG. A DeviceCount passed to several additions caps
 * how many servers one run may add. All test rows use names starting with adtest-, which the
 * clean-up removes before each test.
 */
package com.adventnet.appmanager.server.framework.rediscovery;

import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.server.discovery.Discovery;
import com.adventnet.appmanager.server.framework.AMServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Properties;

import static com.adventnet.appmanager.db.DBTestUtil.column;
import static com.adventnet.appmanager.db.DBTestUtil.update;
import static org.junit.jupiter.api.Assertions.*;

class ADServerAdditionThreadTest {

	@BeforeEach
	void clean() throws Exception {
		AMServer.applySchema();
		// Host rows are found through the managed objects' names, so they must be deleted before
		// those objects.
		update("DELETE FROM AM_HOSTINFO WHERE RESOURCEID IN (SELECT RESOURCEID FROM AM_MANAGEDOBJECT WHERE RESOURCENAME LIKE 'adtest-%')");
		update("DELETE FROM AM_AUDITLOG WHERE MESSAGE LIKE '%adtest-%'");
		update("DELETE FROM AM_MANAGEDOBJECT WHERE RESOURCENAME LIKE 'adtest-%'");
	}

	private static void add(String ipAddress, String hostName, String os, DeviceCount deviceCount) throws Exception {
		Properties server = new Properties();
		server.setProperty("IpAddress", ipAddress);
		server.setProperty("HostName", hostName);
		server.setProperty("OperatingSystem", os);
		ADServerAdditionThread addition = new ADServerAdditionThread(server, new Discovery(), deviceCount);
		// Joining waits for the thread's database writes before any check reads them.
		addition.start();
		addition.join();
	}

	private static List<String> hostRow(String name) throws Exception {
		return column("SELECT m.DESCRIPTION || '|' || h.MODE || '|' || h.TELNETPORT || '|' || h.SNMPPORT || '|' || h.SNMPCOMMUNITY || '|' || h.TIMEOUT"
				+ " FROM AM_MANAGEDOBJECT m JOIN AM_HOSTINFO h ON h.RESOURCEID=m.RESOURCEID WHERE m.RESOURCENAME=?", name);
	}

	@Test
	void answeringServersAreAddedWithTheirHostRowAndAudit() throws Exception {
		// One counter with room for five is shared by both additions in this test.
		DeviceCount deviceCount = new DeviceCount(5);
		add("127.0.0.1", "adtest-linux", "Linux", deviceCount);
		// The database encodes "public" itself, so the expected value follows whatever
		// DBQueryUtil.encode produces.
		String community = column("SELECT " + DBQueryUtil.encode("public")).get(0);
		// A Linux server is stored with mode SSH and timeout -1.
		assertEquals(List.of("Added via Automatic server discovery|SSH|23|161|" + community + "|-1"), hostRow("adtest-linux"));
		String id = column("SELECT RESOURCEID FROM AM_MANAGEDOBJECT WHERE RESOURCENAME='adtest-linux'").get(0);
		// The trailing "-|-" are the default host and user of the shorter AuditUtil overload.
		assertEquals(List.of("182|Server adtest-linux (Linux, " + id + ") was added by automatic server discovery.|-|-"),
				column("SELECT OPERATION || '|' || MESSAGE || '|' || HOSTNAME || '|' || USERNAME FROM AM_AUDITLOG WHERE RESOURCEID=" + id));

		add("127.0.0.1", "adtest-win", "Windows 2019", deviceCount);
		// A Windows server gets mode WMI and timeout 180 instead.
		assertEquals(List.of("Added via Automatic server discovery|WMI|23|161|" + community + "|180"), hostRow("adtest-win"));
	}

	@Test
	void silentHostOrFullRunAddsNothing() throws Exception {
		// A .invalid name never resolves, so this host cannot answer and is not added.
		add("adtest-down.invalid", "adtest-down", "Linux", new DeviceCount(5));
		DeviceCount full = new DeviceCount(1);
		full.incrementAddedDeviceCount();
		add("127.0.0.1", "adtest-full", "Linux", full);
		assertEquals(List.of(), column("SELECT RESOURCENAME FROM AM_MANAGEDOBJECT WHERE RESOURCENAME LIKE 'adtest-%'"));
	}
}
