/*
 * Checks JVMUtil, running the shutdown-hook test in a child JVM because hooks only run when a JVM
 * exits and System.exit would end the test run. The other test covers stack-trace text, the
 * classpath description of a loader built from paths, manifest version lookup and the heap
 * figures.
 */
package com.raldemex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JVMUtilTest {

	/** Run in a child JVM: registers two hooks, removes one, and exits. */
	public static class HookMain {
		/**
		 * Its printed lines are the only evidence the parent sees: the removed hook must stay
		 * silent, and with the disable property set both hooks must.
		 */
		public static void main(String[] args) {
			Runnable kept = () -> System.out.println("kept hook ran");
			Runnable removed = () -> System.out.println("removed hook ran");
			JVMUtil.addShutdownHook(kept, "kept");
			JVMUtil.addShutdownHook(removed, "removed");
			JVMUtil.removeShutdownHook(removed);
			System.out.println("exiting");
			System.exit(0);
		}
	}

	/**
	 * Starts the java launcher of the running JDK with the same classpath. Extra arguments go
	 * before -cp, so they reach the child as JVM options such as -D properties. Standard error is
	 * merged into the captured output, which is read only after the child has exited within 30
	 * seconds.
	 */
	private static String runHookMain(String... jvmArgs) throws Exception {
		java.util.List<String> cmd = new java.util.ArrayList<>();
		cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		cmd.addAll(java.util.List.of(jvmArgs));
		cmd.addAll(java.util.List.of("-cp", System.getProperty("java.class.path"), HookMain.class.getName()));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		return new String(p.getInputStream().readAllBytes());
	}

	@Test
	void registeredShutdownHookRunsAtExitAndRemovedOneDoesNot() throws Exception {
		String out = runHookMain();
		assertTrue(out.contains("exiting\n") && out.contains("kept hook ran"), out);
		assertFalse(out.contains("removed hook ran"), out);
		String disabled = runHookMain("-Dcom.raldemex.util.DISABLE_SHUTDOWN_HOOKS=true");
		assertFalse(disabled.contains("hook ran"), disabled);
	}

	@Test
	void stackTraceClasspathAndManifest(@TempDir Path tmp) throws Exception {
		String trace = JVMUtil.getStackTraceString("> ");
		assertTrue(trace.contains(Thread.currentThread().getName()), trace);
		assertTrue(trace.contains("stackTraceClasspathAndManifest"), trace);

		File missing = tmp.resolve("missing.jar").toFile();
		try (URLClassLoader cl = JVMUtil.createJAPIClassLoader(new String[] {tmp.toString(), missing.getPath()})) {
			String cp = JVMUtil.getClasspathDisplayStringFromClassLoader(cl);
			assertTrue(cp.startsWith("classpath with 2 entries:"), cp);
			// Both paths count as entries, but only the missing jar draws a warning; the existing
			// temp directory does not.
			assertEquals(1, cp.split("warning: path does not exist", -1).length - 1, cp);
		}
		assertEquals("<no classpath specified>", JVMUtil.getClasspathDisplayStringFromClassLoader(null));

		assertEquals("2.17.1", JVMUtil.getManifestImplementationVersion(org.apache.logging.log4j.LogManager.class));
		// The test class has no manifest version to read, so the lookup throws instead of
		// returning null.
		assertThrows(IOException.class, () -> JVMUtil.getManifestImplementationVersion(JVMUtilTest.class));
		assertTrue(JVMUtil.getJVMMemoryUsage().get("jvmMemoryHeapUsedBytes") > 0);
	}
}
