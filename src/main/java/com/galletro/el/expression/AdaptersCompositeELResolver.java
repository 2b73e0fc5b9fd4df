/*
 * Chains ELResolver instances in the order they were added. Each resolution call clears the
 * context's resolved flag, asks the resolvers in turn and returns the answer of the first one that
 * sets the flag. Descriptor and common-type queries instead consult every resolver. The list is a
 * CopyOnWriteArrayList, so add and clear may run while other threads iterate; a lookup already
 * underway keeps seeing the list as it was when its loop began.
 */
package com.galletro.el.expression;

import java.beans.FeatureDescriptor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.el.ELContext;
import javax.el.ELResolver;

/**
 * An ordered list of resolvers: the first one that resolves a property answers. Safe to read
 * from several threads (it is shared as the universal resolver).
 */
public class AdaptersCompositeELResolver extends ELResolver {

	private final List<ELResolver> resolvers = new CopyOnWriteArrayList<ELResolver>();

	public void add(ELResolver resolver) {
		if (resolver == null) {
			throw new NullPointerException("resolver");
		}
		resolvers.add(resolver);
	}

	public void clear() {
		resolvers.clear();
	}

	@Override
	public Object getValue(ELContext context, Object base, Object property) {
		// Clearing the flag first matters: a flag left true by an earlier lookup on the same
		// context would make the first resolver look as if it had answered.
		context.setPropertyResolved(false);
		for (ELResolver r : resolvers) {
			Object value = r.getValue(context, base, property);
			if (context.isPropertyResolved()) {
				return value;
			}
		}
		// No resolver answered, so the flag stays false and the caller can tell this null from a
		// resolved null value.
		return null;
	}

	@Override
	public Object invoke(ELContext context, Object base, Object method, Class<?>[] paramTypes, Object[] params) {
		context.setPropertyResolved(false);
		for (ELResolver r : resolvers) {
			Object value = r.invoke(context, base, method, paramTypes, params);
			if (context.isPropertyResolved()) {
				return value;
			}
		}
		return null;
	}

	@Override
	public Class<?> getType(ELContext context, Object base, Object property) {
		context.setPropertyResolved(false);
		for (ELResolver r : resolvers) {
			Class<?> type = r.getType(context, base, property);
			if (context.isPropertyResolved()) {
				return type;
			}
		}
		return null;
	}

	@Override
	public void setValue(ELContext context, Object base, Object property, Object value) {
		context.setPropertyResolved(false);
		for (ELResolver r : resolvers) {
			r.setValue(context, base, property, value);
			if (context.isPropertyResolved()) {
				return;
			}
		}
	}

	@Override
	public boolean isReadOnly(ELContext context, Object base, Object property) {
		context.setPropertyResolved(false);
		for (ELResolver r : resolvers) {
			boolean readOnly = r.isReadOnly(context, base, property);
			if (context.isPropertyResolved()) {
				return readOnly;
			}
		}
		return false;
	}

	@Override
	public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
		List<FeatureDescriptor> all = new ArrayList<FeatureDescriptor>();
		for (ELResolver r : resolvers) {
			Iterator<FeatureDescriptor> it = r.getFeatureDescriptors(context, base);
			// A resolver may return null here, as BaseELResolver does, so a null iterator is
			// skipped.
			while (it != null && it.hasNext()) {
				all.add(it.next());
			}
		}
		return all.iterator();
	}

	@Override
	public Class<?> getCommonPropertyType(ELContext context, Object base) {
		Class<?> common = null;
		for (ELResolver r : resolvers) {
			Class<?> type = r.getCommonPropertyType(context, base);
			// Keeps the most general type. String then Object gives Object, and Object then String
			// stays Object. Between unrelated types such as Integer then String, the first
			// non-null one stays.
			if (type != null && (common == null || type.isAssignableFrom(common))) {
				common = type;
			}
		}
		return common;
	}

	@Override
	public Object convertToType(ELContext context, Object obj, Class<?> targetType) {
		context.setPropertyResolved(false);
		for (ELResolver r : resolvers) {
			Object value = r.convertToType(context, obj, targetType);
			if (context.isPropertyResolved()) {
				return value;
			}
		}
		return null;
	}
}
