/*
 * Checks the contracts other code leans on: ExceptionUtil rethrowing and describing exceptions,
 * EngineException causes and warnings, and Logger levels and thresholds agreeing with
 * commons-logging for the same logger name.
 */
package com.raldemex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.Test;

import com.raldemex.EngineException;

/** The rules of ExceptionUtil, the exceptions and Logger that callers across the project rely on. */
class FoundationUtilTest {

	/**
	 * propagateException is called as a bare statement in a method that declares no throws clause,
	 * yet the caller below still receives the very same IOException object.
	 */
	private static void failWithChecked(Exception e) {
		ExceptionUtil.propagateException(e);
	}

	@Test
	void exceptionsPropagateUnwrappedAndDescribeTheirCauses() {
		IOException io = new IOException("disk gone");
		// rethrown as is, checked exceptions included, whether or not the caller writes "throw"
		assertSame(io, assertThrows(IOException.class, () -> failWithChecked(io)));
		assertSame(io, assertThrows(IOException.class, () -> { throw ExceptionUtil.propagateException(io); }));

		EngineException engine = new EngineException("cannot connect", new RuntimeException(io));
		String msg = ExceptionUtil.getMessageFromException(engine);
		assertTrue(msg.startsWith("EngineException: cannot connect") && msg.contains("IOException: disk gone"), msg);
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one counts
		// occurrences. The middle RuntimeException's own message is its cause's toString,
		// java.io.IOException: disk gone, so listing every link's message would show the text
		// twice; exactly once is required.
		assertEquals(1, msg.split("disk gone", -1).length - 1, msg);
		assertSame(io, engine.getRootCause());
		assertEquals(0, engine.getWarnings().length);
		assertEquals("w", new EngineException("m", new String[] {"w"}).getWarnings()[0]);

		RuntimeException outer = new RuntimeException(new com.raldemex.InterruptedEngineException(new IllegalStateException()));
		// The InterruptedEngineException is returned even though an IllegalStateException lies
		// beneath it, and a chain holding no such exception gives null.
		assertTrue(ExceptionUtil.getRootRaldemexCause(outer) instanceof com.raldemex.InterruptedEngineException);
		assertNull(ExceptionUtil.getRootRaldemexCause(io));
	}

	@Test
	void loggerHasCustomLevelsAndAgreesWithCommonsLogging() {
		Logger logger = Logger.getLogger("com.raldemex.test.FoundationUtilTest");
		assertTrue(Level.getLevel("CRIT").isMoreSpecificThan(Level.FATAL));
		assertTrue(Level.getLevel("#####").isMoreSpecificThan(Level.getLevel("CRIT")));

		logger.setThreshold("DEBUG");
		assertTrue(logger.debugEnabled());
		assertEquals(LogFactory.getLog("com.raldemex.test.FoundationUtilTest").isDebugEnabled(), logger.debugEnabled());
		logger.setThreshold("OFF");
		assertFalse(logger.errorEnabled());
		assertEquals(LogFactory.getLog("com.raldemex.test.FoundationUtilTest").isErrorEnabled(), logger.errorEnabled());
		// With no argument, getLogger names the logger after the class that calls it.
		assertEquals(Logger.getLogger(FoundationUtilTest.class).toString(), Logger.getLogger().toString());
	}
}
