package com.raldemex.util;

/**
 * Access to the clock and to timed waits, through a single shared instance.
 */
public class TimeHelper {
	private static final Logger LOGGER = Logger.getLogger(TimeHelper.class);

	private static final TimeHelper INSTANCE = new TimeHelper();

	/**
	 * Protected so that a subclass can override the clock and wait methods; getInstance still
	 * returns the instance built here.
	 */
	protected TimeHelper() {}

	/**
	 * @return the shared instance
	 */
	public static TimeHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * @return System.currentTimeMillis()
	 */
	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * @return System.nanoTime()
	 */
	public long nanoTime() {
		return System.nanoTime();
	}

	/**
	 * Wait on lock for up to the given time; the caller must hold the monitor of lock.
	 * If the thread is interrupted, the interrupt flag is set again and this returns at once,
	 * leaving the caller to check its own state.
	 * @param reason what is being waited for, used in logging
	 */
	public void tryWait(Object lock, long millis, String reason) {
		try {
			wait(lock, millis, reason);
		} catch (InterruptedException e) {
			LOGGER.debug("Interrupted while waiting: "+reason);
			// Sets again the flag that the InterruptedException cleared, so callers further up
			// still see the interrupt.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Wait on lock for up to the given time; the caller must hold the monitor of lock.
	 * @param reason what is being waited for, used in logging
	 * @throws InterruptedException if the thread is interrupted
	 */
	public void wait(Object lock, long millis, String reason) throws InterruptedException {
		if (LOGGER.traceEnabled()) LOGGER.trace("Waiting up to "+millis+" ms: "+reason);
		// May return on timeout, on notify or spuriously, without saying which, so callers recheck
		// their condition. Zero waits until notified.
		lock.wait(millis);
	}
}
