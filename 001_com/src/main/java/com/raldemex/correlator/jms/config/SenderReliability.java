package com.raldemex.correlator.jms.config;

/** An error handling mode used for a sender.
 */ 
public enum SenderReliability {
	BEST_EFFORT, 
	AT_LEAST_ONCE,
	EXACTLY_ONCE;
}
