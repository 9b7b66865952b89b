package com.adventnet.appmanager.util;

public class Constants {

	/**
	 * The id of a monitor type, from AM_MONITORTYPES; null when the type is unknown.
	 */
	public static String getTypeId(String type) {
		return DBUtil.queryValue("SELECT TYPEID FROM AM_MONITORTYPES WHERE TYPENAME=?", type);
	}
}
