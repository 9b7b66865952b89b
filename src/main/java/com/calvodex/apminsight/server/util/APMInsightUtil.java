package com.calvodex.apminsight.server.util;

public class APMInsightUtil {

	/**
	 * The events recorded for an application instance.
	 */
	public enum APMEvent {
		UNMANAGE
	}
}
