package com.raldemex.services.scenario;

/**
 * The state of a discovery: of the scenarios by a scenario service, or of the instances of a
 * scenario definition.
 */
public enum DiscoveryStatusEnum {
	/** Not started (or, for the scenario service, not connected). */
	PENDING,
	/** Requested and in progress. */
	ACTIVE,
	/** Everything that existed when it was requested has been discovered. */
	COMPLETE
}
