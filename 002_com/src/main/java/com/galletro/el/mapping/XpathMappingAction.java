/*
 * Runs an XPath expression against a mapping input and returns the result as a DOM or a string.
 * doAction takes the expression from the first resource, unwraps a one-element list, and picks the
 * XFormUtil.performXPath overload that matches the input type: String, Node, InputStream or byte
 * array. getActionOutputFormat then reads the action_output_format entry of the mapping context,
 * and convertToReturnType turns the XPath sequence into that form.
 */
package com.galletro.el.mapping;

import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.mapping.log.RulesLogMessageMap;
import com.galletro.el.util.MappingConstants;
import com.galletro.el.util.xml.MappingActionExecutionException;
import com.galletro.el.util.xml.XFormUtil;

import java.io.InputStream;
import java.util.List;
import java.util.Queue;

import net.sf.saxon.value.SequenceExtent;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XpathMappingAction extends BaseMappingAction implements MappingAction {
	
	private Logger LOG = Logger.getLogger(this.getClass());

	/**
	 * With null resources the input is returned untouched; with null data, or an input of an
	 * unsupported type, a MappingActionException is thrown. Only resources[0] is read, so extra
	 * resources are ignored.
	 */
	public Object doAction(Object data, String[] resources, MappingContext mctx) throws MappingActionException {
		if (resources == null) {
			if (LOG.debugEnabled()) {
				LOG.debug(MessageFormatter.formatMessage(null, "MAP0038", null, MappingConstants.MAP_MESSAGES));
			}
			return data;
		}
		if (LOG.debugEnabled()) {
			LOG.debug(MessageFormatter.formatMessage(null, "MAP020", resources, MappingConstants.MAP_MESSAGES));
		}
		if (data != null) {
			XFormUtil xFormUtil = getXFormUtil(mctx);
			String xpathString = resources[0];
			// A list of exactly one element is replaced by that element. Lists of any other size,
			// for example an empty list or a two-element list, reach the final unsupported-type
			// exception.
			if (data instanceof List) {
				List<?> list = ((List<?>) data);
				if (list.size() == 1)
					data = list.get(0);
			}
			if (data instanceof String) {
				try {
					SequenceExtent<?> xpathResult = xFormUtil.performXPath((String) data, xpathString);
					Object outputFormat = getActionOutputFormat(mctx, data);
					return convertToReturnType(outputFormat, xpathResult);
				} catch (MappingActionExecutionException e) {
					throw new MappingActionException(e.getMessage(), e);
				}
			}
			// A NodeList that is not also a Node cannot be cast for the XPath call, so it is
			// reported as an unsupported input type.
			if ((data instanceof Node) || (data instanceof NodeList)) {
				if (!(data instanceof Node)) {
					throw new MappingActionException(MessageFormatter.formatMessage(null, "MAP0520",
							new Object[] { data.getClass() }, MappingConstants.MAP_MESSAGES));
				}

				try {
					SequenceExtent<?> xpathResult = xFormUtil.performXPath((Node) data, xpathString);
					Object outputFormat = getActionOutputFormat(mctx, data);
					return convertToReturnType(outputFormat, xpathResult);
				} catch (MappingActionExecutionException e) {
					throw new MappingActionException(MessageFormatter.formatMessage(null, "MAP0512",
							new String[] { xpathString }, MappingConstants.MAP_MESSAGES), e);
				}
			}
			if (data instanceof InputStream) {
				try {
					SequenceExtent<?> xpathResult = xFormUtil.performXPath((InputStream) data, xpathString);
					Object outputFormat = getActionOutputFormat(mctx, data);
					return convertToReturnType(outputFormat, xpathResult);
				} catch (MappingActionExecutionException e) {
					throw new MappingActionException(MessageFormatter.formatMessage(null, "MAP0512",
							new String[] { xpathString }, MappingConstants.MAP_MESSAGES), e);
				}
			}
			if (data instanceof byte[]) {
				try {
					SequenceExtent<?> xpathResult = xFormUtil.performXPath((byte[]) data, xpathString);
					Object outputFormat = getActionOutputFormat(mctx, data);
					return convertToReturnType(outputFormat, xpathResult);
				} catch (MappingActionExecutionException e) {
					throw new MappingActionException(MessageFormatter.formatMessage(null, "MAP0512",
							new String[] { xpathString }, MappingConstants.MAP_MESSAGES), e);
				}
			}
			throw new MappingActionException(MessageFormatter.formatMessage(null, "MAP0520",
					new Object[] { data.getClass() }, MappingConstants.MAP_MESSAGES));
		}
		throw new MappingActionException(
				MessageFormatter.formatMessage(null, "MAP0522", null, MappingConstants.MAP_MESSAGES));
	}

	
	protected Object convertToReturnType(Object returnType, SequenceExtent<?> xpathResult)
			throws MappingActionExecutionException {
		Object result = null;
		// The format comes from getActionOutputFormat, which returns the literal "dom" or
		// "string"; only that "dom" literal selects a DOM result, and anything else is rendered as
		// a string.
		if (returnType == "dom") {
			result = XFormUtil.createDOMFromXPathValue(xpathResult);
		} else {
			result = XFormUtil.createStringFromXPathValue(xpathResult);
		}
		return result;
	}
	
	/**
	 * An explicit action_output_format is matched case-insensitively, so "DOM" yields "dom"; an
	 * unrecognised value falls back to "string" with a warning. With no explicit value, Node input
	 * defaults to "dom" and everything else to "string".
	 */
	protected Object getActionOutputFormat(MappingContext mapContext, Object content) {

		Object outputFormat = null;
		if (mapContext != null) {
			outputFormat = mapContext.getObject("action_output_format");
		}
		if (outputFormat != null) {
			if (outputFormat.toString().equalsIgnoreCase("string")) {
				return "string";
			}
			if (outputFormat.toString().equalsIgnoreCase("dom")) {
				return "dom";
			}
			if (LOG.warnEnabled()) {
				String message = MessageFormatter.formatMessage(null, "MAP0538", new Object[] {
												"action_output_format", this.getClass().getName(),
												"string", "dom", outputFormat, "string" }, MappingConstants.MAP_MESSAGES);
				// The warning goes to the current rule's log queue when one exists, so it is
				// reported with that rule; without a queue it is logged directly.
				RulesLogMessageMap logMap = mapContext.getLogMapForCurrentRules();
				Queue<LogMessageInfo> queue = logMap.getCurrentRuleQueue();
				if (queue == null)
					LOG.warn(message);
				else {
					LogMessageInfo messageInfo = new DefaultLogMessageInfo(message, LogMessageInfo.Severity.WARN);
					queue.add(messageInfo);
				}
			}
			return "string";
		}
		if (content instanceof Node) {
			return "dom";
		}
		return "string";
	}
	

}
