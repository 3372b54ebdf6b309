package common.data;

import merlin.Intl;

/**
 * How an elevator picks up its passengers: EVAC serves its levels in priority order and always
 * takes them to the discharge level; SCAN serves calls in the order it passes them.
 */
public enum ElevatorType {
	EVAC(Intl.intl("Evacuation")),
	SCAN(Intl.intl("Scan"));

	private final String d_name;

	private ElevatorType(String name) {
		d_name = name;
	}

	public String getName() {
		return d_name;
	}

	@Override
	public String toString() {
		return d_name;
	}
}
