package com.raldemex.util;

import java.util.Locale;

/**
 * Measures the time elapsed since it was created.
 */
public class Stopwatch {
	/**
	 * nanoTime is monotonic, so changes to the wall clock do not affect the elapsed time.
	 */
	private final long startNanos = System.nanoTime();

	/**
	 * Create a stopwatch, which starts timing at once.
	 */
	public Stopwatch() {
	}

	/**
	 * @return the milliseconds elapsed since this stopwatch was created
	 */
	public long getElapsedMillis() {
		// Integer division truncates, so 1,999,999 ns elapsed gives 1 ms.
		return (System.nanoTime() - startNanos) / 1000000L;
	}

	/**
	 * @return the elapsed time for display, e.g. "1.2 seconds"
	 */
	public String formatElapsedSeconds() {
		return String.format(Locale.US, "%.1f seconds", getElapsedMillis() / 1000.0);
	}
}
