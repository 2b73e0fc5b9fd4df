package com.zallador.connectivity;

/**
 * Enum to represent the two directions of messages flow.
 *
 */
public enum Direction {
    /** Direction towards the host **/
    TOWARDS_HOST,
    /** Direction towards the transport **/
    TOWARDS_TRANSPORT,
};
