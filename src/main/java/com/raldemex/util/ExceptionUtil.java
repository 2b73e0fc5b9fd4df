package com.raldemex.util;

/**
 * Helpers for reporting and rethrowing exceptions.
 */
public class ExceptionUtil {

	private ExceptionUtil() {
	}

	/**
	 * Get a readable description of an exception and its causes, e.g.
	 * <code>IOException: cannot read x; caused by: FileNotFoundException: x</code>.
	 * A cause whose text is already included is not repeated.
	 */
	public static String getMessageFromException(Throwable t) {
		if (t == null) return "null";
		StringBuilder sb = new StringBuilder(describe(t));
		Throwable cause = t.getCause();
		int depth = 0;
		// At most 20 causes are followed; cause != t stops at a cause that reports itself.
		while (cause != null && cause != t && depth++ < 20) {
			String text = describe(cause);
			// Skips a cause whose description or message already appears anywhere in the text,
			// e.g. an IOException "x" caused by a FileNotFoundException "x" gives just
			// "IOException: x".
			if (sb.indexOf(text) < 0 && (cause.getMessage() == null || sb.indexOf(cause.getMessage()) < 0)) {
				sb.append("; caused by: ").append(text);
			}
			t = cause;
			cause = cause.getCause();
		}
		return sb.toString();
	}

	private static String describe(Throwable t) {
		String msg = t.getMessage();
		String name = t.getClass().getSimpleName();
		// Anonymous classes have an empty simple name, so the full name is used instead.
		if (name.isEmpty()) name = t.getClass().getName();
		return (msg == null || msg.isEmpty()) ? name : name + ": " + msg;
	}

	/**
	 * Rethrows the given exception unchanged, even when it is a checked exception, without
	 * wrapping it. Never returns; the return type lets callers write 
	 * <code>throw ExceptionUtil.propagateException(e);</code>.
	 */
	public static RuntimeException propagateException(Throwable t) {
		// The cast in sneakyThrow is unchecked and erased, so the compiler does not require the
		// checked exception to be declared; a null t throws NullPointerException.
		throw ExceptionUtil.<RuntimeException>sneakyThrow(t);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> T sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Get the deepest exception in the cause chain whose class is in a com.raldemex package, 
	 * or null if there is none.
	 */
	public static Throwable getRootRaldemexCause(Throwable t) {
		Throwable result = null;
		int depth = 0;
		// Keeps the last match while walking down, so the deepest one wins; at most 100 levels,
		// and a self-cause ends the walk.
		while (t != null && depth++ < 100) {
			if (t.getClass().getName().startsWith("com.raldemex.")) result = t;
			if (t.getCause() == t) break;
			t = t.getCause();
		}
		return result;
	}

	/**
	 * Get an exception carrying the current stack of the given thread, for logging where a 
	 * thread is stuck.
	 */
	public static Exception getThreadStackTraceAsException(Thread thread) {
		Exception e = new Exception("Stack trace of thread " + thread.getName() + " (" + thread.getState() + ")");
		// Replaces this exception's own stack with the thread's; a thread not yet started or
		// already finished gives an empty trace.
		e.setStackTrace(thread.getStackTrace());
		return e;
	}
}
