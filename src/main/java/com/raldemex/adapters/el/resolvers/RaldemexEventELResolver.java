/*
 * Resolves the top-level identifier raldemexEvent. A read returns the first input event if there
 * is one, otherwise the output event, which RaldemexELSupport creates on first use from the
 * block's eventType property. A write accepts an Event or its text form and stores it as the only
 * output event.
 */
package com.raldemex.adapters.el.resolvers;

import com.raldemex.event.Event;
import com.galletro.el.expression.BaseELResolver;

import javax.el.ELContext;
import javax.el.ELException;

/**
 * <code>${raldemexEvent}</code>: the event being sent, or the event being built. Writing an
 * event, or its text in event form, replaces the event being built.
 */
public class RaldemexEventELResolver extends BaseELResolver {

	public RaldemexEventELResolver() {
	}

	@Override
	protected boolean isResolvable(Object base) {
		// The base-only check never matches, because a match needs the property name, which the
		// three-argument overload tests.
		return false;
	}

	@Override
	protected boolean isResolvable(ELContext context, Object base, Object property) {
		// Only the bare identifier matches, with a null base. raldemexEvent['f'] arrives with a
		// non-null base and goes to other resolvers.
		return base == null && RaldemexELSupport.ROOT.equals(property);
	}

	@Override
	public Object getValue(ELContext context, Object base, Object property) {
		if (!isResolvable(context, base, property)) {
			return null;
		}
		context.setPropertyResolved(true);
		Event in = RaldemexELSupport.inputEvent(context);
		// The input event takes precedence, so when an event is being sent, a read never creates
		// an output event.
		return in != null ? in : RaldemexELSupport.outputEvent(context);
	}

	@Override
	public void setValue(ELContext context, Object base, Object property, Object value) {
		if (!isResolvable(context, base, property)) {
			return;
		}
		// A foreach EachValueHolder is unwrapped to its value first.
		Object v = RaldemexELSupport.unwrap(value);
		Event event;
		if (v instanceof Event) {
			event = (Event) v;
		} else if (v != null) {
			try {
				// Non-event values are parsed from their trimmed text with the context's parser or
				// the default one. Any runtime failure becomes an ELException quoting the text.
				event = RaldemexELSupport.parser(context).parse(v.toString().trim());
			} catch (RuntimeException e) {
				throw new ELException("Cannot parse the event \"" + v + "\": " + e.getMessage(), e);
			}
		} else {
			throw new ELException("Cannot set " + RaldemexELSupport.ROOT + " to null");
		}
		// The output list is replaced with this single event, so fields set earlier on a previous
		// output event are dropped.
		RaldemexELSupport.setOutputEvent(context, event);
		context.setPropertyResolved(true);
	}
}
