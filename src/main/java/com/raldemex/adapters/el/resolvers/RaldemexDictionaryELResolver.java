/*
 * Resolves the second index of raldemexEvent['dict']['key'], where the base is a FieldRef to a
 * dictionary field. A read looks up the converted key in the event's current map. A write copies
 * the map, puts the converted key and value, and stores the copy back on the event. Keys take the
 * dictionary type's first type argument and values its second.
 */
package com.raldemex.adapters.el.resolvers;

import com.galletro.el.expression.BaseELResolver;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.el.ELContext;

/**
 * <code>${raldemexEvent['dict']['key']}</code>: an entry of a dictionary field of the event
 * being built; key and value are converted to the dictionary's types.
 */
public class RaldemexDictionaryELResolver extends BaseELResolver {

	public RaldemexDictionaryELResolver() {
	}

	@Override
	protected boolean isResolvable(Object base) {
		// Only FieldRef bases whose type name starts with "dictionary<" match; all other bases are
		// left to other resolvers.
		return base instanceof RaldemexELSupport.FieldRef && RaldemexELSupport.isDictionary(((RaldemexELSupport.FieldRef) base).type);
	}

	@Override
	public Object getValue(ELContext context, Object base, Object property) {
		if (!isResolvable(base)) {
			return null;
		}
		RaldemexELSupport.FieldRef ref = (RaldemexELSupport.FieldRef) base;
		// Marked resolved before the lookup, so a missing key yields null instead of passing to
		// the next resolver.
		context.setPropertyResolved(true);
		// Converting the key makes lookups match stored keys. For a dictionary<long,…> field, the
		// text "7" is parsed by the long type rather than looked up as a string.
		Object key = RaldemexELSupport.convert(context, property, RaldemexELSupport.nestedType(context, ref.type, 0));
		return ((Map<?, ?>) ref.event.getField(ref.field)).get(key);
	}

	@Override
	public void setValue(ELContext context, Object base, Object property, Object value) {
		if (!isResolvable(base)) {
			return;
		}
		RaldemexELSupport.FieldRef ref = (RaldemexELSupport.FieldRef) base;
		// The LinkedHashMap copy keeps the existing entry order. A new key is appended at the end,
		// and an equal key has its value replaced in place.
		Map<Object, Object> map = new LinkedHashMap<Object, Object>((Map<?, ?>) ref.event.getField(ref.field));
		map.put(RaldemexELSupport.convert(context, property, RaldemexELSupport.nestedType(context, ref.type, 0)),
				RaldemexELSupport.convert(context, value, RaldemexELSupport.nestedType(context, ref.type, 1)));
		ref.event.setField(ref.field, map);
		// Resolution is marked only after the field has been written, so a failed conversion
		// leaves the property unresolved.
		context.setPropertyResolved(true);
	}
}
