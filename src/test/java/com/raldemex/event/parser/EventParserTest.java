/*
 * Checks EventParser and its field types. The tests cover turning event strings into typed Event
 * objects and writing them back unchanged, and rejecting malformed input with
 * ParserRuntimeException. They also cover string escapes, number formats, optional, any and nested
 * containers, and back-references for events that reach themselves. A parser is built from
 * EventTypes; registering a type also registers the event types nested in its fields.
 */
package com.raldemex.event.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.raldemex.event.Event;

class EventParserTest {

	/**
	 * SUB is used only as the type of TICK's sub field, so it reaches the parser through TICK.
	 */
	private static final EventType SUB = new EventType("sample.Sub", IntegerFieldType.TYPE.newField("n"));
	/**
	 * Event text lists values by position, so this declaration order is the order of values in
	 * every Tick string below.
	 */
	private static final EventType TICK = new EventType("sample.Tick",
			StringFieldType.TYPE.newField("symbol"),
			IntegerFieldType.TYPE.newField("qty"),
			FloatFieldType.TYPE.newField("price"),
			DecimalFieldType.TYPE.newField("exact"),
			BooleanFieldType.TYPE.newField("live"),
			new SequenceFieldType<>(FloatFieldType.TYPE).newField("prices"),
			FieldTypes.dictionary(StringFieldType.TYPE, IntegerFieldType.TYPE).newField("extra"),
			new Field<>("maybe", FieldTypes.optional(StringFieldType.TYPE)),
			SUB.newField("sub"));

	@Test
	void parsesRegisteredTypesAndWritesTheTextBack() {
		EventParser parser = new EventParser(TICK);
		String text = "sample.Tick(\"IBM\",-5,150.25,1.10d,true,[1.0,2.5],{\"a\":1,\"b\":2},optional(\"x\"),sample.Sub(7))";
		// replace puts spaces around every comma, including those inside the sequence and
		// dictionary, and spaces pad both ends; the parser accepts all of them.
		Event e = parser.parse("  " + text.replace(",", " , ") + " ");

		assertSame(TICK, e.getEventType());
		assertEquals("IBM", e.getField("symbol"));
		// Integers parse to Long, and floats to Double.
		assertEquals(-5L, e.getField("qty"));
		assertEquals(150.25, e.getField("price"));
		// DecimalFieldValue equality ignores the trailing zero, yet the text written back still
		// shows 1.10d.
		assertEquals(new DecimalFieldValue("1.1"), e.getField("exact"));
		assertEquals(Boolean.TRUE, e.getField("live"));
		assertEquals(Arrays.asList(1.0, 2.5), e.getField("prices"));
		// The parsed dictionary keeps the order its keys appear in the text, a before b.
		assertEquals(Arrays.asList("a", "b"), Arrays.asList(((Map<?,?>) e.getField("extra")).keySet().toArray()));
		// optional("x") reads as the plain value, and an empty optional() reads as null.
		assertEquals("x", e.getField("maybe"));
		assertEquals(7L, ((Event) e.getField("sub")).getField("n"));
		// Writing back gives the compact form without the added spaces, which equals the original
		// text.
		assertEquals(text, e.toString());
		assertEquals(text, e.getText());
		// the nested type was made known to the parser with its parent
		assertSame(SUB, parser.getEventType("sample.Sub"));

		// parsed sequences and dictionaries can be changed
		((List<Object>) e.getField("prices")).add(3.0);
		((Map<?,?>) e.getField("extra")).remove("a");
		assertTrue(e.getText().contains("[1.0,2.5,3.0],{\"b\":2}"));
	}

	@Test
	void rejectsMalformedStringsAndUnknownTypes() {
		EventParser parser = new EventParser(TICK);
		// good shows the minimal values: an empty sequence and dictionary, an empty optional, and
		// a decimal written as 1d.
		String good = "sample.Tick(\"IBM\",1,1.0,1d,true,[],{},optional(),sample.Sub(1))";
		parser.parse(good);
		String[] bad = {
				"sample.Tick(\"IBM\",1,1.0,1d,true,[],{},optional(),sample.Sub(1)",   // no closing parenthesis
				"no parenthesis",
				"sample.Nope(1)",                                                       // unknown type
				"sample.Tick(\"IBM\",1,1.0,1d,true,[],{},optional())",                // missing field
				"sample.Tick(\"IBM\",1,1.0,1d,true,[],{},optional(),sample.Sub(1),2)", // one field too many
				"sample.Tick(\"IBM\",1,1.0,1d,true,[1.0,],{},optional(),sample.Sub(1))", // trailing comma
				"sample.Tick(\"IBM\",1,1.0,1d,maybe,[],{},optional(),sample.Sub(1))",  // not a boolean
				"sample.Tick(IBM,1,1.0,1d,true,[],{},optional(),sample.Sub(1))",       // unquoted string
				"sample.Tick(\"IBM\",1,1.0,1d,true,[],{\"a\" 1},optional(),sample.Sub(1))", // no ':' in dictionary
				"sample.Tick(\"IBM\",1,1.0,1d,true,[],{},optional(),sample.Tick(1))",  // nested event of the wrong type
				"sample.Tick(\"IBM\",1,1.0,1d,true,[],{},\"x\",sample.Sub(1))",        // optional without optional(...)
		};
		for (String s : bad) {
			assertThrows(ParserRuntimeException.class, () -> parser.parse(s), s);
		}
		// The built-in field type name string is not an event type, so this lookup gives null.
		assertNull(parser.getEventType("string"));
		// getTypeName returns the text before the parenthesis, with spaces trimmed.
		assertEquals("sample.Tick", EventParser.getTypeName(" sample.Tick (1)"));
		// After deregistering, the same good string fails as an unknown type.
		parser.deregisterEventType(TICK);
		assertThrows(ParserRuntimeException.class, () -> parser.parse(good));
	}

	@Test
	void readsAndWritesStringEscapes() {
		EventType t = new EventType("E", StringFieldType.TYPE.newField("s"));
		EventParser parser = new EventParser(t);
		// Accepted escapes are \", \\, \n, \t and \r; the characters ,)]} inside quotes do not end
		// the field.
		Event e = parser.parse("E(\"q\\\"b\\\\s,)]}\\nn\\tt\\rr\")");
		assertEquals("q\"b\\s,)]}\nn\tt\rr", e.getField("s"));
		// \r is accepted on input but written unescaped, as MonitorScriptUtils escapes
		assertEquals("E(\"q\\\"b\\\\s,)]}\\nn\\tt\rr\")", e.getText());
		// The error message names the string type, as the check on "StringType: " shows.
		ParserRuntimeException ex = assertThrows(ParserRuntimeException.class, () -> parser.parse("E(\"bad \\q escape\")"));
		assertTrue(ex.getMessage().contains("StringType: "), ex.getMessage());
		assertThrows(ParserRuntimeException.class, () -> parser.parse("E(\"unterminated)"));
		// a null string is written as an empty one
		assertEquals("E(\"\")", new Event(t).setField("s", null).getText());
	}

	@Test
	void readsNumberFormatsAndWrapsNumberErrors() {
		// Float parsing accepts an exponent, a whole number and NaN; format follows
		// Double.toString, so 1e10 becomes 1.0E10.
		assertEquals(1.5e-3, FloatFieldType.TYPE.parse("1.5e-3"));
		assertEquals(-2.0, FloatFieldType.TYPE.parse("-2"));
		assertTrue(FloatFieldType.TYPE.parse("NaN").isNaN());
		assertEquals("1.0E10", FloatFieldType.TYPE.format(1e10));
		// Decimal parsing keeps the scale, so 2.50d stays 2.50; the d suffix is optional, and
		// getFloatValue gives a double.
		assertEquals(new BigDecimal("2.50"), DecimalFieldType.TYPE.parse("2.50d").getValue());
		assertEquals(new DecimalFieldValue("2.5"), DecimalFieldType.TYPE.parse("2.5"));
		assertEquals(2.5, DecimalFieldType.TYPE.parse("2.5d").getFloatValue());
		assertEquals("0d", DecimalFieldType.TYPE.format(DecimalFieldType.TYPE.defaultValue()));
		// Integer parsing covers the full long range, with spaces around the number allowed.
		assertEquals(Long.MIN_VALUE, IntegerFieldType.TYPE.parse(" -9223372036854775808 "));
		// A location is four numbers in parentheses; whole numbers are accepted and written back
		// as doubles.
		assertEquals(new Location(1.0, 2.0, 3.5, -4.0), LocationFieldType.TYPE.parse("(1, 2.0, 3.5 ,-4)"));
		assertEquals("(1.0,2.0,3.5,-4.0)", LocationFieldType.TYPE.format(new Location(1, 2, 3.5, -4)));
		// the error of each is a ParserRuntimeException, as ScenarioDefinition expects
		String[][] bad = { { "integer", "9223372036854775808" }, { "integer", "1.0" }, { "integer", "" },
				{ "float", "1d" }, { "float", "0x10" }, { "float", "abc" }, { "decimal", "1.2.3d" },
				{ "boolean", "TRUE" }, { "location", "(1,2,3)" }, { "integer", "1 2" } };
		// getType looks up a field type by its type name, such as integer, float or location.
		EventParser parser = new EventParser();
		for (String[] b : bad) {
			assertThrows(ParserRuntimeException.class, () -> parser.getType(b[0]).parse(b[1]), b[0] + " " + b[1]);
		}
		assertEquals(0L, IntegerFieldType.TYPE.defaultValue());
		assertEquals(0.0, FloatFieldType.TYPE.defaultValue());
		assertEquals(false, BooleanFieldType.TYPE.defaultValue());
	}

	@Test
	void handlesOptionalAnyAndNestedContainers() {
		// inner is used in three places: inside an optional, inside a sequence within a dictionary
		// within a sequence, and as a value of an any field.
		EventType inner = new EventType("p.Inner", StringFieldType.TYPE.newField("s"));
		EventType outer = new EventType("p.Outer",
				new Field<>("o", FieldTypes.optional(inner)),
				new SequenceFieldType<>(FieldTypes.dictionary(IntegerFieldType.TYPE, new SequenceFieldType<>(inner))).newField("deep"),
				new AnyFieldType().newField("a"),
				new AnyFieldType().newField("b"));
		EventParser parser = new EventParser(outer);
		// The comma inside "x,y" does not split fields. The dictionary keys are integers and parse
		// to Long, so the lookup below uses 1L.
		String text = "p.Outer(optional(p.Inner(\"x,y\")),[{1:[p.Inner(\"z\")],2:[]}],any(dictionary<string,integer>,{\"k\":3}),any())";
		Event e = parser.parse(text);
		assertEquals("x,y", ((Event) e.getField("o")).getField("s"));
		List<?> deep = (List<?>) e.getField("deep");
		Map<?,?> d = (Map<?,?>) deep.get(0);
		assertEquals("z", ((Event) ((List<?>) d.get(1L)).get(0)).getField("s"));
		// An any value is written as its type name and then its value, so the integer 3 comes back
		// as 3L.
		assertEquals(Map.of("k", 3L), e.getField("a"));
		assertNull(e.getField("b"));
		assertEquals(text, e.getText());

		Event empty = new Event(outer);
		assertNull(empty.getField("o"));
		// Empty defaults are written as optional(), [] and any().
		assertEquals("p.Outer(optional(),[],any(),any())", empty.getText());
		e.setField("a", new Event(inner).setField("s", "q"));
		// Storing an Event in an any field writes the event's type name as the any's type.
		assertTrue(e.getText().contains(",any(p.Inner,p.Inner(\"q\")),"), e.getText());
		assertEquals("q", ((Event) parser.parse(e.getText()).getField("a")).getField("s"));

		// Each of these fails: an unknown type in any, an optional holding a non-event, a string
		// set into an optional event field, a missing field name, and a map set into a sequence
		// field.
		assertThrows(ParserRuntimeException.class, () -> parser.parse("p.Outer(optional(),[],any(nope,1),any())"));
		assertThrows(ParserRuntimeException.class, () -> parser.parse("p.Outer(optional(1),[],any(),any())"));
		assertThrows(ParserRuntimeException.class, () -> e.setField("o", "not an event"));
		assertThrows(ParserRuntimeException.class, () -> e.getField("nope"));
		assertThrows(ParserRuntimeException.class, () -> e.setField("deep", Map.of()));
	}

	@Test
	void writesAndReadsBackReferencesForRecursiveTypes() {
		EventType node = new EventType("p.Node", StringFieldType.TYPE.newField("name"));
		// The field is added after construction because its sequence type has to refer to node
		// itself.
		node.addField(new SequenceFieldType<>(node).newField("next"));
		EventParser parser = new EventParser(node);
		Event a = new Event(node).setField("name", "a");
		Event b = new Event(node).setField("name", "b");
		b.setField("next", new java.util.ArrayList<>(List.of(a)));
		a.setField("next", new java.util.ArrayList<>(List.of(b)));
		// When a's text reaches a again it writes @0, a reference to the first event in this text,
		// instead of recursing forever.
		assertEquals("p.Node(\"a\",[p.Node(\"b\",[@0])])", a.getText());
		Event parsed = parser.parse(a.getText());
		Event parsedB = (Event) ((List<?>) parsed.getField("next")).get(0);
		// Parsing resolves @0 to the same object, which restores the cycle.
		assertSame(parsed, ((List<?>) parsedB.getField("next")).get(0));
		// @5 names an event that has not been read, so it is rejected.
		assertThrows(ParserRuntimeException.class, () -> parser.parse("p.Node(\"a\",[@5])"));

		// null containers are written as empty ones and count as the parser counts those
		EventType tree = new EventType("p.Tree", FieldTypes.dictionary(StringFieldType.TYPE, StringFieldType.TYPE).newField("tags"),
				new SequenceFieldType<>(StringFieldType.TYPE).newField("notes"));
		tree.addField(new SequenceFieldType<>(tree).newField("next"));
		Event root = new Event(tree).setField("tags", null).setField("notes", null), leaf = new Event(tree);
		root.setField("next", new java.util.ArrayList<>(List.of(leaf)));
		leaf.setField("next", new java.util.ArrayList<>(List.of(leaf)));
		// The round trip rebuilds leaf's self-reference as the same object, so the index written
		// for leaf matches the one the parser gives it.
		Event leafBack = (Event) ((List<?>) new EventParser(tree).parse(root.getText()).getField("next")).get(0);
		assertSame(leafBack, ((List<?>) leafBack.getField("next")).get(0));
	}
}
