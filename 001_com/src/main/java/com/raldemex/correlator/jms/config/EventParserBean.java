package com.raldemex.correlator.jms.config;

import com.raldemex.event.parser.EventParser;
import com.raldemex.event.parser.util.EventParserInitializer;

import org.springframework.beans.factory.InitializingBean;

/**
 * Since the JMS layer wants to create JMS events and has no access to the
 * correlator, it requires its own EventParser definition.  This is needed in order to support event factory 
 * definitions by the user.  This is created as separate class instead of directly using EventParserInitializer since 
 * EventParserInitializer does not implement InitializingBean
 *
 */
public class EventParserBean implements InitializingBean {
	private String eventTypeXML;
	private EventParser eventParser;

	public String getEventTypeXML() {
		return eventTypeXML;
	}

	public void setEventTypeXML(String eventTypeXML) {
		this.eventTypeXML = eventTypeXML;
	}

	public EventParser getEventParser() {
		return eventParser;
	}

	public void setEventParser(EventParser eventParser) {
		this.eventParser = eventParser;
	}

	public void afterPropertiesSet() {
		EventParserInitializer eventParserInitializer =
				new EventParserInitializer(eventTypeXML, new String[0]); // supply event type xml
		EventParser eventParser = eventParserInitializer.getParser();
		// A null parser leaves any earlier value in place; the assertion below only catches that
		// when assertions are enabled.
		if (eventParser != null) setEventParser(eventParser);
		assert (eventParser != null);		
	}
}
