package com.calvodex.apminsight.common.util;

public class StringUtils {

	public static boolean isEmptyString(String value) {
		return value == null || value.trim().isEmpty();
	}

	/**
	 * The value as a double; null gives 0.
	 */
	public static double getAsDouble(Object value) {
		return value == null ? 0d : Double.parseDouble(value.toString());
	}

	/**
	 * The value as a long, rounded when it has a fraction; null gives 0.
	 */
	public static long getAsLong(Object value) {
		return Math.round(getAsDouble(value));
	}
}
