package com.raldemex.adapters.el.resolvers;

import com.raldemex.event.Event;
import com.raldemex.event.parser.FieldType;
import com.galletro.el.expression.BaseELResolver;
import com.galletro.el.expression.foreach.EachValueHolder;

import java.util.ArrayList;
import java.util.List;

import javax.el.ELContext;

/**
 * <code>${raldemexEvent['field']}</code>: a field of an event. Writes convert the value to
 * the field's type; a single value written to a sequence field is appended (a for-each element
 * goes to its index), a list or the text of a whole sequence ("[...]", not for sequences of
 * strings) replaces it. Reading a dictionary or sequence field of the event being built gives a
 * reference for writing its entries.
 */
public class RaldemexFieldELResolver extends BaseELResolver {

	public RaldemexFieldELResolver() {
	}

	@Override
	protected boolean isResolvable(Object base) {
		return base instanceof Event;
	}

	@Override
	public Object getValue(ELContext context, Object base, Object property) {
		if (!isResolvable(base)) {
			return null;
		}
		Event event = (Event) base;
		// Any property, such as a number, is used by its text as the field name. An unknown field
		// throws before the property is marked resolved.
		String field = String.valueOf(property);
		FieldType<?> type = RaldemexELSupport.fieldType(event, field);
		context.setPropertyResolved(true);
		// Dictionary and sequence fields give a FieldRef only on the event being built, so a
		// following ['key'] or [i] resolves against that reference. On the event being sent, the
		// stored value is returned.
		if ((RaldemexELSupport.isSequence(type) || RaldemexELSupport.isDictionary(type))
				&& RaldemexELSupport.isOutputEvent(context, event)) {
			return new RaldemexELSupport.FieldRef(event, field, type);
		}
		return event.getField(field);
	}

	@Override
	public void setValue(ELContext context, Object base, Object property, Object value) {
		if (!isResolvable(base)) {
			return;
		}
		Event event = (Event) base;
		String field = String.valueOf(property);
		FieldType<?> type = RaldemexELSupport.fieldType(event, field);
		Object v = RaldemexELSupport.unwrap(value);
		// A null value writes nothing but still marks the property resolved, so the field keeps
		// its value.
		if (v != null) {
			FieldType<?> elementType = RaldemexELSupport.isSequence(type) ? RaldemexELSupport.nestedType(context, type, 0) : null;
			// A single element is anything that is not a list, not an array, and not "[...]" text
			// (unless the elements are strings).
			if (RaldemexELSupport.isSequence(type) && !(v instanceof List) && !v.getClass().isArray() && !isSequenceText(v, elementType)) {
				// A copy of the current sequence; the field is replaced with it, not modified in
				// place.
				List<Object> list = new ArrayList<Object>((List<?>) event.getField(field));
				Object element = RaldemexELSupport.convert(context, v, elementType);
				// A for-each element overwrites its iteration index when that exists, otherwise it
				// is appended. Example: for a list of 2, index 1 replaces the second element and
				// index 5 appends a third.
				int index = value instanceof EachValueHolder ? ((EachValueHolder) value).getIndex() : list.size();
				if (index < list.size()) {
					list.set(index, element);
				} else {
					list.add(element);
				}
				event.setField(field, list);
			} else {
				// Lists, arrays, "[...]" text and all non-sequence fields are converted whole and
				// replace the field.
				event.setField(field, RaldemexELSupport.convert(context, v, type));
			}
		}
		context.setPropertyResolved(true);
	}

	/**
	 * @return whether a value for a sequence field is the text of a whole sequence ("[...]") rather
	 *         than one element; text is always an element of a sequence of strings
	 */
	private static boolean isSequenceText(Object value, FieldType<?> elementType) {
		// For a sequence of strings, "[a]" text cannot be told apart from an element, so text
		// always counts as one element.
		if (!(value instanceof String) || (elementType != null && elementType.getTypeClass() == String.class)) {
			return false;
		}
		String text = ((String) value).trim();
		return text.startsWith("[") && text.endsWith("]");
	}
}
