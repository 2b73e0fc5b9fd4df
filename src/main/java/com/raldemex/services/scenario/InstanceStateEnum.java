package com.raldemex.services.scenario;

/**
 * The state of a scenario instance, as the engine reports it.
 */
public enum InstanceStateEnum {
	RUNNING,
	ENDED,
	FAILED;

	/**
	 * @param state the state as the engine sends it (the name of a value, in any case)
	 * @return the state
	 * @throws IllegalArgumentException if the text names no state
	 */
	public static InstanceStateEnum fromString(String state) {
		if (state != null) {
			for (InstanceStateEnum s : values()) {
				// The match trims the text and ignores case, so " running " gives RUNNING. Null or
				// an unmatched name falls through to the exception.
				if (s.name().equalsIgnoreCase(state.trim())) return s;
			}
		}
		throw new IllegalArgumentException("Unknown scenario instance state: " + state);
	}
}
