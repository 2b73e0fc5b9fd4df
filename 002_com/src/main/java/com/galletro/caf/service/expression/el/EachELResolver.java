package com.galletro.caf.service.expression.el;

import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.expression.BaseELResolver;
import com.galletro.el.expression.ExpressionException;
import com.galletro.el.expression.foreach.ForEachProcessor;
import com.galletro.el.mapping.RuleContext;
import com.galletro.el.mapping.context.ThreadLocalContexts;
import com.galletro.el.util.MappingConstants;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.el.ELContext;

import org.w3c.dom.Node;

/**
 * 
 * EachELResolver is used to iterate over a collection and learn if there are any
 * more items in the collection.
 *
 * <p>
 * An expression of the form {@code base.each} returns the next item of the
 * collection given by base on each evaluation (for a Map, its entries are
 * iterated; a Node is a collection of itself). The iteration state is kept in a ForEachProcessor stored in the
 * thread local RuleContext. While more items remain, the context object
 * "processing_foreach" is set; once the collection is exhausted it is removed
 * and "done_processing_foreach" is set instead.
 * </p>
 **/
public class EachELResolver extends BaseELResolver {

	protected Logger LOG;
	private String EACH = "each";
	private String SOURCE_EACH = "source_each";
	private String TARGET_EACH = "target_each";

	/**
	 * A default constructor
	 */
	public EachELResolver() {

		LOG = Logger.getLogger(this.getClass());
	}
	
	@Override
	protected boolean isResolvable(Object base) {
		return false;
	}

	protected boolean isResolvable(Object base, Object property) {
		// Collections, Nodes and Maps resolve only with the property "each", in any case.
		if ((base instanceof Collection) && (property instanceof String)) {
			//special processing in case of "each"
			return EACH.equalsIgnoreCase((String) property);
		}
		else if (base instanceof Node && property instanceof String){
			return EACH.equalsIgnoreCase((String) property);
		}
		else if(base instanceof Map && property instanceof String) {
			return EACH.equalsIgnoreCase((String) property);
		}
		else {
			return isResolvable(base);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.el.ELResolver#getValue(javax.el.ELContext, java.lang.Object,
	 * java.lang.Object)
	 */
	public Object getValue(ELContext context, Object base, Object property) {

		Object result = null;

		// Log debug message
		if (LOG.debugEnabled()) {

			String[] args = new String[2]; // message parameters for format
			args[0] = (property == null) ? null : property.toString();
			args[1] = (base == null) ? null : base.toString();

			LOG.debug(MessageFormatter.formatMessage(null,
					"MAP010", args,
					MappingConstants.MAP_MESSAGES));
		}

		if (isResolvable(base, property)) {

			RuleContext ruleContext = ThreadLocalContexts
					.getThreadLocalContext("RULE_CONTEXT",
							RuleContext.class);

			// Iteration state lives in the rule context, so evaluating without one is an error.
			if (ruleContext == null) {
				// no RuleContext available for this resolver
				if (LOG.debugEnabled()) {
					LOG.debug(
							MessageFormatter.formatMessage(null,
									"FOREACH_0004",
									new Object[] { EachELResolver.class
											.getName() },
									MappingConstants.MAP_MESSAGES));
				}
				throw new ExpressionException(
						MessageFormatter.formatMessage(null,
								"FOREACH_0006",
								new Object[] { EachELResolver.class
										.getName() },
								MappingConstants.MAP_MESSAGES));
			}
			result = processForEach(base, ruleContext);

			context.setPropertyResolved(true);

			if (LOG.debugEnabled()) {
				String[] args = new String[2];
				args[0] = (String) property;
				args[1] = (base == null) ? null : base.toString();

				LOG.debug(MessageFormatter.formatMessage(null,
						"MAP014", args,
						MappingConstants.MAP_MESSAGES));
			}
		}
		return result;

	}

	private Object processForEach(Object base, RuleContext ruleContext) {
		Object result = null;
		ForEachProcessor eachProcessor = (ForEachProcessor) ruleContext.getContextObject(ForEachProcessor.class);
		// A Map iterates over its entry set, so each step returns a Map.Entry.
		if (base instanceof Map) {
			base = ((Map) base).entrySet();
		}
		// A Node, such as the single match that xpath unwraps, iterates as a collection of itself.
		if (base instanceof Node) {
			base = Collections.singletonList(base);
		}
		Collection collection = null;
		collection = (Collection) base;
		if (eachProcessor == null) {
			eachProcessor = new ForEachProcessor();
			eachProcessor.pushOnStack(collection, null);  // Key value not a part of the collection objects manipulation logic of the engine.
			ruleContext.addContextObject(ForEachProcessor.class,eachProcessor);
		}
		else {
			// The processor keeps one state per collection, so repeated evaluations of the same
			// collection continue where they left off.
			if (!eachProcessor.containsCollection(collection)) {
				eachProcessor.pushOnStack(collection, null);
			}
		}
		if (eachProcessor.hasNext(collection)) {
			try{
				result = eachProcessor.next(collection);
			}
			catch(NoSuchElementException e) {
				result = null;
			}
			// The flags are set after each step, so "done_processing_foreach" already shows after
			// the last item has been returned.
			if (eachProcessor.hasNext(collection)) {
				ruleContext.addContextObject("processing_foreach", true);
				Object doneForEachObj = ruleContext.getContextObject("done_processing_foreach");
				if (doneForEachObj instanceof Boolean && ((Boolean)doneForEachObj)) {
					ruleContext.removeContextObject("done_processing_foreach");
				}
			}
			else {
				// we have finished
				ruleContext.removeContextObject("processing_foreach");
				ruleContext.addContextObject("done_processing_foreach", true);
			}
		}
		else {
			// Calling again after the end returns null and keeps the done flag set.
			result = null;
			// mark end of forEach
			ruleContext.removeContextObject("processing_foreach");
			ruleContext.addContextObject("done_processing_foreach", true);
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.el.ELResolver#setValue(javax.el.ELContext, java.lang.Object,
	 * java.lang.Object, java.lang.Object)
	 */
	public void setValue(ELContext context, Object base, Object property,
			Object value) {
		// not implementing because this resolver is getting value only
	}

}
