package com.galletro.caf.service.expression.el;

import com.raldemex.util.Logger;
import com.galletro.el.expression.BaseELResolver;
import com.galletro.el.expression.ExpressionActionExecutor;

import javax.el.ELContext;

/**
 * ELResolver for group context values.
 * The expression "getGroupContext" resolves to this resolver; a property
 * following it is looked up as a named group context through
 * ExpressionActionExecutor.
 */
public class GroupContextELResolver extends BaseELResolver {

	protected Logger LOG;
	public static String GET_GROUP_CONTEXT = "getGroupContext";

	/**
	 * constructor
	 */
	public GroupContextELResolver() {
		LOG = Logger.getLogger(this.getClass());
	}

	@Override
	protected boolean isResolvable(Object base) {
		// The resolver returns itself for "getGroupContext", so a later base of this type marks
		// the group context lookup.
		boolean result = (base != null) && base instanceof GroupContextELResolver;
		return result;
	}

	protected boolean isResolvable(Object base, Object property) {
		// Only the exact, case-sensitive name "getGroupContext" at the root matches.
		if ((base == null) && GET_GROUP_CONTEXT.equals(property)) {
			return true;
		}
		return isResolvable(base) && (property instanceof String);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.el.ELResolver#getValue(javax.el.ELContext, java.lang.Object,
	 * java.lang.Object)
	 */
	public Object getValue(ELContext context, Object base, Object property) {
		// Check for "getGroupContext", a Resolver field
		if (isResolvable(base, property)) {
			Object result = null;
			if (base == null){
				// Returning this lets the next property, for example getGroupContext.name, be
				// resolved by this resolver.
				result = this;
			}else {
				// Otherwise look up the named group context
				result = ExpressionActionExecutor.getGroupContext((String)property);
			}
			// Marked resolved even when the named context is absent and the result is null.
			context.setPropertyResolved(true);
			return result;
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.el.ELResolver#setValue(javax.el.ELContext, java.lang.Object,
	 * java.lang.Object, java.lang.Object)
	 */
	public void setValue(ELContext context, Object base, Object property, Object value) {
		// not implementing because this resolver is getting value only
	}

	/**
	 * Get the group context value with the given name.
	 * 
	 * @param name the name of the group context
	 * @return the value of the group context
	 */
	public Object getGroupContext(String name) {
		return ExpressionActionExecutor.getGroupContext(name);
	}
	
	
}
