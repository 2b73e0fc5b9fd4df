package com.raldemex.util.concurrent;

/**
 * Blocking calls that declare no checked exception.
 * <p>
 * An interrupt is not swallowed: the InterruptedException is rethrown as it is, even though it
 * is not declared, so that the calling loop stops and a {@link RaldemexThread} ends quietly.
 */
public class UncheckedUtils {

	private UncheckedUtils() {}

	/**
	 * Thread.sleep, rethrowing an InterruptedException undeclared.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The caller receives the original InterruptedException, not a wrapper, although none
			// is declared.
			throw UncheckedUtils.<RuntimeException>sneakyThrow(e);
		}
	}

	/**
	 * lock.wait(millis); the caller must hold the monitor of lock. An InterruptedException is
	 * rethrown undeclared.
	 */
	public static void wait(Object lock, long millis) {
		try {
			// Without the monitor of lock this throws IllegalMonitorStateException.
			lock.wait(millis);
		} catch (InterruptedException e) {
			throw UncheckedUtils.<RuntimeException>sneakyThrow(e);
		}
	}

	/**
	 * thread.join(millis), rethrowing an InterruptedException undeclared.
	 */
	public static void join(Thread thread, long millis) {
		try {
			thread.join(millis);
		} catch (InterruptedException e) {
			throw UncheckedUtils.<RuntimeException>sneakyThrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> T sneakyThrow(Throwable t) throws T {
		// The cast is unchecked and erased, so the original exception is thrown unchanged; with T
		// inferred as RuntimeException, callers need not catch or declare it.
		throw (T) t;
	}
}
