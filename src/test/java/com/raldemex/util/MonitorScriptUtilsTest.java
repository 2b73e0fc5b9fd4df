/*
 * Checks the monitor-script string helpers: escaping and unescaping, token reading on Substring
 * slices that must not look past their bounds, and the identifier, channel and comment builders.
 */
package com.raldemex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

class MonitorScriptUtilsTest {

	@Test
	void escapeAndUnescapeRoundTrip() throws Exception {
		String original = "say \"hi\"\tto C:\\dir\nnext\rline";
		String escaped = MonitorScriptUtils.getEscapedString(original);
		// Quote, tab, backslash and newline each gain a backslash escape, while the carriage
		// return is left raw; unescaping still accepts \r, as the next check shows.
		assertEquals("say \\\"hi\\\"\\tto C:\\\\dir\\nnext\rline", escaped);
		assertEquals(original, MonitorScriptUtils.getUnescapedString(escaped));
		assertEquals("a\rb", MonitorScriptUtils.getUnescapedString("a\\rb"));
		// a trailing lone backslash is kept; an unknown escape fails at its position
		assertEquals("end\\", MonitorScriptUtils.getUnescapedString("end\\"));
		ParseException e = assertThrows(ParseException.class, () -> MonitorScriptUtils.getUnescapedString("ab\\q"));
		// The offset 3 points at the q that follows the backslash at index 2.
		assertEquals(3, e.getErrorOffset());
		assertEquals("a\\\"b\nc", MonitorScriptUtils.queryEscapeValue("a\"b\nc"));
	}

	@Test
	void substringsAreReadWithinTheirBounds() throws Exception {
		// the token is a slice of a longer event string: nothing outside it may be seen
		Substring event = new Substring("E(\"x\\\"y\", \"\\n\\\\\")").substring(2, 16);
		Substring first = MonitorScriptUtils.getNextStringTokenFrom(event);
		assertEquals("\"x\\\"y\"", first.toString());
		assertEquals("x\"y", MonitorScriptUtils.getUnescapedString(first.substring(1, first.length() - 1)));
		// The event slice holds indices 2 to 15 of the full string, so it lacks E( and the closing
		// parenthesis. The first token, the quoted x\"y, is 6 characters long; starting one past
		// it skips the comma and leaves a space that trim drops.
		Substring rest = event.substring(first.length() + 1, event.length()).trim();
		assertEquals("\"\\n\\\\\"", rest.toString());
		// The last two characters are the backslash and the closing quote, because the ) at index
		// 16 of the full string lies outside the slice.
		assertTrue(rest.endsWith("\\\"") && !rest.endsWith(")"));
		assertEquals(-1, new Substring("a\\b").substring(0, 1).indexOf('\\'));
		assertEquals(-1, new Substring("abc").substring(0, 2).indexOf("bc"));
		// indexOf answers relative to the slice: bc sits at 2 in xabc but at 1 in the slice abc.
		assertEquals(1, new Substring("xabc").substring(1, 4).indexOf("bc"));
		assertEquals("\n\\", MonitorScriptUtils.getUnescapedString(rest.substring(1, rest.length() - 1)));
		assertThrows(ParseException.class, () -> MonitorScriptUtils.getUnescapedString(new Substring("x\\a").substring(0, 3)));
	}

	@Test
	void identifiersAndScenarioNames() {
		assertTrue(MonitorScriptUtils.isValidMonitorScriptIdentifier("$a_1"));
		assertFalse(MonitorScriptUtils.isValidMonitorScriptIdentifier("1a"));
		assertFalse(MonitorScriptUtils.isValidMonitorScriptIdentifier("monitor"));
		assertTrue(MonitorScriptUtils.isValidMonitorScriptIdentifier("#monitor"));
		assertFalse(MonitorScriptUtils.isValidMonitorScriptIdentifier("#"));
		// A space becomes _, an existing _ becomes $_, and - becomes $002d, its hex code; a bare
		// keyword gets a $ prefix.
		assertEquals("My_s$_x$002d1", MonitorScriptUtils.makeIntoValidMonitorScriptIdentifier("My s_x-1"));
		assertEquals("$monitor", MonitorScriptUtils.makeIntoValidMonitorScriptIdentifier("monitor"));
		assertTrue(MonitorScriptUtils.isValidMonitorScriptIdentifier(MonitorScriptUtils.makeIntoValidMonitorScriptIdentifier("9 lives!")));
		assertEquals("Scenario_My_Scenario.Data.Raw", MonitorScriptUtils.getScenarioRawDataChannel("My Scenario"));
		assertEquals("Scenario_My_Scenario.Control", MonitorScriptUtils.getScenarioControlChannel("My Scenario"));
		assertEquals("/*\n\na*//*b\n\n*/", MonitorScriptUtils.getCommentedString("a*/b"));
	}
}
