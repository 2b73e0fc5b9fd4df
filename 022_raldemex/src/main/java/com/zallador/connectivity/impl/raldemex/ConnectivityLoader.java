package com.zallador.connectivity.impl.raldemex;

import com.zallador.connectivity.AbstractCodec;
import com.zallador.connectivity.AbstractTransport;
import com.zallador.connectivity.PluginConstructorParameters;
import com.zallador.connectivity.chainmanagers.AbstractChainManager;
import com.zallador.connectivity.chainmanagers.ChainDefinition;
import com.zallador.connectivity.chainmanagers.ChainManagerConstructorParameters;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConnectivityLoader {
	private ConnectivityLoader() {}

	private static Logger LOGGER = LoggerFactory.getLogger(ConnectivityLoader.class);

	private static URL urlFromString(String uri, String defaultPath, String pluginName, Map<URL, String> warnings) throws MalformedURLException {
		try {
			// A string that parses as a URL is used unchanged, with no existence check and no
			// relative-path handling; only strings that fail to parse are treated as file paths.
			return new URL(uri);
		} catch (MalformedURLException e) {
			File f = new File(uri);
			// Relative paths are resolved against the plug-in's "directory" setting when present,
			// otherwise against the process working directory.
			if (!f.isAbsolute() && defaultPath != null) {
				f = new File(defaultPath, uri);
				LOGGER.debug("Classpath element " + uri + " is relative, converting it to: " + f.getPath());
			}
			// A trailing slash is needed because URLClassLoader treats a URL ending in "/" as a
			// directory and any other URL as a jar file.
			if (f.isDirectory() && !uri.endsWith("/")) f = new File(f.getPath() + "/");
			URL url = f.toURI().toURL();
			// A missing path is still returned and put on the classpath; it is only flagged in the
			// log text built in init.
			if (!f.exists()) {
				warnings.put(url, " (does not exist)");
			}
			return url;
		}
	}

	@SuppressWarnings("unchecked")
	/** Initialize the loader with Classes from the given configuration, which must also have a "connectivityPlugins" section.
	 * However, Java library plug-ins are ignored since they must be loaded elsewhere.
	 */
	public static void init(Map<String, Object> configuration, ClassLoader parent) throws Exception {
		Map<String, Object> plugins = (Map<String, Object>) configuration.get("connectivityPlugins");
		for (String pluginName : plugins.keySet()) {
			Map<String, Object> pluginConfig = (Map<String, Object>)plugins.get(pluginName);
			Object libraryName = pluginConfig.get("libraryName");
			// Plug-ins with a libraryName are skipped entirely, so they get no entry in the class
			// map and a later getClass for them fails with "Unknown plug-in".
			if (null != libraryName) continue; // If there's a libraryName, it's native, and C++ like loading will happen separately
			String defaultPath = (String) pluginConfig.get("directory");
			Object classpath = pluginConfig.get("classpath");
			Map<URL, String> warnings = new HashMap<URL, String>();
			URL[] classpathsUrl;
			if (classpath instanceof String) {
				// Semicolon is the separator for string classpaths, e.g. "a.jar;lib/b.jar" gives
				// two entries. An empty string splits to one empty entry, which resolves to a
				// directory path.
				String[] splits = ((String)classpath).split(";");
				classpathsUrl = new URL[splits.length];
				for (int i = 0 ; i < splits.length ; ++i)
					classpathsUrl[i] = urlFromString(splits[i], defaultPath, pluginName, warnings);
			} else if (classpath instanceof List) {
				classpathsUrl = new URL[((List<?>)classpath).size()];
				int i = 0;
				// Every list element is cast to String; a non-string element fails with
				// ClassCastException here.
				for (String uri : (List<String>)classpath)
					classpathsUrl[i++] = urlFromString(uri, defaultPath, pluginName, warnings);
			} else if (classpath == null) {
				// With no classpath the loader has no URLs of its own, so the class can only come
				// from the parent.
				classpathsUrl = new URL[0];
			} else {
				throw new IllegalArgumentException("Expecting a list or a string for classpath");
			}
			String classname = (String) pluginConfig.get("class");

			if (classname == null) {
				throw new IllegalArgumentException("Class name not provided for plug-in " + pluginName);
			}
			StringBuilder classpathString = new StringBuilder();
			for (URL u : classpathsUrl) {
				classpathString.append("\n");
				classpathString.append(u.toString());
				String warning = warnings.get(u);
				if (null != warning)
					classpathString.append(warning);
			}
			LOGGER.info("Loading Java class " + classname + " for plug-in " + pluginName + " using classpath:" + classpathString.toString());
			// Each Java plug-in gets its own loader delegating to the given parent, so two
			// plug-ins can hold different versions of the same class. The map keeps the class,
			// which keeps its loader alive.
			URLClassLoader urlClassLoader = new URLClassLoader(classpathsUrl, parent);
			Class<?> theClass;
			try {
				theClass = urlClassLoader.loadClass(classname);
			} catch (ClassNotFoundException ce) {
				// An empty URL array renders as "[]", so this branch means the plug-in had no
				// classpath entries at all and the class had to come from the parent loader.
				if (Arrays.deepToString(classpathsUrl).equals("[]")) {
					// no classpath was given for this plug-in
					throw new ClassNotFoundException("Class: " + classname + " is not exported for the plug-in: " + pluginName + ". Either it is C++ plug-in where user forgot to mention Library to look for or Java plug-in for which class is not found in classpath."); 
				}
				else {
					// this error conveys that the class cannot be found within the classpaths given, that is why it is printed in detail
					throw new ClassNotFoundException("Class: " + classname + " is not exported for the plug-in: " + pluginName + " using classpath: " + Arrays.deepToString(classpathsUrl)); 
				}
			}
			// A class must extend at least one of the three plug-in bases; the concrete kind is
			// checked again when it is instantiated through getClass.
			if (!AbstractCodec.class.isAssignableFrom(theClass) &&
					!AbstractTransport.class.isAssignableFrom(theClass) &&
					!AbstractChainManager.class.isAssignableFrom(theClass)) {
				throw new ClassCastException("Plug-in class " + classname + " for plug-in " + pluginName + " is neither a Codec nor a Transport nor a chain manager");
			}
			// A later init call with the same plug-in name replaces the earlier class. The map is
			// a plain HashMap with no synchronization.
			classes.put(pluginName, theClass);
		}
	}

	/** Looks up a loaded plug-in class and checks and casts it to the target type in one place.
	 * @param targetClass must be the Class representing T**/
	@SuppressWarnings("unchecked") // We know it's this class if isAssignableFrom passes
	public static <T> Class<T> getClass(String pluginName, Class<T> targetClass, String description) throws ClassNotFoundException {
		Class<?> theClass = classes.get(pluginName);
		if (theClass == null)
			throw new ClassNotFoundException("Unknown plug-in '" + pluginName + "'");
		// This guards the unchecked cast below, so a codec name configured where a transport is
		// expected fails with ClassCastException rather than at construction.
		if (!targetClass.isAssignableFrom(theClass))
			throw new ClassCastException("Plug-in " + pluginName + " of class " + theClass.getName() + " is not " + description);
		return (Class<T>) theClass;
	}

	/** Creates a new instance of the specified Codec.
	 * @throws NoSuchMethodError if the codec class does not provide the expected constructor
	 */
	public static AbstractCodec newCodec(String codecName, String chainName, Map<String, Object> config, long ownerChainPtr) throws Throwable {
		Class<? extends AbstractCodec> theClass;
		// The interstitial codec is built in and bypasses the class map, so it needs no
		// connectivityPlugins entry.
		if (codecName.equals("raldemex.interstitial")) {
			theClass = InterstitialShim.class;
		} else {
			theClass = getClass(codecName, AbstractCodec.class, "a Codec");
			LOGGER.debug("Loaded connectivity class " + theClass.getName() + " built against " + getAPIBuildVersion(theClass, "<unknown>"));
		}
		
		Constructor<? extends AbstractCodec> ctorNew = null;
		try {
			ctorNew = (Constructor<? extends AbstractCodec>) theClass.getConstructor(Logger.class, PluginConstructorParameters.CodecConstructorParameters.class);
		} catch (NoSuchMethodException e) {
			throwVersionMismatchException(e, theClass);
		}

		try {
			PluginConstructorParametersImpl params = new PluginConstructorParametersImpl(codecName, chainName, config, null, null, ownerChainPtr);
			// Context switches only for plug-in class loading because only plugin classes use plugin class loader
			ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(theClass.getClassLoader());
			AbstractCodec ac;
			try {
				ac = ctorNew.newInstance(params.logger, params);
			} finally {
				// The context loader that was set before the call is restored whether or not
				// the constructor throws.
				Thread.currentThread().setContextClassLoader(previousLoader);
			}
			return ac;
		} catch (java.lang.reflect.InvocationTargetException ITe) {
			Throwable e = ITe.getTargetException();
			// A missing method raised inside the plug-in's constructor is also reported as a
			// likely API version mismatch.
			if (e instanceof NoSuchMethodException || e instanceof NoSuchMethodError) {
				throwVersionMismatchException(e, theClass);
			}
			throw e;
		}
	}

	/** Creates a new instance of the specified Transport.
	 * @throws NoSuchMethodError if the transport class does not provide the expected constructor
	 */
	public static AbstractTransport newTransport(String transportName, String chainName, Map<String, Object> config,
			AbstractChainManager manager, String defaultChannelTowardsHost, List<String> subscribeChannels, long ownerChainPtr) throws Throwable {
		LOGGER.debug("Connectivity is creating new transport for " + transportName + " with manager=" + manager);
		PluginConstructorParametersImpl params = new PluginConstructorParametersImpl(transportName, chainName, config, defaultChannelTowardsHost, subscribeChannels, ownerChainPtr);
		// If we have a manager, construct this way, otherwise fail over to trying transport constructor
		if (manager != null) {
			return manager.createTransport(params.logger, params);
		}
		
		Class<? extends AbstractTransport> theClass = getClass(transportName, AbstractTransport.class, "a Transport");
		LOGGER.debug("Loaded connectivity class " + theClass.getName() + " built against " + getAPIBuildVersion(theClass, "<unknown>"));
		Constructor<? extends AbstractTransport> ctorNew = null;
		
		try {
			ctorNew = (Constructor<? extends AbstractTransport>) theClass.getConstructor(Logger.class, PluginConstructorParameters.TransportConstructorParameters.class);
		} catch (NoSuchMethodException e) {
			throwVersionMismatchException(e, theClass);
		}

		try {
			// Context switches only for plugin class loading because only plugin classes use plugin class loader
			ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(theClass.getClassLoader());
			AbstractTransport at;
			try {
				at =  ctorNew.newInstance(params.logger, params);
			} finally {
				Thread.currentThread().setContextClassLoader(previousLoader);
			}
			return at;
		} catch (java.lang.reflect.InvocationTargetException ITe) {
			Throwable e = ITe.getTargetException();
			if (e instanceof NoSuchMethodException || e instanceof NoSuchMethodError) {
				throwVersionMismatchException(e, theClass);
			}
			throw e;
		}
	}

	/** Throws a new NoSuchMethodError with a suitable message and cause. */
	static void throwVersionMismatchException(Throwable e, Class<?> cls) throws Throwable {
		// With no CONNECTIVITY_API_VERSION field the message only advises checking the build; with
		// one, it shows both versions.
		String msg = e.getMessage() + " - this error can be caused by version mismatch";
		String api = getAPIBuildVersion(cls, null);
		if (api==null) {
			msg += ", so please check this plug-in binary was built against the same version of the product you are running";
		} else {
			msg += " (built against CONNECTIVITY_API_VERSION " + api 
					+ " and running in " + "10.7.2.2" + ")";
		}
		// initCause keeps the original exception as the cause; the cast is needed because
		// initCause returns Throwable.
		throw (NoSuchMethodError)new NoSuchMethodError(msg).initCause(e);
	}

	/** Return the CONNECTIVITY_API_VERSION value defined in a plugin class. */
	static String getAPIBuildVersion(Class<?> cls, String defaultValue) {
		try {
			// getDeclaredField looks only at the class itself, so a constant declared on a
			// superclass is not found and the default is returned.
			Field f = cls.getDeclaredField("CONNECTIVITY_API_VERSION");
			String result = (String)f.get(null);
			// An empty or null constant counts as absent, e.g. "" returns defaultValue.
			if (result == null || result.isEmpty()) return defaultValue;
			return result;
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/** Creates a new instance of the specified ChainManager.
	 * @throws NoSuchMethodException if the chain manager class does not provide the expected constructor
	 */
	public static AbstractChainManager newManager(String transportName, String managerName, Map<String, Object> managerConfig, Map<String, List<Map<String, Map<String, Object>>>> chainDefs) throws Throwable {
		// Each plug-in entry is a single-key map from plug-in name to its config; only the first
		// key and value are used, and an empty map throws NoSuchElementException.
		List<ChainDefinition> niceDefs = chainDefs.entrySet().stream().map(
										e -> new ChainDefinition(
												e.getKey(),
												e.getValue().stream().map(p-> new ChainDefinition.PluginConfiguration(p.keySet().iterator().next(),p.values().iterator().next())).collect(Collectors.toList())
											)).collect(Collectors.toList());
		
		LOGGER.debug("Creating manager with chain definitions: " + niceDefs);
		Class<? extends AbstractChainManager> theClass = getClass(transportName, AbstractChainManager.class, "a chain manager");
		LOGGER.debug("Loaded connectivity class " + theClass.getName() + " built against " + getAPIBuildVersion(theClass, "<unknown>"));
		
		// Unlike codecs and transports, a missing manager constructor throws NoSuchMethodException
		// directly, without the version-mismatch message.
		Constructor<? extends AbstractChainManager> ctor = theClass.getConstructor(Logger.class, ChainManagerConstructorParameters.class);
		try {
			// We use the transport name for the logger if this is the manager for that transport, otherwise we assume it's
			// a specific sub-type of transport, so append that and use it
			String loggerName = "connectivity." + transportName + "." + (transportName.equals(managerName) ? "manager" : managerName);
			// Context switches only for plug-in class loading because only plugin classes use plugin class loader
			ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(theClass.getClassLoader());
			AbstractChainManager acm;
			try {
				acm = ctor.newInstance(LoggerFactory.getLogger(loggerName),
					new ChainManagerConstructorParametersImpl(managerConfig, managerName, transportName,
														new ChainManagerHostImpl(managerName),
														niceDefs,
														new StatusReporterImpl(LoggerFactory.getLogger(loggerName))));
			} finally {
				Thread.currentThread().setContextClassLoader(previousLoader);
			}
			return acm;
		} catch (java.lang.reflect.InvocationTargetException ITe) {
			// Unwrapping passes the manager constructor's own exception to the caller.
			throw ITe.getTargetException();
		}
	}
	private static Map<String, Class<?>> classes = new HashMap<String, Class<?>>();
}
