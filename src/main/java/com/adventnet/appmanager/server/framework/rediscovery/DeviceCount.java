package com.adventnet.appmanager.server.framework.rediscovery;

/**
 * The number of devices one automatic discovery run may add, shared by its threads.
 */
public class DeviceCount {

	private final int totalDeviceCount;
	private int addedDeviceCount = 0;

	public DeviceCount(int totalDeviceCount) {
		this.totalDeviceCount = totalDeviceCount;
	}

	public synchronized boolean checkAddedAndTotalDeviceCount() {
		return addedDeviceCount < totalDeviceCount;
	}

	public synchronized void incrementAddedDeviceCount() {
		addedDeviceCount++;
	}

	public int getTotalDeviceCount() {
		return totalDeviceCount;
	}
}
