/*
 * Pairs an application id with the ids of its instances. The instance count is the list's current
 * size, and is zero for an empty list.
 */
package com.calvodex.apminsight.server.dao;

import java.util.List;

public class ApplicationInfo {

	private final Long applicationId;
	/**
	 * The list passed in is stored as is, so later changes made by the caller show here.
	 */
	private final List<Long> instanceIds;

	public ApplicationInfo(Long applicationId, List<Long> instanceIds) {
		this.applicationId = applicationId;
		this.instanceIds = instanceIds;
	}

	public Long getApplicationId() {
		return applicationId;
	}

	public List<Long> getInstanceIds() {
		return instanceIds;
	}

	public int getInstanceCount() {
		return instanceIds.size();
	}
}
