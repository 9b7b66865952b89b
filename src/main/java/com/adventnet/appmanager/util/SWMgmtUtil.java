package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

import java.io.File;
import java.io.PrintWriter;
import java.sql.ResultSet;

public class SWMgmtUtil {

	/**
	 * Writes the software details of the managed servers this admin server knows (AM_MANAGEDSERVERS)
	 * to logs/MASSWInfo.txt in the home, one server a line.
	 */
	public static void writeDownMASSWInfo() {
		ResultSet rs = null;
		File infoFile = new File(System.getProperty("webnms.rootdir", "."), "logs" + File.separator + "MASSWInfo.txt");
		infoFile.getParentFile().mkdirs();
		try (PrintWriter out = new PrintWriter(infoFile, "UTF-8")) {
			rs = AMConnectionPool.executeQueryStmt("SELECT SERVERID, HOSTNAME, PORT, BUILDNUMBER, OSNAME FROM AM_MANAGEDSERVERS ORDER BY SERVERID");
			while (rs.next()) {
				out.println(rs.getString("SERVERID") + "\t" + rs.getString("HOSTNAME") + ":" + rs.getString("PORT")
						+ "\tbuild=" + rs.getString("BUILDNUMBER") + "\tos=" + rs.getString("OSNAME"));
			}
		} catch (Exception ex) {
			AMLog.debug("SWMgmtUtil :: writeDownMASSWInfo() :: Exception while writing the managed servers' software details :: " + ex.getMessage());
		} finally {
			AMConnectionPool.closeResultSet(rs);
		}
	}
}
