package com.calvodex.appmanager.plugin;

/**
 * Whether the server runs as a plug-in of another product: it never does, it runs on its own.
 */
public class PluginUtil {

	public static boolean isOPMPlus() {
		return false;
	}

	public static boolean isOPMPlusElBasedLic() {
		return false;
	}

	public static boolean isPlugin() {
		return false;
	}
}
