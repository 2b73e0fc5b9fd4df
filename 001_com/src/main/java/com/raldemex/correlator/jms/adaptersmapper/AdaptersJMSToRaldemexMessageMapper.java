package com.raldemex.correlator.jms.adaptersmapper;

import com.raldemex.adapters.el.resolvers.RaldemexResolverContext;
import com.raldemex.correlator.jms.config.api.mapper.JmsReceiverMapper;
import com.raldemex.correlator.jms.config.api.mapper.JmsReceiverMapperContext;
import com.raldemex.correlator.jms.config.api.mapper.MappableRaldemexEvent;
import com.raldemex.event.Event;
import com.raldemex.event.parser.EventParser;
import com.raldemex.jms.utils.JMSUtils;
import com.raldemex.util.Logger;
import com.galletro.caf.service.mapping.Parameter;
import com.galletro.caf.service.mapping.ParameterMap;
import com.galletro.el.mapping.MappingContext;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Maps an incoming JMS message to an Raldemex event by running the OUTPUT mapping rules.
 */
public class AdaptersJMSToRaldemexMessageMapper implements JmsReceiverMapper
{

	private static final Logger LOGGER = Logger.getLogger(AdaptersJMSToRaldemexMessageMapper.class);

	private final ConditionalExecutionHelper conditionalExecutionHelper;
	private final EventParser eventParser;

	// Only the first mapping rule warning logs the full source JMS message; later ones shorten long bodies
	private boolean firstMappingRulesWarning = true;

	private final boolean DEFAULT_SIMPLE_1PADAPTERS_WARNING_LOGGING = Boolean
			.getBoolean("com.raldemex.correlator.jms.adaptersmapper.DEFAULT_SIMPLE_1PADAPTERS_WARNING_LOGGING"); //$NON-NLS-1$

	public AdaptersJMSToRaldemexMessageMapper(ConditionalExecutionHelper conditionalExecutionHelper, EventParser eventParser)
	{
		assert conditionalExecutionHelper != null && eventParser != null;
		this.conditionalExecutionHelper = conditionalExecutionHelper;
		this.eventParser = eventParser;
	}

	@Override
	public MappableRaldemexEvent mapJmsToRaldemexMessage(JmsReceiverMapperContext context, Message message) throws Exception, JMSException
	{
		List<String> mappingRuleWarnings = new ArrayList<String>();
		MappableRaldemexEvent mappableEvent = null;
		try
		{
			// Warnings are logged in finally so they appear even when mapping throws, then
			// mappableEvent is still null.
			mappableEvent = mapJmsToRaldemexMessage(context, message, mappingRuleWarnings);
		}
		finally
		{
			// Log any generated warnings
			if (!mappingRuleWarnings.isEmpty())
			{
				LOGGER.warn(getMappingRuleWarningsLogMessage(mappingRuleWarnings, message, mappableEvent));
			}
		}
		return mappableEvent;
	}

	/** 
	 * Convert mappable specified jms message to raldemex event
	 * @param message jms message
	 * @return resulting mappable raldemex event
	 * @throws Exception
	 * @throws JMSException
	 */
	public MappableRaldemexEvent mapJmsToRaldemexMessage(JmsReceiverMapperContext context, Message message, List<String> mappingRuleWarnings) throws Exception, JMSException
	{
		// Assertions only; with assertions off a null message fails later inside the mapping.
		assert context != null && message != null;
		MappingContext mapContext = new MappingContext(!DEFAULT_SIMPLE_1PADAPTERS_WARNING_LOGGING);
		mapContext.addObject(AdaptersConstants.JMS_MESSAGE_FROM_PROCESSOR, message);
		RaldemexResolverContext resolverContext = new RaldemexResolverContext();
		resolverContext.setObject(EventParser.class, eventParser);
		mapContext.addObject(RaldemexResolverContext.class, resolverContext);
		mapContext.addObject(JmsReceiverMapperContext.class, context);
		// Rules write their result into the resolver context as "raldemexOutput", which
		// createMappableEvent reads.
		conditionalExecutionHelper.execute(mapContext, AdaptersConstants.MAP_TYPE.OUTPUT, mappingRuleWarnings);
		return createMappableEvent(mapContext);
	}

	/**
	 * Creates a log message from mapping rules warnings.
	 *
	 * @param mappingRuleWarnings list of warnings for mapping rules related to JMS mapping
	 * @param message source JMS message for mapping
	 * @param mappableEvent resultant mapped Raldemex event string
	 *
	 * @return message string for printing in log message.
	 */
	public String getMappingRuleWarningsLogMessage(List<String> mappingRuleWarnings, Message message,
	final MappableRaldemexEvent mappableEvent)
	{
		StringBuilder msg = new StringBuilder();

		msg.append(mappingRuleWarnings.size() + " mapping rule warning(s) while mapping to target event: "); //$NON-NLS-1$

		if(mappableEvent != null)
			msg.append(mappableEvent.getEventString()).append(": ");

		for (String w : mappingRuleWarnings)
			msg.append("\n  - ").append(w); //$NON-NLS-1$

		msg.append("\n  with source JMS message: "); //$NON-NLS-1$

		// Later warnings shorten long bodies to keep the log small.
		if (firstMappingRulesWarning)
		{
			// The rule might be a one time rule, so log the whole message the first time.
			msg.append("\n   ").append(JMSUtils.messageToDisplayString(message, EnumSet.of(JMSUtils.MessageDisplayStringOptions.MULTI_LINE))); //$NON-NLS-1$
		}
		else
		{
			msg.append(JMSUtils.messageToDisplayString(message, EnumSet.of(JMSUtils.MessageDisplayStringOptions.SHORTEN_BODY_IF_LONG)));
		}
		firstMappingRulesWarning = false;

		return msg.toString();
	}

	/**
	 * Expects exactly one output event; an empty list throws IndexOutOfBoundsException.
	 */
	MappableRaldemexEvent createMappableEvent(MappingContext mapContext) throws JMSException
	{
		RaldemexResolverContext resolverContext = (RaldemexResolverContext) mapContext.getObject(RaldemexResolverContext.class);
		List<Event> eventList = (List<Event>) resolverContext.getObject("raldemexOutput"); //$NON-NLS-1$
		assert eventList.size() == 1;
		Event raldemexEvent = eventList.get(0);

		ParameterMap paramMap = (ParameterMap) mapContext.getObject(ParameterMap.class);

		String uniqMsgId = null;
		String msgSrcId = null;
		// Both IDs stay null when no parameter map or parameter is present.
		if (paramMap != null)
		{
			Parameter param = paramMap.getParameter("uniqueMessageId"); //$NON-NLS-1$
			if (param != null)
			{
				uniqMsgId = (String) param.getParameterValue();
			}
			param = paramMap.getParameter("messageSourceId"); //$NON-NLS-1$
			if (param != null)
			{
				msgSrcId = (String) param.getParameterValue();
			}
		}
		MappableRaldemexEvent mappableEvent = new MappableRaldemexEvent(raldemexEvent.toString(), uniqMsgId, msgSrcId);
		if (LOGGER.debugEnabled())
			LOGGER.debug("Return value of MappableEvent from Mapping:" + mappableEvent);
		return mappableEvent;
	}
	@Override
	public void destroy()
	{
	}
}
