/*
 * Applies an XSLT stylesheet, named by URI in the first resource, to a mapping input and returns
 * the transformation result inside a one-element list. doAction validates the input, unwraps a
 * one-element list, and takes the output format from getActionOutputFormat and a multithreading
 * flag from the mapping context. It then hands the input to the XFormUtil.performXSLTfromURI
 * overload for its type. Streams and byte arrays are wrapped as SAX sources first; strings and DOM
 * nodes are passed directly.
 */
package com.galletro.el.mapping;

import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.mapping.log.RulesLogMessageMap;
import com.galletro.el.util.MappingConstants;
import com.galletro.el.util.xml.MappingActionExecutionException;
import com.galletro.el.util.xml.XFormUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import javax.xml.transform.sax.SAXSource;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XsltMappingAction extends BaseMappingAction implements MappingAction {
	
	private Logger LOG = Logger.getLogger(this.getClass());

	/*
	 * The resource given will be the XSLT URI
	 * 
	 * */
	public Object doAction(Object content, String[] xsltURI, MappingContext mctx)
			throws MappingActionException {
		
		// Null content and a missing or empty resource array are rejected before any work, so
		// later steps can read xsltURI[0] and call content.toString().
		if (content == null) {
			throw new MappingActionException(MessageFormatter.formatMessage(null, "MAP0532", null,
					MappingConstants.MAP_MESSAGES));
		}
		if (xsltURI == null || xsltURI.length == 0) {
			throw new MappingActionException(MessageFormatter.formatMessage(null, "MAP0534", null,
					MappingConstants.MAP_MESSAGES));
		}
		
		// Only a one-element list is unwrapped; other lists fall through to the unsupported-type
		// exception at the end.
		if (content instanceof List) {
			List<?> list = ((List<?>) content);
			if (list.size() == 1)
				content = list.get(0);
		}

		if (LOG.debugEnabled()) {
			LOG.debug(MessageFormatter.formatMessage(null, "MAP0536", new String[] { xsltURI[0],
					content.toString() }, MappingConstants.MAP_MESSAGES));
		}
		// mctx must not be null, since the multithreading flag is read from it without a check;
		// the XFormUtil itself is requested with a null context.
		XFormUtil xFormUtil = getXFormUtil(null);
		Object outputFormat = getActionOutputFormat(mctx, content);
		boolean isOptimizedForMultiThreaded = false;
		// The flag is set only when the context holds Boolean true; a missing entry or false
		// leaves it off.
		Boolean OptimizeForMultiThreadedEnvironmentProperty = (Boolean) mctx.getObject("OptimizeForMultiThreadedEnvironment");
		if (OptimizeForMultiThreadedEnvironmentProperty != null && OptimizeForMultiThreadedEnvironmentProperty.equals(true)) {
			isOptimizedForMultiThreaded = true;
		}
		if (content instanceof String) {
			try {
				Object result = xFormUtil.performXSLTfromURI((String) content, xsltURI[0], outputFormat, 
						isOptimizedForMultiThreaded);
				List<Object> list = new ArrayList<Object>();
				list.add(result);
				return list;
			} catch (MappingActionExecutionException e) {
				throw new MappingActionException(MessageFormatter.formatMessage(null, "MAP0514", 
						new String[] {xsltURI[0], content.toString() },MappingConstants.MAP_MESSAGES),e);
			} catch (Throwable e) {
				throw new MappingActionException(MessageFormatter.formatMessage(null, "MAP0526", 
						new String[] {xsltURI[0], content.toString() },MappingConstants.MAP_MESSAGES), e);
			}
		} 
		// Non-string inputs share one error path whose messages, MAP0528 and MAP0530, name the
		// input's class instead of its content.
		if ((content instanceof Node) | (content instanceof InputStream) | (content instanceof byte[])) {
			Object result = null;
			try {
				if (content instanceof Node) {
					result = xFormUtil.performXSLTfromURI((Node) content, xsltURI[0], outputFormat, 
							isOptimizedForMultiThreaded);
				} else if (content instanceof InputStream) {
					SAXSource source = new SAXSource(new InputSource((InputStream) content));
					result = xFormUtil.performXSLTfromURI(source, xsltURI[0], outputFormat, 
							isOptimizedForMultiThreaded);
				} else if (content instanceof byte[]) {
					ByteArrayInputStream bIS = new ByteArrayInputStream((byte[]) content);
					SAXSource source = new SAXSource(new InputSource(bIS));
					result = xFormUtil.performXSLTfromURI(source, xsltURI[0], outputFormat, 
							isOptimizedForMultiThreaded);
				}
			
				List<Object> list = new ArrayList<Object>();
				list.add(result);
				return list;
			} catch (MappingActionExecutionException e) {
				throw new MappingActionException(MessageFormatter.formatMessage(null, "MAP0528", 
						new String[] {xsltURI[0], content.getClass().getName() }, 
						MappingConstants.MAP_MESSAGES), e);
			} catch (Throwable e) {
				throw new MappingActionException(MessageFormatter.formatMessage(null, "MAP0530", 
						new String[] {xsltURI[0], content.getClass().getName()}, 
						MappingConstants.MAP_MESSAGES), e);
			}
		}
		throw new MappingActionException(MessageFormatter.formatMessage(null, "MAP0524",
				new String[] { content.getClass().getName() }, MappingConstants.MAP_MESSAGES));
	}
	
	/**
	 * Unlike the XPath action, an empty action_output_format counts as unset and falls back to the
	 * content-based default; other unknown values warn and use "string".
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
			if (outputFormat.toString().equals("")) {
				return getDefaultActionOutputFormat(content);
			}
			if(LOG.warnEnabled()){
				String message = MessageFormatter.formatMessage(null, "MAP0538", 
						new Object[] {"action_output_format", this.getClass().getName(), "string", "dom", outputFormat, "string"}, 
						MappingConstants.MAP_MESSAGES);
				// The warning is queued on the current rule's log queue when present, otherwise
				// written to the logger.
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

		return getDefaultActionOutputFormat(content);		
	}
	
	/**
	 * A DOM Node keeps a DOM result by default; strings, streams and byte arrays produce strings.
	 */
	private Object getDefaultActionOutputFormat(Object content) {
		if (content instanceof Node) {
			return "dom";
		}
		return "string";		
	}
	
	
	private String toString(Object content, String xsltURI) {
		return "Transformation using XSLT `" + xsltURI + "` for " + content;
	}

}
