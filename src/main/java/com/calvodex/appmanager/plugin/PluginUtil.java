package com.calvodex.appmanager.plugin;

import com.adventnet.appmanager.util.AppManagerUtil;

/**
 * Whether the server runs as a plug-in of another product, from the settings (false by default).
 */
public class PluginUtil {

	public static boolean isOPMPlus() {
		return "true".equalsIgnoreCase(AppManagerUtil.getString("am.plugin.opmplus"));
	}

	public static boolean isOPMPlusElBasedLic() {
		return "true".equalsIgnoreCase(AppManagerUtil.getString("am.plugin.opmplus.elementbased"));
	}

	public static boolean isPlugin() {
		return "true".equalsIgnoreCase(AppManagerUtil.getString("am.plugin.mode"));
	}
}
