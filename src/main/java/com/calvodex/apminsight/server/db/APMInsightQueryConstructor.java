package com.calvodex.apminsight.server.db;

import com.adventnet.appmanager.db.DBQueryUtil;

/**
 * Builds the named queries of conf/DBQueries.properties over a data table.
 */
public class APMInsightQueryConstructor {

	private final String lookupInfo;

	/**
	 * @param lookupInfo the data table the query reads
	 * @param timeRange the window the query covers, as its parameters also give it
	 */
	public APMInsightQueryConstructor(String lookupInfo, Long[] timeRange) {
		this.lookupInfo = lookupInfo;
	}

	public String constructQuery(String queryName, PartitionContext pContext, Object[] params) {
		return constructQuery(queryName, pContext, params, 0);
	}

	/**
	 * The named query with the data table in the parameter at tableIndex and the other parameters
	 * in their {n} places.
	 */
	public String constructQuery(String queryName, PartitionContext pContext, Object[] params, int tableIndex) {
		String[] args = new String[params.length];
		for (int i = 0; i < params.length; i++) {
			args[i] = i == tableIndex ? lookupInfo : String.valueOf(params[i]);
		}
		return DBQueryUtil.getDBQuery(queryName, args);
	}
}
