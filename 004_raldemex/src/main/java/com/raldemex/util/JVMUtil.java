package com.raldemex.util;

import com.raldemex.util.concurrent.RaldemexThread;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

/**
 * Utilities used for working with JVM stuff like shutdown hooks.
 */
public class JVMUtil {
	
	private static final Logger logger = Logger.getLogger(JVMUtil.class);
	
	private static boolean DISABLE_SHUTDOWN_HOOKS = Boolean.getBoolean("com.raldemex.util.DISABLE_SHUTDOWN_HOOKS");
	
	JVMUtil() {}
	
	/**
	 * All registered hooks run in sequence on this single JVM shutdown hook thread, in
	 * registration order, because the hook map is a LinkedHashMap; a slow hook delays every hook
	 * after it.
	 */
	static final Thread HOOK_THREAD = new RaldemexThread("RaldemexShutdownHookThread", false, false) {
		
		@Override
		public void call() throws Exception {
			logger.debug("Raldemex shutdown hooks - starting");
			List<Map.Entry<Runnable, String>> items = new ArrayList<Map.Entry<Runnable,String>>();
			// The entries are copied under the lock so that a hook which adds or removes hooks
			// while running cannot change the map during the loop. hookAdded is cleared because
			// the JVM refuses removeShutdownHook once shutdown has begun, so a later
			// removeShutdownHook call must not try it.
			synchronized (JVMUtil.hooks) {
				for (Map.Entry<Runnable, String> e: JVMUtil.hooks.entrySet()) items.add(e);
				JVMUtil.hookAdded = false;
			}
			// Only the first three names are logged; this index access is safe because the size is
			// above 10.
			if (items.size() > 10) {
				logger.warn("Raldemex shutdown hook has " + items.size() + " hooks to execute: " + items.get(0)+", "+items.get(1)+", "+items.get(2)+", ...");
			}
			for (Map.Entry<Runnable, String> e: items) {
				logger.debug("Raldemex shutdown hook - "+e.getValue()+" ("+e.getKey()+")");
				try {
					e.getKey().run();
				} catch (Exception ex) {
					logger.warn("Exception while running shutdown hook for '"+e.getValue()+"': ", ex);
				}
			}
			logger.debug("Raldemex shutdown hooks - done ("+items.size()+" hooks registered)");
		}
	};
	
	/**
	 * Registering the same runnable again keeps its original position and replaces only its
	 * display name. The single JVM hook is registered on the first add and again after the last
	 * removal. The system property turns this into a no-op, while removal still works.
	 */
	public static void addShutdownHook(Runnable runnable, String displayName) {
		if (DISABLE_SHUTDOWN_HOOKS) return; 
		synchronized (hooks) {
			if (!hookAdded) Runtime.getRuntime().addShutdownHook(HOOK_THREAD);
			hookAdded = true;
			hooks.put(runnable, displayName);
		}
	}

	public static void removeShutdownHook(Runnable runnable) {
		synchronized (hooks) {
			hooks.remove(runnable);
			// The JVM hook is deregistered only when the last runnable is gone, so addShutdownHook
			// can register it again later without an IllegalArgumentException for a duplicate
			// hook.
			if (hookAdded && hooks.isEmpty()) {
				Runtime.getRuntime().removeShutdownHook(HOOK_THREAD);
				hookAdded=false;
			}
		}
	}

	private static boolean hookAdded = false;
	private static final Map<Runnable, String> hooks = new LinkedHashMap<Runnable, String>();
	
	/**
	 * Logs the JVM stack trace (of all running threads) at warning level.
	 */
	public static void logStackTrace() {
		if (logger.warnEnabled()) {
			logger.warn("Stack trace: \n\n"+getStackTraceString("\t"));
		}
	}
	

	/**
	 * Return a string representation of the stack trace of all running JVM threads.
	 * 
	 * @param linePrefix Prepended to every line - can be empty string or null.
	 * @return A non-empty string.
	 */
	public static String getStackTraceString(String linePrefix) {
		if (linePrefix == null) linePrefix = "";
		
		StringBuilder result = new StringBuilder();
		try {
			
			
			ThreadMXBean bean = ManagementFactory.getThreadMXBean();
			// findMonitorDeadlockedThreads returns null when there is no deadlock; the length
			// check also covers an empty array.
			long[] deadlocks = bean.findMonitorDeadlockedThreads();
			if (deadlocks != null && deadlocks.length > 0) {
				result.append(linePrefix);
				result.append("=== Monitor deadlock detected between the following threads: ===");
				for (ThreadInfo ti: bean.getThreadInfo(deadlocks)) {
					result.append("\n");
					result.append(linePrefix);
					// Deadlocked threads are indented by a second copy of the prefix, so "\t"
					// gives two tabs.
					result.append(linePrefix);
					result.append("- ");
					result.append(ti.toString().trim());
				}
				result.append("\n\n");
			}

			ThreadInfo[] threadInfo = bean.dumpAllThreads(true, true);
			// Sort order: main first, then threads whose names start with "Raldemex", then the rest,
			// with terminated threads after live ones, then the listed JVM housekeeping threads
			// last; ties are broken by name, ignoring case. The JVM-thread check is applied first,
			// so it overrides every later rule.
			Arrays.sort(threadInfo, new Comparator<ThreadInfo>() {
				private boolean isJavaThread(String name) {
					return name.equals("Finalizer") || name.equals("Reference Handler") || name.equals("Signal Dispatcher") || name.equals("Attach Listener") || name.equals("DestroyJavaVM");
				}

				@Override
				public int compare(ThreadInfo o1, ThreadInfo o2) {
					if (o1 == o2) return 0;
					int result;

					// Java threads at the END
					result = (isJavaThread(o1.getThreadName()) ? 1 : 0) - (isJavaThread(o2.getThreadName()) ? 1 : 0);
					if (result!=0) return result;

					// "main" first
					result = (o1.getThreadName().equals("main") ? 1 : 0) - (o2.getThreadName().equals("main") ? 1 : 0);
					if (result!=0) return -result; // reverse since true should be less

					// Raldemex*Thread second also
					result = (o1.getThreadName().startsWith("Raldemex") ? 1 : 0) - (o2.getThreadName().startsWith("Raldemex") ? 1 : 0);
					if (result!=0) return -result; // reverse since true should be less

					// Terminated threads at end
					result = (o1.getThreadState()==Thread.State.TERMINATED ? 1 : 0) - (o2.getThreadState()==Thread.State.TERMINATED ? 1 : 0);
					if (result!=0) return result;

					return String.CASE_INSENSITIVE_ORDER.compare(o1.getThreadName(), o2.getThreadName());
				}
			});
			
			result.append(linePrefix);
			for (ThreadInfo ti: threadInfo) {
				String tiString = ti.toString();
				// ThreadInfo.toString spans several lines and already includes a stack, although a
				// truncated one. The else branch only applies to a single-line form, and there the
				// full stack is written out by hand.
				if (tiString.contains("\n")) {
					result.append(tiString.replace("\n", "\n"+linePrefix)); // thread info string already spans several lines, so prefix each one
				} else {
					result.append(tiString);
					if (ti.getStackTrace() != null) {
						for (StackTraceElement line: ti.getStackTrace()) {
							result.append("\n");
							result.append(linePrefix);
							result.append("   ");
							result.append(line.toString());
						}
					}
					result.append("\n");
					result.append(linePrefix);
					result.append("\n");
					result.append(linePrefix);
				}
			}
			
			result.append("=== Raldemex product version: rel/10.11.1.x@396665 ===");
			return result.toString();


		}
		catch (Exception e) {
			logger.debug("Cannot use ThreadMXBean to get stack trace: ", e);
			
			// Fall back to the legacy thread dump
			return getLegacyStackTraceString(linePrefix);
		}
	}

	private static String getLegacyStackTraceString(String linePrefix) {
		StringBuilder result = new StringBuilder();
		Map<Thread, StackTraceElement[]> st = Thread.getAllStackTraces();
		List<Thread> threads = new ArrayList<Thread>(st.keySet());
		// Order: non-daemon before daemon, runnable before blocked or waiting, terminated last,
		// then by name. Threads whose class is in java.lang.ref go after everything else.
		Collections.sort(threads, new Comparator<Thread>() {
			@Override
			public int compare(Thread o1, Thread o2) {
				if (o1 == o2) return 0;
				int result;

				// Java internal reference threads at the end
				result = (o1.getClass().getName().startsWith("java.lang.ref.") ? 1 : 0) - (o2.getClass().getName().startsWith("java.lang.ref.") ? 1 : 0);
				if (result!=0) return result;
				
				// Daemons second from end
				result = (o1.isDaemon() ? 1 : 0) - (o2.isDaemon() ? 1 : 0);
				if (result!=0) return result;

				// Runnable threads first
				result = (o1.getState()!=Thread.State.RUNNABLE ? 1 : 0) - (o2.getState()!=Thread.State.RUNNABLE ? 1 : 0);
				if (result!=0) return result;

				// Terminated threads at end
				result = (o1.getState()==Thread.State.TERMINATED ? 1 : 0) - (o2.getState()==Thread.State.TERMINATED ? 1 : 0);
				if (result!=0) return result;

				return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
			}
		});
		
		for (Thread t: threads) {
			// A blank line goes between threads but not before the first one.
			if (result.length() != 0) {
				result.append("\n\n");
			}
			StackTraceElement[] el = st.get(t);
			result.append(linePrefix);
			result.append('\"');
			result.append(t.getName());
			result.append('\"');
			result.append(' ');
			if (t.isDaemon()) result.append("daemon ");
			result.append("priority=" + t.getPriority() + " ");
			result.append("id=" + t.getId() + " ");
			result.append(t.getState());
			if (t.isInterrupted()) {
				result.append(" (interrupted)");
			}
			if (t.getClass() != Thread.class) {
				result.append(" (" + t.getClass().getName() + ")");
			}
			for (StackTraceElement line: el) {
				result.append("\n");
				result.append(linePrefix);
				result.append('\t');
				result.append(line.toString());
			}
		}
		result.append("\nRaldemex product version: rel/10.11.1.x@396665");
		return result.toString();
	}
	
	/**
	 * Converts a Java ClassLoader to a string for logging/display purposes.
	 * Only supports URLClassLoaders, and warns if any of their file entries do not exist. 
	 * 
	 * @param cl The class loader, or null.
	 * @return A readable human-friendly description of the classpath implied by cl.
	 */
	public static String getClasspathDisplayStringFromClassLoader(ClassLoader cl) {
		if (cl==null) return "<no classpath specified>";
		if (cl instanceof URLClassLoader) {
			URLClassLoader ucl = (URLClassLoader)cl;
			// getURLs is called several times here; each call returns a fresh array of the same
			// entries.
			if (ucl.getURLs().length==0) return "<classpath is empty>";
			
			StringBuilder sb = new StringBuilder("classpath with "+ucl.getURLs().length);
			
			if (ucl.getURLs().length == 1) sb.append(" entry:");
			else sb.append(" entries:");
			
			for (URL u: ucl.getURLs()) {
				sb.append("\n\t");
				sb.append(u.toString());
				try {
					if ("file".equals(u.getProtocol())) {
						File f;
						try {
							// toURI decodes escapes such as %20 so the existence check sees the
							// real path. A URL that is not a valid URI falls back to its raw path.
							f = new File(u.toURI());
						} catch (URISyntaxException e) {
							f = new File(u.getPath());
						}
						if (!f.exists()) sb.append(" (warning: path does not exist)");
					}
				} catch (Exception e) {
					logger.debug("Failed to process classpath entry "+u+": ", e);
				}
			}
			return sb.toString();
		} else {
			return "<unknown class loader "+cl+">";
		}
	}
	
	static Manifest getManifestForClass(Class<?> clazz) throws IOException {

		// need to find the manifest for the class, based on its URL
		
		String url = clazz.getResource(clazz.getSimpleName()+".class").toExternalForm();
		String className = clazz.getName();
		while (className.contains(".") && url.contains("/")) {
			className = className.substring(0, className.lastIndexOf(('.')));
			url = url.substring(0, url.lastIndexOf('/'));
		}
		// className is now the top-level package name eg com ; url still ends with its directory
		if (url.contains("/")) {
			url = url.substring(0, url.lastIndexOf('/')); // remove the last directory component
		}
		
		IOException e=null;
		// Several spellings of the path are tried because lookups on some URL schemes are
		// case-sensitive. The last IOException is rethrown if none of them opens.
		for (String suffix : new String[] {"/meta-inf/manifest.mf", "/meta-inf/MANIFEST.MF", "/meta-inf/Manifest.mf", "/META-INF/MANIFEST.MF"}) {
			logger.debug("Attempting to open manifest with URL: "+url+suffix);
			InputStream is  = null;
			try {
				is = new URL(url+suffix).openStream();
				return new Manifest(is);
			} catch (IOException ex) {
				e=ex;
			} finally {
				if (is != null) is.close();
			}
		}
		throw e;
	}
	
	static String getManifestAttribute(Class<?> clazz, String attribute) throws IOException {
		Manifest mf = getManifestForClass(clazz);

		if (mf == null) throw new IOException("Manifest file not found for class '"+clazz.getName()+"'");
		
		String result = StringUtil.safeTrim(mf.getMainAttributes().getValue(attribute));
		if (StringUtil.isEmptyString(result)) {
			throw new IOException("Manifest attribute '"+attribute+"' not found for class '"+clazz.getName()+"'");
		} else {
			return result;
		}
	}
	
	/**
	 * Returns the value of the implementation version expressed in 
	 * the manifest file of the jar containing clazz.
	 *
	 * This method looks for Implementation-Version in the main attribute section of the manifest,
	 * and if that is not present it will look for Bundle-Version (which is used by OSGI bundles).
	 * 
	 * @param clazz The class, which must not be a built in JVM class (such as java.lang.*) 
	 * @return  String of version specified in manifest file as Implementation-Version.
	 * @throws IOException If the manifest/version is not present. 
	 */
	public static String getManifestImplementationVersion(Class<?> clazz) throws IOException {
		try {
			return getManifestAttribute(clazz, "Implementation-Version");
		} catch (IOException e1) {
			// A missing Bundle-Version is ignored, and the original Implementation-Version error
			// is what gets reported.
			try {
				return getManifestAttribute(clazz, "Bundle-Version");
			} catch (IOException e2) {}
			throw e1;
		}
	}
	
	/**
	 * Raldemex specific SecurityManager that prevents adapters/plugins from exiting the JVM.
	 */
	private static class RaldemexContainerSecurityManager extends SecurityManager {
		@Override
		public void checkPermission(Permission perm) {
			// Only exit permissions are refused; every other permission check passes, so
			// installing this manager restricts nothing else.
			if (perm.getName().startsWith("exitVM")) {
				SecurityException se = new SecurityException("Ignoring request to shutdown JVM from a library or plug-in");
				logger.error("Ignoring request to shutdown JVM from a library or plug-in: ", se);
				throw se;
			}
		}
		@Override
		public void checkPermission(Permission perm, Object context) {
			// don't worry about these
		}
	};
	
	private static final SecurityManager RALDEMEX_CONTAINER_SECURITY_MANAGER = new RaldemexContainerSecurityManager();

	
	public static void disableSystemExit() {
		if (System.getSecurityManager()==null) {
			logger.debug("Setting JVM security manager to RaldemexContainerSecurityManager to prevent System.exit");
			System.setSecurityManager(RALDEMEX_CONTAINER_SECURITY_MANAGER);
		} else {
			// Calling this method again is harmless; it warns only when a different security
			// manager is already installed, and that manager is left in place.
			if (System.getSecurityManager() != RALDEMEX_CONTAINER_SECURITY_MANAGER) {
				logger.warn("Cannot disable System.exit as a security manager has already been set for this process: "+System.getSecurityManager());
			}
		}
	}
	
	/**
	 * Creates a JApi URLClassLoader. <b>Not recommended for use.</b> 
	 * 
	 * @param paths List of paths to the jars.
	 * @return A URLClassLoader over the given paths.
	 * @throws MalformedURLException If a path cannot be converted to a URL.
	 */
	public static URLClassLoader createJAPIClassLoader(String[] paths) throws MalformedURLException{
		
		try {
		URL[] urls = new URL[paths.length];
		for (int i = 0; i < paths.length; i++) {
			urls[i] = new File(paths[i]).toURI().toURL();
		}

		URLClassLoader cl = new URLClassLoader(urls);
		
		logger.debug("Created Raldemex JAPIClassLoader: " + getClasspathDisplayStringFromClassLoader(cl));
		return cl;
		
		} catch (Exception e) {
			throw e;
		}
	}
	
	public static Map<String, Long> getJVMMemoryUsage() {
		Map<String, Long> mem = new HashMap<String, Long>(); 
		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean(); 
		mem.put("jvmMemoryHeapUsedBytes", memoryBean.getHeapMemoryUsage().getUsed());
		// Free here means max minus used, not committed minus used. getMax returns -1 when the
		// maximum is undefined, and then this value is negative.
		mem.put("jvmMemoryHeapFreeBytes", memoryBean.getHeapMemoryUsage().getMax() - (memoryBean.getHeapMemoryUsage().getUsed()));
		mem.put("jvmMemoryNonHeapUsedBytes", memoryBean.getNonHeapMemoryUsage().getUsed());
		
		List<BufferPoolMXBean> pools = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
		long usedPool = 0;
		for (BufferPoolMXBean pool : pools) { 
			usedPool += pool.getMemoryUsed();
			}
		mem.put("jvmMemoryBufferPoolUsedBytes", usedPool);
		mem.put("jvmMemoryAllUsedBytes", (memoryBean.getHeapMemoryUsage().getUsed() + memoryBean.getNonHeapMemoryUsage().getUsed() + usedPool));
		// Thread.activeCount is an estimate for the current thread group only, not for every
		// thread in the JVM.
		mem.put("jvmNumThreads", (long) Thread.activeCount());	
		return mem;
		}
}
