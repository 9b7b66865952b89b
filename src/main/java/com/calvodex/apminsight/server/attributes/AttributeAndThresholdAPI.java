package com.calvodex.apminsight.server.attributes;

import com.adventnet.appmanager.fault.AMThresholdApplier;
import com.adventnet.appmanager.util.DBUtil;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;

/**
 * The attributes of applications and instances (their ids in AM_APMINSIGHT_ATTRIBUTES), recorded
 * and judged through AMThresholdApplier.
 */
public class AttributeAndThresholdAPI {

	private static final AMThresholdApplier THRESHOLD_APPLIER = new AMThresholdApplier();

	/**
	 * The stored availability of the resource; UNKNOWN when none is stored.
	 */
	public static AvailabilityState getAvailability(Long resourceId, ResourceType resourceType) {
		Long value = querySingleLong("SELECT CAST(d.VALUE AS BIGINT) FROM AM_ATTRIBUTEDATA d JOIN AM_APMINSIGHT_ATTRIBUTES a ON a.ATTRIBUTEID=d.ATTRIBUTEID "
				+ "WHERE d.RESOURCEID=? AND a.RESOURCETYPE=? AND a.ATTRIBUTE='AVAILABILITY'", resourceId, resourceType.name());
		for (AvailabilityState state : AvailabilityState.values()) {
			if (value != null && state.getNumericalForm() == value) {
				return state;
			}
		}
		return AvailabilityState.UNKNOWN;
	}

	/**
	 * AVAILABLE when the instance's agent communicated since the window's start, else NOTAVAILABLE;
	 * stored with the window's end.
	 */
	public static AvailabilityState checkAndUpdateAvailability(ResourceType resourceType, Long resourceId, long startTime, long endTime) {
		AvailabilityState state = APMInsightDBUtil.getAgentLastCommunicatedTime(resourceId) >= startTime ? AvailabilityState.AVAILABLE : AvailabilityState.NOTAVAILABLE;
		updateAvailabilityAttr(resourceType, resourceId, state, endTime);
		return state;
	}

	public static void updateAvailabilityAttr(ResourceType resourceType, Long resourceId, AvailabilityState state, long time) {
		THRESHOLD_APPLIER.applyThreshold(resourceId.intValue(), (int) getAttributeId("AVAILABILITY", resourceType), state.getNumericalForm(), time);
	}

	public static boolean hasHealthAttribute() {
		return getAttributeIdOrNull("HEALTH", ResourceType.INSTANCE) != null;
	}

	/**
	 * The health is the worst severity (1 critical, 4 warning, 5 clear) of the resource's other
	 * attributes; clear when none has a severity.
	 */
	public static void updateHealthAttr(ResourceType resourceType, Long resourceId, long time) {
		Long worstSeverity = querySingleLong("SELECT MIN(d.SEVERITY) FROM AM_ATTRIBUTEDATA d JOIN AM_APMINSIGHT_ATTRIBUTES a ON a.ATTRIBUTEID=d.ATTRIBUTEID "
				+ "WHERE d.RESOURCEID=? AND a.RESOURCETYPE=? AND a.ATTRIBUTE<>'HEALTH'", resourceId, resourceType.name());
		THRESHOLD_APPLIER.applyThreshold(resourceId.intValue(), (int) getAttributeId("HEALTH", resourceType), worstSeverity == null ? 5 : worstSeverity, time);
	}

	public static long getAttributeResId(Attribute attribute, ResourceType resourceType) {
		return getAttributeId(attribute.name(), resourceType);
	}

	public static void applyThreshold(Long resourceId, long attributeId, double value, long time) {
		THRESHOLD_APPLIER.applyThreshold(resourceId.intValue(), (int) attributeId, value, time);
	}

	/**
	 * Records a value that comes as text: the number it holds is judged, and the text, with the
	 * text to append, is kept as the message.
	 */
	public static void applyPatternMatcher(Long resourceId, long attributeId, String value, long time, String textToAppend) {
		THRESHOLD_APPLIER.applyThreshold(resourceId.intValue(), (int) attributeId, Double.parseDouble(value), time, value + textToAppend);
	}

	private static long getAttributeId(String attribute, ResourceType resourceType) {
		Long attributeId = getAttributeIdOrNull(attribute, resourceType);
		if (attributeId == null) {
			throw new IllegalStateException("No attribute " + attribute + " for " + resourceType);
		}
		return attributeId;
	}

	private static Long getAttributeIdOrNull(String attribute, ResourceType resourceType) {
		return querySingleLong("SELECT ATTRIBUTEID FROM AM_APMINSIGHT_ATTRIBUTES WHERE RESOURCETYPE=? AND ATTRIBUTE=?", resourceType.name(), attribute);
	}

	private static Long querySingleLong(String query, Object... params) {
		String value = DBUtil.queryValue(query, params);
		return value == null ? null : Long.valueOf(value);
	}
}
