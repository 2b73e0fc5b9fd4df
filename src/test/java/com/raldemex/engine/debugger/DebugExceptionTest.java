/*
 * Checks how DebugException.getException turns a failed transport request into a debug exception.
 * A TransportException caused by a SocketTimeoutException becomes RequestTimedOutException. A
 * RemoteTransportException becomes TargetRequestFailedException, whose message is the request
 * name, "request failed: " and the remote text. Any other failure becomes a plain DebugException
 * that keeps the original as its cause.
 */
package com.raldemex.engine.debugger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldemex.transport.RemoteTransportException;
import com.raldemex.transport.TransportException;

import java.net.SocketTimeoutException;

import org.junit.jupiter.api.Test;

class DebugExceptionTest
{
	@Test
	void failedRequestsBecomeTheMatchingDebugException()
	{
		TransportException timeout = new TransportException("Failed to get response", new SocketTimeoutException("Read timed out"));
		assertTrue(DebugException.getException("ping", timeout) instanceof RequestTimedOutException);
		DebugException remote = DebugException.getException("debug", new RemoteTransportException("No breakpoint with id 4", 404));
		assertTrue(remote instanceof TargetRequestFailedException);
		assertEquals("debug request failed: No breakpoint with id 4", remote.getMessage());
		TransportException refused = new TransportException("Connection refused");
		DebugException other = DebugException.getException("ping", refused);
		// Comparing the exact class rather than using instanceof means a subclass returned here
		// would fail the test.
		assertEquals(DebugException.class, other.getClass());
		assertSame(refused, other.getCause());
	}
}
