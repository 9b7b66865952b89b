package com.calvodex.apminsight.server.dao;

public class InstanceInfo {

	private final boolean cloudIns;

	public InstanceInfo(boolean cloudIns) {
		this.cloudIns = cloudIns;
	}

	/**
	 * True for an instance that runs in a cloud environment.
	 */
	public boolean isCloudIns() {
		return cloudIns;
	}
}
