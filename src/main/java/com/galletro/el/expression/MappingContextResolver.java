/*
 * Gives EL access to the mapping context. A top-level mappingContext name reads the object the
 * ELContext holds under MappingContext.class, and properties of a MappingContext base read and
 * write its keyed objects.
 */
package com.galletro.el.expression;

import com.galletro.el.mapping.MappingContext;

import javax.el.ELContext;

/**
 * Resolves <code>${mappingContext}</code> to the current {@link MappingContext} and
 * <code>${mappingContext.key}</code> to its object under the key (written with addObject).
 */
public class MappingContextResolver extends BaseELResolver {

	private static final String MAPPING_CONTEXT = "mappingContext";

	@Override
	protected boolean isResolvable(Object base) {
		return base instanceof MappingContext;
	}

	@Override
	public Object getValue(ELContext context, Object base, Object property) {
		if (base == null && MAPPING_CONTEXT.equals(property)) {
			context.setPropertyResolved(true);
			// Null when no MappingContext was put into the ELContext.
			return context.getContext(MappingContext.class);
		}
		if (isResolvable(base)) {
			context.setPropertyResolved(true);
			return ((MappingContext) base).getObject(property);
		}
		return null;
	}

	@Override
	public void setValue(ELContext context, Object base, Object property, Object value) {
		if (isResolvable(base)) {
			((MappingContext) base).addObject(property, value);
			// The flag is set only after addObject returns, so a failing write leaves the property
			// unresolved.
			context.setPropertyResolved(true);
		}
	}
}
