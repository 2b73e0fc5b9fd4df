package com.raldemex.correlator.generictransport;

/**
 * Base for InputBridgeInfo and OutputBridgeInfo
 */
public interface BridgeInfo {

	/**
	 * Identifies the bridge; both bridge info classes assert it is non-null.
	 */
	public String getBridgeId();

	/**
	 * True if the bridge was created from a static initialization event.
	 */
	public abstract boolean isStatic();

}
