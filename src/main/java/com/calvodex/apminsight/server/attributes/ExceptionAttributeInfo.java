/*
 * Immutable pair of warning and fatal counts, fixed at construction and read through two getters.
 */
package com.calvodex.apminsight.server.attributes;

public class ExceptionAttributeInfo {

	private final long warningCount;
	private final long fatalCount;

	public ExceptionAttributeInfo(long warningCount, long fatalCount) {
		this.warningCount = warningCount;
		this.fatalCount = fatalCount;
	}

	public long getWarningCount() {
		return warningCount;
	}

	public long getFatalCount() {
		return fatalCount;
	}
}
