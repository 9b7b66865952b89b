package com.adventnet.appmanager.cloud.utils;

import java.util.HashMap;

/**
 * Starts, stops or restarts the cloud instances of child monitors.
 */
public interface CloudInstanceAction {

	HashMap<String, HashMap<String, String>> triggerVMAction(String resourceIds, String action, String monitorType);
}
