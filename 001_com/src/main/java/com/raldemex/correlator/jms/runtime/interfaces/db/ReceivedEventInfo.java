/*
 * A mutable record of one received event, or one waiting to be sent. It is filled either by the
 * full constructor or by the no-argument constructor followed by setFieldValues. Both paths end in
 * setFieldValues, so both get the same assertions. toString prints "ordinal/bridgeId" followed by
 * the remaining fields in parentheses.
 */
package com.raldemex.correlator.jms.runtime.interfaces.db;

import com.raldemex.util.StringUtil;

/**
 * Represents a received event (Receiver), or an event awaiting send 
 * (Sender).
 */
public class ReceivedEventInfo {
	public long eventOrdinal;
	public String eventString;	
	public String bridgeId;
	
	public String uniqueMessageId;
	public String dupDetectionDomainId;
	public String messageSourceId;
	public long receiveTime;
	
    /**
     * Leaves every field at its default (0 or null) until setFieldValues is called, so no
     * assertion runs on this path.
     */
    public ReceivedEventInfo()
    {
    	// allow instantiation
    }
    
    public ReceivedEventInfo(long eventOrdinal, String eventString,
			String bridgeId, String uniqueMessageId,
			String dupDetectionDomainId, String messageSourceId,
			long receiveTime) {
		setFieldValues(eventOrdinal, eventString, bridgeId, uniqueMessageId,
				dupDetectionDomainId, messageSourceId, receiveTime);
	}

	public void setFieldValues(long eventOrdinal, String eventString,
			String bridgeId, String uniqueMessageId,
			String dupDetectionDomainId, String messageSourceId,
			long receiveTime) {
		// These checks run only when JVM assertions are enabled; the other fields, including null
		// strings, are stored exactly as passed.
		assert eventOrdinal>0;
		assert !StringUtil.isEmptyString(bridgeId);
		
		this.eventOrdinal = eventOrdinal;
		this.eventString = eventString;
		this.bridgeId = bridgeId;
		this.uniqueMessageId = uniqueMessageId;
		this.dupDetectionDomainId = dupDetectionDomainId;
		this.messageSourceId = messageSourceId;
		this.receiveTime = receiveTime;
	}
	
	@Override
	public String toString() {
		return eventOrdinal+"/"+bridgeId+" (uniqueMessageId="+uniqueMessageId+"; dupDetectionDomainId="+dupDetectionDomainId+
				"; messageSourceId="+messageSourceId+"; receiveTime="+receiveTime+"; eventString="+eventString+")";
	} 
}
