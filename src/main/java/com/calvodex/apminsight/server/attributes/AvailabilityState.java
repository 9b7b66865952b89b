package com.calvodex.apminsight.server.attributes;

public enum AvailabilityState {
	AVAILABLE(1),
	NOTAVAILABLE(0),
	TROUBLE(2),
	/** What getAvailability answers while no availability is stored; never stored itself. */
	UNKNOWN(-1);

	private final int numericalForm;

	AvailabilityState(int numericalForm) {
		this.numericalForm = numericalForm;
	}

	/**
	 * The value stored for the availability attribute: 1 available, 0 not available, 2 trouble.
	 */
	public int getNumericalForm() {
		return numericalForm;
	}
}
