package com.adventnet.appmanager.server.framework;

import com.adventnet.appmanager.util.AppManagerUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The licence details the settings hold: am.license.usertype (R registered, T trial) and
 * am.license.addons (the add-ons the licence holds, separated by commas). Without an installed
 * licence the installation is the free edition (F) with every add-on disabled.
 */
public class FreeEditionDetails {

	private static final String[] ADDONS = {"APMInsight", "AmazonEKS", "AzureKubernetesService", "MicrosoftAzure"};

	private static FreeEditionDetails freeEditionDetails = null;

	private final String userType;
	private final Properties addonStatus = new Properties();

	private FreeEditionDetails() {
		String licensedUserType = AppManagerUtil.getString("am.license.usertype");
		userType = licensedUserType == null || licensedUserType.trim().isEmpty() ? "F" : licensedUserType.trim();
		String licensedAddons = AppManagerUtil.getString("am.license.addons");
		List<String> addons = Arrays.asList((licensedAddons == null ? "" : licensedAddons).replace(" ", "").split(","));
		for (String addon : ADDONS) {
			addonStatus.setProperty(addon, !"F".equals(userType) && addons.contains(addon) ? "Enabled" : "Disabled");
		}
	}

	public static synchronized FreeEditionDetails getFreeEditionDetails() {
		if (freeEditionDetails == null) {
			freeEditionDetails = new FreeEditionDetails();
		}
		return freeEditionDetails;
	}

	public String getUserType() {
		return userType;
	}

	public Properties getAddonStatus() {
		return addonStatus;
	}
}
