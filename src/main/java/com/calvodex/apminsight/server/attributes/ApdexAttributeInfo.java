/*
 * Immutable holder of an Apdex score and its satisfied, tolerating and frustrated figures. All
 * four values are set once in the constructor and only read back through getters.
 */
package com.calvodex.apminsight.server.attributes;

public class ApdexAttributeInfo {

	private final double apdex;
	private final double satisfied;
	private final double tolerating;
	private final double frustrated;

	public ApdexAttributeInfo(double apdex, double satisfied, double tolerating, double frustrated) {
		this.apdex = apdex;
		this.satisfied = satisfied;
		this.tolerating = tolerating;
		this.frustrated = frustrated;
	}

	public double getApdex() {
		return apdex;
	}

	public double getSatisfied() {
		return satisfied;
	}

	public double getTolerating() {
		return tolerating;
	}

	public double getFrustrated() {
		return frustrated;
	}
}
