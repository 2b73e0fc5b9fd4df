package com.galletro.adapters.services.jms;

import javax.el.ELContext;

/**
 * Resolves the root name <code>${jms}</code> of the JMS vocabulary (see the other resolvers of
 * this package for the words under it).
 */
public class JmsBaseELResolver extends com.galletro.el.expression.BaseELResolver {

	public JmsBaseELResolver() {
	}

	@Override
	protected boolean isResolvable(Object base) {
		// The root is matched by base and property together, never by base alone.
		return false;
	}

	@Override
	protected boolean isResolvable(ELContext context, Object base, Object property) {
		return base == null && JmsELSupport.ROOT.equals(property);
	}

	@Override
	public Object getValue(ELContext context, Object base, Object property) {
		if (isResolvable(context, base, property)) {
			context.setPropertyResolved(true);
			// The word resolvers compare their base to this exact instance with ==, so the
			// singleton must be returned rather than a new token.
			return JmsELSupport.ROOT_TOKEN;
		}
		return null;
	}

	@Override
	public void setValue(ELContext context, Object base, Object property, Object value) {
	}
}
