/*
 * Keeps one JDBC connection in a static field, shared by every caller and thread, and opens it
 * again whenever it is found missing or closed. The other methods build statements on that
 * connection, run them, and close them. Callers get a statement from getPreparedStatement, run it
 * with executeQuery, executeUpdateStmt or executeBatch, and hand it back to the close helpers in a
 * finally block. The close helpers print SQLExceptions instead of throwing them.
 */
package com.adventnet.appmanager.db;

import com.adventnet.appmanager.util.AppManagerUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One shared JDBC connection to the database named by the am.db.* settings. The statements it hands
 * out stay valid until their callers close them.
 */
public class AMConnectionPool {

	/**
	 * Only getConnection reads or replaces this field, and it is synchronized, so two threads
	 * cannot both open a connection.
	 */
	private static Connection connection = null;

	public static synchronized Connection getConnection() throws SQLException {
		// If a caller closes the shared connection, the next call opens a new one. Each am.db.*
		// setting that is missing falls back to its built-in default.
		if (connection == null || connection.isClosed()) {
			String url = AppManagerUtil.getString("am.db.url");
			String user = AppManagerUtil.getString("am.db.user");
			String password = AppManagerUtil.getString("am.db.password");
			connection = DriverManager.getConnection(url != null ? url : "jdbc:postgresql://localhost:5432/test",
					user != null ? user : "postgres", password != null ? password : "");
		}
		return connection;
	}

	public static PreparedStatement getPreparedStatement(String query) throws SQLException {
		return getConnection().prepareStatement(query);
	}

	public static ResultSet executeQuery(PreparedStatement ps) throws SQLException {
		return ps.executeQuery();
	}

	/**
	 * Runs a plain query; closing the result set closes the statement made for it.
	 */
	public static ResultSet executeQueryStmt(String query) throws SQLException {
		Statement stmt = getConnection().createStatement();
		try {
			ResultSet rs = stmt.executeQuery(query);
			// closeOnCompletion ties the statement to rs, so closing the result set also closes
			// the statement that made it.
			stmt.closeOnCompletion();
			return rs;
		} catch (SQLException ex) {
			// When the query fails there is no result set to close the statement, so it is closed
			// here before the exception is rethrown.
			stmt.close();
			throw ex;
		}
	}

	public static int executeUpdateStmt(PreparedStatement ps) throws SQLException {
		return ps.executeUpdate();
	}

	public static int[] executeBatch(PreparedStatement ps) throws SQLException {
		return ps.executeBatch();
	}

	public static void closePreparedStatement(PreparedStatement ps) {
		try {
			if (ps != null) {
				ps.close();
			}
		} catch (SQLException ex) {
			// The failure is printed and not rethrown, so a close in a finally block cannot hide
			// the caller's own exception.
			ex.printStackTrace();
		}
	}

	public static void closeResultSet(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The result set is closed before the statement it came from.
	 */
	public static void closeResultSetandPrepStmt(ResultSet rs, PreparedStatement ps) {
		closeResultSet(rs);
		closePreparedStatement(ps);
	}
}
