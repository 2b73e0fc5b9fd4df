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
import java.lang.reflect.Method;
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
 * Utility methods related to JVM management.
 *
 */
public class JVMUtil {
	private static final Logger logger = Logger.getLogger(JVMUtil.class);

	JVMUtil() {
	}
	
	/**
	 * This is read once when the class initialises, so setting the property later has no effect.
	 * Only "true" (case-insensitive) disables hooks.
	 */
	private static boolean DISABLE_SHUTDOWN_HOOKS = Boolean.getBoolean("com.raldemex.util.DISABLE_SHUTDOWN_HOOKS");
	/**
	 * The hook thread that will be given to Runtime.addShutdownHook when required. 
	 * 
	 * It is registered only when the first shutdown hook is added.
	 */
	static final Thread HOOK_THREAD = new RaldemexThread("RaldemexShutdownHookThread", false, false) {
		@Override
		public void call() throws Exception {
			logger.debug("Raldemex shutdown hooks - starting");
			// The entries are copied under the lock and run outside it, so a hook that calls
			// removeShutdownHook or addShutdownHook cannot deadlock or break the iteration.
			List<Map.Entry<Runnable, String>> items = new ArrayList<Map.Entry<Runnable,String>>();
			synchronized (hooks) {
				// copy them to avoid edit during iteration problems
				for (Map.Entry<Runnable, String> e : hooks.entrySet()) {
					items.add(e);
				}
				
				// Cleared while the lock is held, so a later addShutdownHook during shutdown calls
				// Runtime.addShutdownHook again, which the JVM rejects with IllegalStateException
				// once shutdown has begun.
				hookAdded=false;
			}
			// Only the first three names are logged, which is safe because the list holds more
			// than ten entries here.
			if (items.size()>10) logger.warn("Raldemex shutdown hook has "+items.size()+" hooks to execute: "+items.get(0)+", "+items.get(1)+", "+items.get(2)+", ...");
			
			// Hooks run in insertion order, since the map is a LinkedHashMap. A hook that throws
			// is logged and the rest still run.
			for (Map.Entry<Runnable, String> e : items) {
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
	 * Add a Runnable to add to a shutdown hook for the JVM, to be called when the 
	 * JVM is closed with Ctrl+C or killed with SIGTERM.
	 * 
	 * Note that these hooks are global for the whole JVM, not specific to a particular engine instance.
	 * 
	 * If there is an exception thrown during the execution of your hook the exception will be logged and 
	 * will not have any impact on the running of other hooks. 
	 * 
	 * Shutdown hooks are run on a single thread so if any hook takes a long time to run subsequent
	 * hooks won't run until it completes. 
	 * 
	 * Does nothing if the com.raldemex.util.DISABLE_SHUTDOWN_HOOKS system property is set.
	 * 
	 * @param runnable the code to run at shutdown
	 * @param displayName a short label to be displayed in logs
	 * 
	 */
	public static void addShutdownHook(Runnable runnable, String displayName) {
		if (DISABLE_SHUTDOWN_HOOKS) return;
		
		
		synchronized (hooks) {
			// Runtime.addShutdownHook throws IllegalArgumentException if the same thread is
			// registered twice, so the flag guards the JVM registration.
			if (!hookAdded) {
				Runtime.getRuntime().addShutdownHook(
						HOOK_THREAD);
			}
			
			hookAdded=true;
			// A Runnable that is already present keeps its original position and only has its
			// display name replaced.
			hooks.put(runnable, displayName);
		}
	}
	
	/** Remove a hook added with {@link #addShutdownHook(Runnable, String)} - use this if you shut something down yourself, 
	 * to prevent potential memory leaks and unnecessary threads/hooks.
	 */
	public static void removeShutdownHook(Runnable runnable) {
		synchronized (hooks) {
			hooks.remove(runnable);
			// The JVM hook is deregistered only once the last Runnable is gone. Removing an
			// unknown Runnable while others remain changes nothing.
			if (hookAdded && hooks.isEmpty()) {
				Runtime.getRuntime().removeShutdownHook(
						HOOK_THREAD);
				hookAdded=false;
			}
		}
	}
	
	/**
	 * True if addShutdownHook has called Runtime.addShutdownHook for HOOK_THREAD 
	 */
	private static boolean hookAdded = false;
	
	/**
	 * Registered hooks with their display names; the shutdown hook thread copies them before running them,
	 * so hooks added while it is running don't disturb the iteration.
	 */
	private static final Map<Runnable,String> hooks = new LinkedHashMap<Runnable,String>();
	
	/** Prints a multi-line stack trace description of each thread to the log. 
	 * 
	 * Does nothing if the log is not at WARN level or above.
	 * 
	 * @see #getStackTraceString(String) 
	 */
	public static void logStackTrace() {
		if (logger.warnEnabled()) {
			logger.warn("Stack trace: \n\n"+ getStackTraceString("\t"));
		}
	}
	
	/** Dump detailed information about each thread and any monitors they are currently waiting on in a platform independent manner.
	 * 
	 * The text aims to include all the information commonly required for debugging, including line numbers of code for 
	 * each stack trace element. 
	 * 
	 * Also makes a best effort to output information about deadlocks it finds (where supported by the JVM). 
	 * 
	 * <p>Some care is taken to sort the most relevant threads at the top.
	 * 
	 * @param linePrefix an optional string to prefix each line of content (eg. a log message prefix), or null.
	 * 
	 */
	public static String getStackTraceString(String linePrefix) {
		if (linePrefix==null) linePrefix="";
		StringBuilder result = new StringBuilder();
		try {
			ThreadMXBean bean = ManagementFactory.getThreadMXBean();
			
			// find any cycles in the thread monitor deadlock graph at the top so they're impossible to miss
			long[] deadlocks = bean.findMonitorDeadlockedThreads();
			// The array may be null when no deadlock exists, so both null and empty must be
			// checked.
			if (deadlocks!=null && deadlocks.length>0) {
				result.append(linePrefix); result.append("=== Monitor deadlock detected between the following threads: ==="); 
				for (ThreadInfo ti : bean.getThreadInfo(deadlocks)) {
					// The prefix is appended twice to indent deadlock lines one level deeper than
					// the header.
					result.append("\n"); result.append(linePrefix);result.append(linePrefix); result.append("- "); result.append(ti.toString().trim()); 
				}
				result.append("\n\n");
			}
			
			ThreadInfo[] threadInfo;
			try {
				// attempt to use Java 1.6 dumpAllThreads method if possible, else fall back to getAllThreadIds logic
				Method m = bean.getClass().getMethod("dumpAllThreads", boolean.class, boolean.class);
				m.setAccessible(true);
				threadInfo = (ThreadInfo[]) m.invoke(bean, true, true); 	
			} catch (Exception e) {
				logger.debug("Cannot call Java >=1.6 method dumpAllThreads (will fall back to old behaviour): "+ExceptionUtil.getMessageFromException(e));
				// Passing Integer.MAX_VALUE requests full stack depth. The call returns null
				// entries for threads that died since getAllThreadIds, which the comparator would
				// then dereference.
				threadInfo = bean.getThreadInfo(bean.getAllThreadIds(), Integer.MAX_VALUE);
			}
			
			// Java's own threads last, main and Raldemex threads first, terminated threads after the rest, then by name
			Arrays.sort(threadInfo, new Comparator<ThreadInfo>() {
				private boolean isJavaThread(String name) {
					return name.equals("Finalizer") || name.equals("Reference Handler") || name.equals("Signal Dispatcher") || name.equals("Attach Listener") || name.equals("DestroyJavaVM");
				}
				
				@Override
				public int compare(ThreadInfo o1, ThreadInfo o2) {
					if (o1==o2) return 0;
					// Each key subtracts two 0/1 flags, so a positive result sorts o1 after o2.
					// Negating the result, as for main and Raldemex, sorts matching threads first.
					int result = (isJavaThread(o1.getThreadName())?1:0)-(isJavaThread(o2.getThreadName())?1:0); // Java's own threads to the bottom if any are around
					if (result!=0) return result;
					
					result = (o1.getThreadName().equals("main")?1:0)-(o2.getThreadName().equals("main")?1:0); // main thread at the top of the interesting part
					if (result!=0) return -result;
					
					result = (o1.getThreadName().startsWith("Raldemex")?1:0)-(o2.getThreadName().startsWith("Raldemex")?1:0); // threads that start with "Raldemex" are important
					if (result!=0) return -result;

					// Terminated threads sort after live ones, but only within the same Java, main
					// and Raldemex grouping.
					result = (o1.getThreadState() ==Thread.State.TERMINATED?1:0)-(o2.getThreadState() ==Thread.State.TERMINATED?1:0);
					if (result!=0) return result;
					
					return String.CASE_INSENSITIVE_ORDER.compare(o1.getThreadName(), o2.getThreadName());
				}
			});
			
			result.append(linePrefix);
			for (ThreadInfo ti: threadInfo) {
				String tiString = ti.toString();
				// The multi-line form of ThreadInfo.toString() is reindented by inserting the
				// prefix after every newline. It ends in a newline, so the next entry starts
				// already prefixed.
				if (tiString.contains("\n")) { // if ThreadInfo.toString() is multi-line then it already includes the stack trace, otherwise we need to manually add it
					result.append(tiString.replace("\n", "\n"+linePrefix));
				} else {
					result.append(tiString);
					if (ti.getStackTrace()!=null) for (StackTraceElement line : ti.getStackTrace()) {
						result.append("\n"); result.append(linePrefix); result.append("   "); result.append(line.toString()); 
					}
					// The trailing prefix leaves the next thread's first line correctly prefixed.
					result.append("\n"); result.append(linePrefix); result.append("\n"); result.append(linePrefix); // extra newline to make the boundary clear
				}
			}
			
			result.append("=== Raldemex product version: "+ "rel/10.5.4.x@386484" +" ===");
			return result.toString();
		} catch (Exception e) {
			// fall back if ThreadMXBean can't be used on this platform
			logger.debug("Cannot use ThreadMXBean to get stack trace: ", e);
			// Any failure in the ThreadMXBean path, including in sorting or formatting, discards
			// the partial text and produces the whole dump again.
			return getLegacyStackTraceString(linePrefix);
		}
	}
	
	/** Fallback version that doesn't use ThreadMXBean if the current platform does not support it for some reason.
	 * @see JVMUtil#getStackTraceString(String)
	 */
	private static String getLegacyStackTraceString(String linePrefix) {
		StringBuilder result = new StringBuilder();
		
		Map<Thread, StackTraceElement[]> st = Thread.getAllStackTraces();
		List<Thread> threads = new ArrayList<Thread>(st.keySet());
		Collections.sort(threads, new Comparator<Thread>() {
			@Override
			public int compare(Thread o1, Thread o2) {
				if (o1==o2) return 0;
				// This compares the Thread subclass name, so the JVM's reference-handler and
				// finalizer threads, which are java.lang.ref inner classes, sort last.
				int result = (o1.getClass().getName().startsWith("java.lang.ref.")?1:0)-(o2.getClass().getName().startsWith("java.lang.ref.")?1:0); // Java ref handler threads to the bottom
				if (result!=0) return result;
				
				result = (o1.isDaemon()?1:0)-(o2.isDaemon()?1:0); // daemon threads to the bottom
				if (result!=0) return result;

				// Every non-RUNNABLE thread counts as 1, so this orders terminated threads
				// together with the other non-runnable ones. The next key only separates
				// terminated threads from blocked or waiting ones.
				result = (o1.getState() !=Thread.State.RUNNABLE?1:0)-(o2.getState() !=Thread.State.RUNNABLE?1:0); // Runnable threads at the top
				if (result!=0) return result;
				result = (o1.getState() ==Thread.State.TERMINATED?1:0)-(o2.getState() ==Thread.State.TERMINATED?1:0); // terminated threads at the bottom
				if (result!=0) return result;
				
				return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
			}
		});
		
		for (Thread t : threads) {
			// Blank lines separate threads; none goes before the first.
			if (result.length()!=0) result.append("\n\n");
			StackTraceElement[] el = st.get(t);
			
			result.append(linePrefix);

			result.append('\"');
			result.append(t.getName());
			result.append('\"');
			result.append(' ');
			if (t.isDaemon()) result.append("daemon ");
			result.append("priority="+t.getPriority()+" ");
			result.append("id="+t.getId()+" ");
			result.append(t.getState());
			if (t.isInterrupted()) result.append(" (interrupted)");
			if (t.getClass()!=Thread.class) result.append(" ("+t.getClass().getName()+")");
			for (StackTraceElement line : el) {
				result.append("\n"); result.append(linePrefix); result.append('\t'); result.append(line.toString());
			}
		}
		result.append("\nRaldemex product version: "+ "rel/10.5.4.x@386484");
		return result.toString();
	}

	/**
	 * Return a human-readable string containing the result of a given class loader's URLClassLoader.getURLs()
	 * <p>
	 * This method is currently limited to URLClassLoader instances.
	 */
	public static String getClasspathDisplayStringFromClassLoader(ClassLoader cl) {
		if (cl==null) return "<no classpath specified>";
		
		if (cl instanceof URLClassLoader) {
			URLClassLoader urlcl = (URLClassLoader)cl;
			if (urlcl.getURLs().length==0) return "<classpath is empty>";
			final StringBuilder sb = new StringBuilder("classpath with "+urlcl.getURLs().length);
			if (urlcl.getURLs().length==1) {
				sb.append(" entry:");
			} else {
				sb.append(" entries:");
			}
			for (URL u : urlcl.getURLs()) {
				sb.append("\n\t");
				sb.append(u.toString());
				try {
					if ("file".equals(u.getProtocol())) {
						File file;
						try {
							// Going through toURI decodes escapes such as %20, so paths containing
							// spaces are checked against the real file.
							file = new File(u.toURI()); // avoids problems with spaces
						} catch (URISyntaxException e) {
							file = new File(u.getPath()); // works ok if spaces not escaped
						}
						if (!file.exists()) sb.append(" (warning: path does not exist)");
					}
				} catch (Exception e) {
					// a problem with one entry must not stop the whole display string
					logger.debug("Failed to process classpath entry "+u+": ", e);
				}
			}
			return sb.toString();
		} else {
			return "<unknown class loader "+cl+">";
		}
	}
	
	/**
	 * Retrieve the contents of the jar manifest for a given class.
	 * <p>
	 * This method tries, in order, meta-inf/manifest.mf, meta-inf/MANIFEST.MF, meta-inf/Manifest.mf
	 * and META-INF/MANIFEST.MF.
	 * <p>
	 * Package visibility is for test purposes.
	 * 
	 * @param clazz a loaded Java class in which to seek the manifest
	 * @return The Manifest
	 * @throws IOException on failure to locate a manifest or if an error occurs while reading it
	 */
	static Manifest getManifestForClass(Class<?> clazz) throws IOException {
		String url = clazz.getResource(clazz.getSimpleName() + ".class").toExternalForm();
		
		// strip one URL path segment per package name segment to reach the classpath root
		String className = clazz.getName();
		// Both URL segments and package segments are dropped in step. For a.b.C loaded from
		// .../root/a/b/C.class, two passes leave .../root/a, and the step after this loop removes
		// the last package directory.
		while (className.contains(".") && url.contains("/")) {
			className = className.substring(0, className.lastIndexOf('.'));
			url = url.substring(0, url.lastIndexOf('/'));
		}
		
		if (url.contains("/")) {
			url = url.substring(0, url.lastIndexOf('/'));
		}
		
		IOException e = null;
		// The suffixes are tried in order and the first that opens and parses wins. If all four
		// fail, the last IOException is rethrown.
		for (String suffix : new String[] { "/meta-inf/manifest.mf", "/meta-inf/MANIFEST.MF", "/meta-inf/Manifest.mf", "/META-INF/MANIFEST.MF" }) {
			logger.debug("Attempting to open manifest with URL: " + url + suffix);
            InputStream is = null;
			try {
                is = new URL(url + suffix).openStream();
                return new Manifest(is);
			} catch (IOException ex) {
				e = ex;
			} finally {
			    if(is != null) {
			        is.close();
			    }
			}
		}
		
		throw e;
	}

	/**
	 * Get an attribute value for the specified attribute from a manifest file.
	 * 
	 * @param clazz The class in whose package the specified manifest resides, must not be {@code null}
	 * @param attribute The attribute type to get
	 * @return The trimmed attribute value
	 * 
	 * @throws IOException On failure to find or to parse the manifest, or when it
	 * 						does not contain the specified value
	 */
	static String getManifestAttribute(Class<?> clazz, String attribute) throws IOException {
		Manifest mf = JVMUtil.getManifestForClass(clazz);
		// This null check matters only if getManifestForClass returns null rather than throwing.
		if (mf == null) {
			throw new IOException("Manifest file not found for class '" + clazz.getName() + "'");
		}
		
		// A missing attribute and a blank value are both reported as not found.
		String result = StringUtil.safeTrim(mf.getMainAttributes().getValue(attribute));
		if (StringUtil.isEmptyString(result)) {
			 throw new IOException("Manifest attribute '" + attribute + "' not found for class '" + clazz.getName() + "'");
		}
		
		return result;
	}
	
	/**
	 * Get the version of the specified bundle based on its manifest file.
	 * 
	 * Attempt to get {@code Implementation-Version}, then
	 * {@code Bundle-Version}
	 * 
	 * @param clazz The class in whose package the specified manifest resides
	 * @return The manifest version
	 * @throws IOException On failure to find or to parse version
	 * 						manifest.
	 */
	public static String getManifestImplementationVersion(Class<?> clazz) throws IOException {
		try {
			return getManifestAttribute(clazz, "Implementation-Version");
		} catch(IOException e1) {
			try {
				return getManifestAttribute(clazz, "Bundle-Version");
			} catch(IOException e2) {
				// The Implementation-Version failure is reported, not the Bundle-Version one.
				throw e1;
			}
		}
	}

	// rejects exitVM permission requests and allows everything else
	private static class RaldemexContainerSecurityManager extends SecurityManager {
		@Override
		public void checkPermission(Permission perm) {
			// Runtime.exit asks for a RuntimePermission named "exitVM.<status>", so a prefix match
			// catches every exit code. Every other permission passes unchecked.
			if (perm.getName().startsWith("exitVM")) {
				SecurityException se = new SecurityException("Ignoring request to shutdown JVM from a library or plug-in");
				logger.error("Ignoring request to shutdown JVM from a library or plug-in: ", se);
				throw se;
			}
		}
		@Override
		public void checkPermission(java.security.Permission perm, Object context) {
			// all permissions are allowed here
		}
	}

	private static final SecurityManager RALDEMEX_CONTAINER_SECURITY_MANAGER = new RaldemexContainerSecurityManager();
	
	/**
	 * Installs a security manager that prevents calls to {@link System#exit(int)} for the lifetime of the JVM.
	 * <p>
	 * This method has no effect if a security manager is already installed, except for logging an appropriate warning.
	 */
	public static void disableSystemExit() {
		if (System.getSecurityManager()==null) {
			logger.debug("Setting JVM security manager to RaldemexContainerSecurityManager to prevent System.exit");
			System.setSecurityManager(RALDEMEX_CONTAINER_SECURITY_MANAGER);
		} else if (System.getSecurityManager()!=RALDEMEX_CONTAINER_SECURITY_MANAGER){
			logger.warn("Cannot disable System.exit as a security manager has already been set for this process: "+ System.getSecurityManager());
		}
	}

    /**
     * Creates a URLClassLoader for Raldemex Java development from the given file system paths,
     * using the default parent class loader.
     * 
     * @param paths An array of classpath entries
     * @return A URLClassLoader based on the provided classpath.
     * @throws MalformedURLException If one or more of the given classpath arguments can not be converted to a URL
     */
    public static URLClassLoader createJAPIClassLoader(String[] paths) throws MalformedURLException {
        try {
            URL[] urls = new URL[paths.length];
            for (int i = 0; i < paths.length; i++) {
                urls[i] = new File(paths[i]).toURI().toURL();
            }
            URLClassLoader cl = new URLClassLoader(urls);
            logger.debug("Created Raldemex JAPIClassLoader: " + JVMUtil.getClasspathDisplayStringFromClassLoader(cl));
            return cl;
        } catch (Exception e) {
            throw e;
        }
    }

	/** Return current JVM usage in bytes; this provides a breakdown in categories and in total. */
	@SuppressWarnings("boxing")
	public static Map<String, Long> getJVMMemoryUsage(){
	    Map<String, Long> mem = new HashMap<>();
	    MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
	    
        mem.put("jvmMemoryHeapUsedBytes", memoryBean.getHeapMemoryUsage().getUsed());
        // This is maximum minus used, so it counts memory not yet committed. If the heap maximum
        // is undefined, getMax is -1 and the value is negative.
        mem.put("jvmMemoryHeapFreeBytes", memoryBean.getHeapMemoryUsage().getMax()-memoryBean.getHeapMemoryUsage().getUsed());
        mem.put("jvmMemoryNonHeapUsedBytes", memoryBean.getNonHeapMemoryUsage().getUsed());
        
        // gathers stats on buffers (e.g. ByteBuffers, Datagrams etc)
        List<BufferPoolMXBean> pools = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
        long usedPool = 0;
        for(BufferPoolMXBean pool:pools){
            usedPool += pool.getMemoryUsed();
        }
        mem.put("jvmMemoryBufferPoolUsedBytes", usedPool);
        mem.put("jvmMemoryAllUsedBytes", 
                memoryBean.getHeapMemoryUsage().getUsed()+memoryBean.getNonHeapMemoryUsage().getUsed()+usedPool);
        // Thread.activeCount counts only the caller's thread group and is an estimate.
        mem.put("jvmNumThreads", (long)Thread.activeCount());
        return mem;
	}
}
