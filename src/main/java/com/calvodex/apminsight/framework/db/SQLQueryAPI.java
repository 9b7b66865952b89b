package com.calvodex.apminsight.framework.db;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SQLQueryAPI {

	/**
	 * The database the queries run on; its default adapter is the server's connection.
	 */
	public static class QueryEnvironment {

		public Connection getDefaultAdapter() throws SQLException {
			return AMConnectionPool.getConnection();
		}
	}

	private static final QueryEnvironment QUERY_ENVIRONMENT = new QueryEnvironment();

	public static QueryEnvironment getQueryEnvironment() {
		return QUERY_ENVIRONMENT;
	}

	/**
	 * The first row of the query's result, null when it has none.
	 */
	public static Object[] getFirstResultAsArray(String query, Connection adapter) throws SQLException {
		try (Statement stmt = adapter.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
			if (!rs.next()) {
				return null;
			}
			Object[] row = new Object[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				row[i] = rs.getObject(i + 1);
			}
			return row;
		}
	}
}
