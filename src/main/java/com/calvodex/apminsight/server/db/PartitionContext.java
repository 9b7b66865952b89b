package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.framework.mo.APMDataTableType;

/**
 * Which application's data, and which of its data tables, a query reads.
 */
public class PartitionContext {

	private final Long applicationId;
	private APMDataTableType dataTableType;

	public PartitionContext(Long applicationId) {
		this.applicationId = applicationId;
	}

	public Long getApplicationId() {
		return applicationId;
	}

	public APMDataTableType getDataTableType() {
		return dataTableType;
	}

	public void setDataTableType(APMDataTableType dataTableType) {
		this.dataTableType = dataTableType;
	}
}
