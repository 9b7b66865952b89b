package com.calvodex.apminsight.framework.mo;

import com.calvodex.apminsight.framework.datamgmt.DataType;

/**
 * The data tables of application monitoring, each with its raw data table.
 */
public enum APMDataTableType {
	INS_APDEX_DATA("AM_APMINSIGHT_APDEXRAW"),
	JVM_METRIC_DATA("AM_APMINSIGHT_JVMRAW");

	private final String rawTableName;

	APMDataTableType(String rawTableName) {
		this.rawTableName = rawTableName;
	}

	/**
	 * The table that holds this data of the given type for the application.
	 */
	public String getLookupInfo(DataType dataType, Long applicationId) {
		return rawTableName;
	}

	public String getIdColumnName() {
		return "INSTANCEID";
	}
}
