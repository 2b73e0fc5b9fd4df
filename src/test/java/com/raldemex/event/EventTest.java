/*
 * Checks Event in two forms. The first is built from an EventType: fields are set and read by
 * Field or by name, and getText writes the event string from them. The second is built from raw
 * text with a channel and a time, and its fields become readable only after setEventParser
 * supplies a parser that knows the name. Wrong value types, unknown field names and untyped text
 * raise ParserRuntimeException.
 */
package com.raldemex.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.raldemex.event.parser.BooleanFieldType;
import com.raldemex.event.parser.EventParser;
import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.Field;
import com.raldemex.event.parser.FieldTypes;
import com.raldemex.event.parser.ParserRuntimeException;
import com.raldemex.event.parser.StringFieldType;

class EventTest {

	/**
	 * These Field constants serve both as fields of TEXT_MESSAGE and as typed keys for getField
	 * and setField.
	 */
	private static final Field<String> CONNECTION = StringFieldType.TYPE.newField("connectionId");
	private static final Field<String> DESTINATION = StringFieldType.TYPE.newField("destination");
	private static final EventType TEXT_MESSAGE = new EventType("com.raldemex.jms.TextMessage",
			CONNECTION, DESTINATION, StringFieldType.TYPE.newField("body"));

	@Test
	void buildsTypedEventsAndWritesEventStrings() {
		// setField returns the event, so calls chain; the body field is reached by name because it
		// has no constant.
		Event e = new Event(TEXT_MESSAGE).setField(CONNECTION, "c1").setField(DESTINATION, "queue:Q1").setField("body", "hi");
		assertEquals("com.raldemex.jms.TextMessage(\"c1\",\"queue:Q1\",\"hi\")", e.getText());
		assertEquals(e.getText(), e.toString());
		assertEquals("com.raldemex.jms.TextMessage", e.getName());
		// getFieldsMap keeps the type's declaration order.
		assertEquals(List.of("connectionId", "destination", "body"), new ArrayList<>(e.getFieldsMap().keySet()));
		assertEquals("c1", e.getField(CONNECTION));
		assertEquals("com.raldemex.correlator.jms.__ControlEventReceiverBridge()",
				new Event(new EventType("com.raldemex.correlator.jms.__ControlEventReceiverBridge")).getText());

		// defaults, and a copy by name into another type, as JmsEvents does
		Field<Map<String,String>> extra = FieldTypes.dictionary(StringFieldType.TYPE, StringFieldType.TYPE).newField("extra");
		EventType status = new EventType("S", CONNECTION, BooleanFieldType.TYPE.newField("ok"), extra);
		Event s = new Event(status);
		// A new typed event holds each field type's default: an empty string, false and an empty
		// dictionary.
		assertEquals("S(\"\",false,{})", s.getText());
		// getField returns the stored dictionary itself, so putting into it changes the written
		// text.
		s.getField(extra).put("k", "v");
		assertEquals("S(\"\",false,{\"k\":\"v\"})", s.getText());
		for (Map.Entry<String,Object> en : e.getFieldsMap().entrySet()) {
			if (en.getKey().equals("connectionId")) s.setField(en.getKey(), en.getValue());
		}
		assertEquals("c1", s.getField("connectionId"));

		// setField checks values against the field type, so neither a string nor an integer is
		// accepted for the boolean ok.
		assertThrows(ParserRuntimeException.class, () -> s.setField("ok", "yes"));
		assertThrows(ParserRuntimeException.class, () -> s.setField("ok", 1));
		assertThrows(ParserRuntimeException.class, () -> s.getField("missing"));
	}

	@Test
	void textEventsParseThemselvesWithTheirParser() {
		String text = " com.raldemex.jms.TextMessage(\"c1\", \"queue:Q1\", \"hi\")";
		// getText keeps the leading space exactly, while getName trims it.
		Event e = new Event(text, "chan", 12.5);
		assertEquals("com.raldemex.jms.TextMessage", e.getName());
		assertEquals(text, e.getText());
		assertEquals("chan", e.getChannel());
		assertEquals(12.5, e.getTime());
		assertNull(e.getEventType());
		// Without a parser the text event has no type, so field access fails.
		assertThrows(ParserRuntimeException.class, () -> e.getField("body"));

		e.setEventParser(new EventParser(TEXT_MESSAGE));
		assertSame(TEXT_MESSAGE, e.getEventType());
		assertEquals("hi", e.getField("body"));
		assertEquals(text, e.getText());
		// After a change the text is rewritten from the fields in compact form, losing the
		// original spacing.
		e.setField("body", "bye");
		assertEquals("com.raldemex.jms.TextMessage(\"c1\",\"queue:Q1\",\"bye\")", e.getText());

		Event unknown = new Event("a.Unknown(1)");
		// A parser that does not know the name leaves the event untyped.
		unknown.setEventParser(new EventParser(TEXT_MESSAGE));
		assertNull(unknown.getEventType());
		assertThrows(ParserRuntimeException.class, () -> unknown.getField("x"));
		// The one-argument constructor leaves the channel null.
		assertNull(new Event("x()").getChannel());
	}
}
