/*
 * Maps a Raldemex event to a JMS sender message by building a mapping context, running the
 * input-type conditional mapping rules, and then assembling the message from the resulting
 * ParameterMap and an optional MessageType property. The two-argument entry point collects rule
 * warnings into a fresh list and logs them once, while the three-argument form lets a caller
 * supply its own list. Both collaborators are fixed at construction.
 */
package com.raldemex.correlator.jms.adaptersmapper;

import com.raldemex.correlator.jms.config.api.mapper.JmsSenderMapper;
import com.raldemex.correlator.jms.config.api.mapper.JmsSenderMapperContext;
import com.raldemex.correlator.jms.config.api.mapper.JmsSenderMessageHolder;
import com.raldemex.correlator.jms.config.api.mapper.MappableRaldemexEvent;
import com.raldemex.event.parser.EventParser;
import com.raldemex.util.Logger;
import com.galletro.caf.service.mapping.ParameterMap;
import com.galletro.el.mapping.MappingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class AdaptersRaldemexToJMSMessageMapper extends AdaptersBaseMessageMapper implements JmsSenderMapper {
	private static final Logger LOGGER = Logger.getLogger(AdaptersRaldemexToJMSMessageMapper.class);

	private final ConditionalExecutionHelper conditionalExecutionHelper;


	private final EventParser eventParser;


	public AdaptersRaldemexToJMSMessageMapper(ConditionalExecutionHelper conditionalExecutionHelper, EventParser eventParser) {
		assert conditionalExecutionHelper!=null && eventParser!=null;
		this.conditionalExecutionHelper = conditionalExecutionHelper;
		this.eventParser = eventParser;
	}


	/**
     * Maps the given Raldemex event to a JMS message, logging any mapping rule warnings.
     * @param context the sender mapper context.
     * @param event the Raldemex event to map.
     * @return the corresponding jms message
     */
	public JmsSenderMessageHolder mapRaldemexToJmsMessage(
			JmsSenderMapperContext context,
			MappableRaldemexEvent event
			) throws Exception {

		// Warnings are logged in the finally block, so rules that warned are still reported when
		// mapping then throws.
		List<String> mappingRuleWarnings = new ArrayList<String>();
		try {
			return mapRaldemexToJmsMessage(context, event, mappingRuleWarnings);
		} finally {
			if (false == mappingRuleWarnings.isEmpty()) {
				LOGGER.warn(getMappingRuleWarningsLogMessage(mappingRuleWarnings, event));
			}
		}
	}

	public JmsSenderMessageHolder mapRaldemexToJmsMessage(
			JmsSenderMapperContext context,
			MappableRaldemexEvent event, List<String> mappingRuleWarnings
			) throws Exception {
		assert context!=null && event!=null;

		// Build an input mapping context
		MappingContext mapContext = createInputMappingContext(event, context, eventParser);
		// Registers the sender context under its class so later lookups by class on the mapping
		// context can find it.
		mapContext.addObject(JmsSenderMapperContext.class, context);

		conditionalExecutionHelper.execute(mapContext, AdaptersConstants.MAP_TYPE.INPUT, mappingRuleWarnings);
		ParameterMap paramMap = (ParameterMap)mapContext.getObject(ParameterMap.class);
		// Mapping cannot go on without a ParameterMap after the rules run, so its absence is an
		// error.
		if (paramMap == null) {
			throw new RuntimeException("The ParameterMap is null from the Mapping Context");
		}

		Properties props = (Properties) mapContext.getObject(Properties.class);
		// Stays null when the context holds no Properties or they lack MessageType, and null is
		// then passed to the message builder.
		String messageType = null;
		if (props != null) {
			messageType = props.getProperty("MessageType");
		}

		// Build the  JMS Message
		JmsSenderMessageHolder jmsMessage = getSenderCompositeJMSMessage(context, event, paramMap, messageType);
		return jmsMessage;
	}


	/**
	 * Builds a header line and then one indented entry per warning, e.g. two warnings give "2
	 * mapping rule warning(s) while mapping from source event: <event>: " followed by two "\n  - "
	 * entries.
	 */
	public String getMappingRuleWarningsLogMessage(List<String> mappingRuleWarnings, MappableRaldemexEvent mappableEvent) {
		StringBuilder msg = new StringBuilder();
		msg
		.append(mappingRuleWarnings.size() + " mapping rule warning(s) while mapping from source event: ")
		.append(mappableEvent.getEventString()).append(": ");
		for (String w : mappingRuleWarnings) {
			msg.append("\n  - ").append(w);
		}
		return msg.toString();
	}


	@Override
	public void destroy() {
		// no-op; nothing to do here.
	}


}
