package com.calvodex.apminsight.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's in-memory cache of maps, by key.
 */
public class APMInsightCacheAPI {

	/**
	 * The user the server's own scheduled work runs as.
	 */
	private static final String SYSTEM_USER_ID = "1";

	private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

	public static String getCacheKeyWithUserId(String key) {
		return key + "_" + SYSTEM_USER_ID;
	}

	public static String getMapValue(String key, String field) {
		Map<String, String> map = CACHE.get(key);
		return map == null ? null : map.get(field);
	}

	public static void setMapValue(String key, String field, String value) {
		CACHE.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(field, value);
	}
}
