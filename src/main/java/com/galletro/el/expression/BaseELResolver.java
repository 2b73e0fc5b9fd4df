package com.galletro.el.expression;

import java.beans.FeatureDescriptor;
import java.util.Iterator;

import javax.el.ELContext;
import javax.el.ELResolver;

/**
 * Base of the mapping layer's resolvers. A subclass says which bases it handles; for those,
 * the type of every property is Object, so EL does not coerce values written through it.
 */
public abstract class BaseELResolver extends ELResolver {

	/**
	 * @param base the base object (null for a top-level name)
	 * @return whether this resolver handles properties of the base
	 */
	protected abstract boolean isResolvable(Object base);

	/**
	 * @return whether this resolver handles the property of the base; by default
	 *         {@link #isResolvable(Object)}
	 */
	protected boolean isResolvable(ELContext context, Object base, Object property) {
		return isResolvable(base);
	}

	@Override
	public Class<?> getType(ELContext context, Object base, Object property) {
		// Claiming the property with type Object stops EL from coercing a value set through it.
		if (isResolvable(context, base, property)) {
			context.setPropertyResolved(true);
			return Object.class;
		}
		return null;
	}

	@Override
	public boolean isReadOnly(ELContext context, Object base, Object property) {
		// Every property is reported writable, but the resolved flag is not set, so a composite
		// goes on to ask later resolvers.
		return false;
	}

	@Override
	public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
		// Null means no descriptors; AdaptersCompositeELResolver skips it.
		return null;
	}

	@Override
	public Class<?> getCommonPropertyType(ELContext context, Object base) {
		// Decided by the base alone, since no property is given here.
		return isResolvable(base) ? Object.class : null;
	}
}
