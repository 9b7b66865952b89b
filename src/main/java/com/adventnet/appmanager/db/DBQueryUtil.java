package com.adventnet.appmanager.db;

import com.adventnet.appmanager.util.AppManagerUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

public class DBQueryUtil {

	private static Properties dbQueries = null;

	public static boolean isPgsql() {
		return "PostgreSQL".equalsIgnoreCase(getDatabaseProductName());
	}

	public static boolean isMssql() {
		return getDatabaseProductName().contains("SQL Server");
	}

	private static String getDatabaseProductName() {
		try {
			return AMConnectionPool.getConnection().getMetaData().getDatabaseProductName();
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	/**
	 * The column name quoted for the database in use, so that mixed case names are kept.
	 */
	public static String escapeDBColumn(String columnName) {
		return isMssql() ? "[" + columnName + "]" : "\"" + columnName + "\"";
	}

	/**
	 * The SQL expression that stores the secret encoded in a text column; NULL for null. The encoded
	 * text holds only letters, digits, '+', '/' and '=', so the quoted literal is safe in SQL text.
	 */
	public static String encode(String secret) {
		return secret == null ? "NULL" : "'" + Base64.getEncoder().encodeToString(secret.getBytes(StandardCharsets.UTF_8)) + "'";
	}

	/**
	 * The SQL expression that stores the secret encoded in a byte column; NULL for null.
	 */
	public static String encodetoBytes(String secret) {
		return secret == null ? "NULL" : "convert_to(" + encode(secret) + ", 'UTF8')";
	}

	/**
	 * The named SQL of conf/DBQueries.properties.
	 */
	public static synchronized String getDBQuery(String queryName) {
		if (dbQueries == null) {
			dbQueries = AppManagerUtil.loadConfFile("DBQueries.properties");
		}
		return dbQueries.getProperty(queryName);
	}

	/**
	 * The named SQL with its {0} style arguments filled in.
	 */
	public static String getDBQuery(String queryName, String[] args) {
		String query = getDBQuery(queryName);
		for (int i = 0; query != null && args != null && i < args.length; i++) {
			query = query.replace("{" + i + "}", args[i]);
		}
		return query;
	}
}
