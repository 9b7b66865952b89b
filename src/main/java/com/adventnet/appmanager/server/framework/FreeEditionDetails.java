package com.adventnet.appmanager.server.framework;

import java.util.Properties;

/**
 * The installed licence's details. No licence is installed with this program, so it is the free
 * edition (F) with every add-on disabled.
 */
public class FreeEditionDetails {

	private static final String[] ADDONS = {"APMInsight", "AmazonEKS", "AzureKubernetesService", "MicrosoftAzure"};

	private static FreeEditionDetails freeEditionDetails = null;

	private final Properties addonStatus = new Properties();

	private FreeEditionDetails() {
		for (String addon : ADDONS) {
			addonStatus.setProperty(addon, "Disabled");
		}
	}

	public static synchronized FreeEditionDetails getFreeEditionDetails() {
		if (freeEditionDetails == null) {
			freeEditionDetails = new FreeEditionDetails();
		}
		return freeEditionDetails;
	}

	public String getUserType() {
		return "F";
	}

	public Properties getAddonStatus() {
		return addonStatus;
	}
}
