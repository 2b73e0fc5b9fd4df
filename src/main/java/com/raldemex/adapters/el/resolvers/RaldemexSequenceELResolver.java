/*
 * Reads and writes single elements of a sequence field through the FieldRef that the field
 * resolver hands out for the event being built. A read returns the element or null past the end. A
 * write copies the field's list, converts the value to the sequence's element type, replaces or
 * appends, then stores the copy back with setField, so this resolver does not change the event's
 * list in place.
 */
package com.raldemex.adapters.el.resolvers;

import com.galletro.el.expression.BaseELResolver;

import java.util.ArrayList;
import java.util.List;

import javax.el.ELContext;
import javax.el.PropertyNotFoundException;

/**
 * <code>${raldemexEvent['seq'][i]}</code>: an element of a sequence field of the event being
 * built; writing at the sequence's size appends.
 */
public class RaldemexSequenceELResolver extends BaseELResolver {

	public RaldemexSequenceELResolver() {
	}

	@Override
	protected boolean isResolvable(Object base) {
		return base instanceof RaldemexELSupport.FieldRef && RaldemexELSupport.isSequence(((RaldemexELSupport.FieldRef) base).type);
	}

	@Override
	public Object getValue(ELContext context, Object base, Object property) {
		if (!isResolvable(base)) {
			return null;
		}
		RaldemexELSupport.FieldRef ref = (RaldemexELSupport.FieldRef) base;
		context.setPropertyResolved(true);
		List<?> list = (List<?>) ref.event.getField(ref.field);
		int index = index(property);
		// An index past the end reads as null rather than failing; a negative or non-numeric index
		// has already thrown in index().
		return index < list.size() ? list.get(index) : null;
	}

	@Override
	public void setValue(ELContext context, Object base, Object property, Object value) {
		if (!isResolvable(base)) {
			return;
		}
		RaldemexELSupport.FieldRef ref = (RaldemexELSupport.FieldRef) base;
		List<Object> list = new ArrayList<Object>((List<?>) ref.event.getField(ref.field));
		int index = index(property);
		Object element = RaldemexELSupport.convert(context, value, RaldemexELSupport.nestedType(context, ref.type, 0));
		if (index < list.size()) {
			list.set(index, element);
		} else if (index == list.size()) {
			list.add(element);
		} else {
			// Only the next free slot can be appended: writing index 3 into a list of size 2
			// throws, so gaps never appear.
			throw new PropertyNotFoundException("Index " + index + " is beyond the end of " + ref + " (size " + list.size() + ")");
		}
		ref.event.setField(ref.field, list);
		context.setPropertyResolved(true);
	}

	private static int index(Object property) {
		try {
			// A Number is truncated by intValue (2.7 gives 2); text such as " 1 " is trimmed and
			// parsed; a negative result falls through to the exception below.
			int i = property instanceof Number ? ((Number) property).intValue() : Integer.parseInt(String.valueOf(property).trim());
			if (i >= 0) {
				return i;
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		throw new PropertyNotFoundException("Not a sequence index: " + property);
	}
}
