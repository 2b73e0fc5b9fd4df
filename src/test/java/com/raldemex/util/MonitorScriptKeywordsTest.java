/*
 * Captures what MonitorScriptKeywords.main prints, one keyword per line, and checks the keyword
 * lookup: all-uppercase SELECT counts but mixed-case Monitor does not.
 */
package com.raldemex.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MonitorScriptKeywordsTest {

	@Test
	void mainPrintsKeywordsOnePerLineAndReservedWordsAreRecognised() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			MonitorScriptKeywords.main(new String[0]);
		} finally {
			// Restored in finally, so a failing main cannot leave later tests writing into the
			// buffer.
			System.setOut(out);
		}
		List<String> lines = Arrays.asList(buffer.toString().split("\\R"));
		assertTrue(lines.containsAll(List.of("monitor", "action", "select", "wildcard")));
		assertTrue(MonitorScriptKeywords.isKeywordOrReserved("await"));
		assertTrue(MonitorScriptKeywords.isKeywordOrReserved("SELECT"));
		assertFalse(MonitorScriptKeywords.isKeywordOrReserved("Monitor"));
	}
}
