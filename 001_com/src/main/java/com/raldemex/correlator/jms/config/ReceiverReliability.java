package com.raldemex.correlator.jms.config;

/** An error handling mode used for receivers
 */ 
public enum ReceiverReliability {
	BEST_EFFORT, 
	AT_LEAST_ONCE,
	EXACTLY_ONCE,
	APP_CONTROLLED;
}
