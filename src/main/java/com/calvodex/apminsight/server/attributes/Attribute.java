/*
 * Lists the instance attributes that take thresholds, each with a label for display.
 * AttributeAndThresholdAPI finds an attribute's row by the constant's name(), so renaming a
 * constant changes the row it matches.
 */
package com.calvodex.apminsight.server.attributes;

/**
 * The attributes of an application instance that get thresholds from its raw data.
 */
public enum Attribute {
	APDEX("Apdex Score"),
	SATISFIED("Satisfied"),
	TOLERATING("Tolerating"),
	FRUSTRATED("Frustrated"),
	RESPONSE_TIME("Response Time"),
	THROUGHPUT("Throughput"),
	COUNT("Request Count"),
	ERRORCOUNT("Error Count"),
	WARNINGCOUNT("Warning Count"),
	FATALCOUNT("Fatal Count"),
	CPUUTIL("CPU Utilization"),
	RUNTIMETOTALMEMORY("Total Memory"),
	RUNTIMEFREEMEMORY("Free Memory"),
	JITTIME("JIT Time");

	/**
	 * The label is separate from name(), so it can change without affecting row lookups.
	 */
	private final String displayName;

	Attribute(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
