package com.raldemex.correlator.jms.config.api.mapper;

import com.raldemex.event.Event;
import com.raldemex.util.StringUtil;

/**
 * An Raldemex event together with optional uniqueMessageId and messageSourceId strings.
 * 
 */
public final class MappableRaldemexEvent {
	public String getEventString() {
		return eventString;
	}

	public String getUniqueMessageId() {
		return uniqueMessageId;
	}

	public String getMessageSourceId() {
		return messageSourceId;
	}

	/** An event in flattened-string form.
	 * @see Event
	 */
	private final String eventString;	
	
	/** 
	 * <p>Optional identifier of the message; null if not supplied or empty.
	 */
	private final String uniqueMessageId;
	
	/** 
	 * <p>Optional identifier of the message source; null if not supplied or empty.
	 */
	private final String messageSourceId;

	public MappableRaldemexEvent(String eventString, String uniqueMessageId, String messageSourceId) {
		// A null or empty event string is rejected, so getEventString never returns empty.
		if (StringUtil.isEmptyString(eventString)) throw new IllegalArgumentException("eventString must not be empty");
		this.eventString = eventString;
		// Empty ids are stored as null, so callers need only a null check, e.g. "" becomes null.
		this.uniqueMessageId = uniqueMessageId==null || uniqueMessageId.length()==0 ? null : uniqueMessageId;
		this.messageSourceId = messageSourceId==null || messageSourceId.length()==0 ? null : messageSourceId;
	}

	public MappableRaldemexEvent(Event e, String uniqueMessageId, String messageSourceId) {
		// Stores the event in flattened text form; the Event object is not kept.
		this(e.getText(), uniqueMessageId, messageSourceId);
	}

	@Override
	public String toString() {
		return "<"+eventString+", "+uniqueMessageId+", "+messageSourceId+">";
	}
}
