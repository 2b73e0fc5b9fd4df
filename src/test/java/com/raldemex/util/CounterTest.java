/*
 * Checks that the shared Counter returns consecutive positive values from successive getValue
 * calls, that generateUID yields three distinct ids in a row, and that a further id has a bit set
 * within 0xFFFF0000.
 */
package com.raldemex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CounterTest {

	@Test
	void countsUpAndGeneratesDistinctIds() {
		Counter c = Counter.getInstance();
		long a = c.getValue();
		long b = c.getValue();
		assertEquals(a + 1, b);
		assertTrue(a > 0);

		Set<Long> ids = new HashSet<>();
		for (int i = 0; i < 3; i++) ids.add(Counter.generateUID());
		assertEquals(3, ids.size());
		assertNotEquals(0L, Counter.generateUID() & 0xFFFF0000L);
	}
}
