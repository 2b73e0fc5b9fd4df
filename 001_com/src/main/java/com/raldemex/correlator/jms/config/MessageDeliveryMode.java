package com.raldemex.correlator.jms.config;

/** The delivery mode used for sent messages. 
 */
public enum MessageDeliveryMode {
	PERSISTENT,
	NON_PERSISTENT;
}
