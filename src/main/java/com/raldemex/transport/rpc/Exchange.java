package com.raldemex.transport.rpc;

import java.util.concurrent.TimeoutException;

/**
 * One-shot meeting point between the thread that sent a request and the thread that reads its
 * reply: the reply is either a result or an exception. Only the first reply posted counts.
 */
public class Exchange<R, E extends Exception>
{
	private final String requestName;
	private boolean posted = false;
	private R response;
	private E exception;

	public Exchange(String requestName)
	{
		this.requestName = requestName;
	}

	public synchronized void postResponse(R response)
	{
		// Later replies are ignored, so the first one decides the outcome.
		if (posted) return;
		this.response = response;
		posted = true;
		notifyAll();
	}

	public synchronized void postResponse(E exception)
	{
		if (posted) return;
		this.exception = exception;
		posted = true;
		notifyAll();
	}

	/**
	 * Waits for the reply.
	 *
	 * @param timeoutMs how long to wait; 0 or less waits without limit
	 * @return the result posted
	 * @throws E the exception posted
	 * @throws TimeoutException if nothing was posted in time
	 */
	public synchronized R waitForReply(long timeoutMs) throws E, TimeoutException, InterruptedException
	{
		// Fixed before the loop so wakeups do not extend the wait: timeoutMs 5000 allows 5 s in
		// all.
		long deadline = System.currentTimeMillis() + timeoutMs;
		// Loops because wait can return early or spuriously; the time left is recomputed each
		// pass.
		while (!posted) {
			if (timeoutMs <= 0) {
				wait();
			} else {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					throw new TimeoutException("Timed out after " + timeoutMs + " ms waiting for a reply to " + requestName);
				}
				wait(left);
			}
		}
		// Only one post is stored, so a non-null exception means no result was posted.
		if (exception != null) {
			throw exception;
		}
		return response;
	}
}
