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

/** Loads connectivity components from a configuration file, as well as providing the other features 
 * required by the C++ functionality. All functionality is static.
 */
public final class ConnectivityLoader {
	private ConnectivityLoader() {} // Can't be instantiated

	private static Logger LOGGER = LoggerFactory.getLogger(ConnectivityLoader.class);
	
	/** For string p, will attempt to understand it as a URL, else regard it as a relative or absolute 
	 * path. Will also add warnings to the map of string p where appropriate, which should eventually 
	 * be added back to the generated string for viewing by the user after we've converted them to 
	 * URLs.
	 * @param p Classpath URI or path, or directory path 
	 * @param dir Default path (relative paths are relative to this), or null if these are not nec. 
	 * file paths
	 * @param pluginName Name of plugin
	 * @param warnings Reserved space for any warnings 
	 * @return The URL from this path
	 * @throws MalformedURLException 
	 */
	private static URL urlFromString(String p, String dir, String pluginName, Map<URL,String> warnings) throws MalformedURLException {
		// A string that already parses as a URL (for example a file: or jar: URL) is used
		// unchanged; only strings that fail to parse are treated as file paths.
		try {
			return new URL(p);
		} catch(MalformedURLException ignored) {}
		
		File f = new File(p);
		if (!f.isAbsolute() && dir!=null) {
			f = new File(dir, p); 
			LOGGER.debug("Classpath element "+p+" is relative, converting it to: " + f.getPath());
		}
		// Classpath elements that are folders must end with a '/'
		if (f.isDirectory() && !p.endsWith("/")) {
			// This rebuilds the path from the resolved f, so a relative directory stays joined
			// to dir here.
			f = new File(f.getPath() + "/");
		}

		URL url = f.toURI().toURL();

		// A missing path still goes on the classpath; it only gets a warning shown in the log line
		// built in init.
		if (!f.exists()) {
			warnings.put(url, " (does not exist)");
		}
		return url;
	}
	
	/** Initialise the ConnectivityLoader from a config file. 
	 * Note that classes with a null 'libraryName' will be added to the plugins which can be loaded 
	 * here, those with non-null values should already have been handled by the C++ codepath.
	 * @param configuration Map read from configuration file
	 * @param parent The parent ClassLoader to pass to URLClassLoader
	 * @throws Exception If classes could not be loaded for any reason.
	 */
	@SuppressWarnings("unchecked")
	public static void init(Map<String,Object> configuration, ClassLoader parent) throws Exception {
		Map<String,Object> plugins = (Map<String, Object>)configuration.get("connectivityPlugins");

		// Fails with a NullPointerException if the configuration has no connectivityPlugins entry.
		for (String pluginName: plugins.keySet()) {
			Map<String,Object> pluginConfig = (Map<String, Object>) plugins.get(pluginName);

			Object libraryName = pluginConfig.get("libraryName");
			// Plug-ins naming a native library are loaded elsewhere and never reach the classes
			// map, so getClass reports them as unknown.
			if (null!=libraryName) continue; // Handle in C++ codepath

			URL[] classpathsUrl;
			String defaultPath = (String)pluginConfig.get("directory");
			Object classpath = pluginConfig.get("classpath");
			
			Map<URL,String> warnings = new HashMap<URL,String>();
			if(classpath instanceof String) {
				// A string classpath is split on ';' on every platform, so "a.jar;lib/" gives two
				// entries resolved against the directory setting.
				String[] splits = ((String)classpath).split(";");
				classpathsUrl = new URL[splits.length];
				for (int i = 0; i < splits.length; ++i) {
					classpathsUrl[i] = urlFromString(splits[i], defaultPath, pluginName, warnings);
				}
			}
			else if (classpath instanceof java.util.List<?>){
				classpathsUrl = new URL[((java.util.List<?>)classpath).size()];
				int i = 0;
				for (String entry : (java.util.List<String>)classpath) {
					classpathsUrl[i++] = urlFromString(entry, defaultPath, pluginName, warnings);
				}
			} 
			else if ( classpath != null ) {
				throw new IllegalArgumentException("Expecting a list or a string for classpath");
			} else {
				// With no classpath the class can only come from the parent loader.
				classpathsUrl = new URL[0];
			}

			String classname = (String) pluginConfig.get("class");
			if (classname == null) {
				throw new IllegalArgumentException("Class name not provided for plug-in "+pluginName);
			}

			StringBuilder classpathString = new StringBuilder();
			for (URL u: classpathsUrl) {
				classpathString.append("\n");
				classpathString.append(u.toString());
				String warning = warnings.get(u);
				if (null != warning) {
					classpathString.append(warning);
				}
			}
			LOGGER.info("Loading Java class "+classname+" for plug-in "+pluginName+" using classpath:" + classpathString.toString());
			// Each plug-in gets its own class loader, so two plug-ins can carry different versions
			// of the same library.
			URLClassLoader urlClassLoader = new URLClassLoader(classpathsUrl, parent);
			Class<?> theClass;
			try{
				theClass = urlClassLoader.loadClass(classname);
				
			}catch (ClassNotFoundException ce){
				// An empty classpath prints as "[]", so this picks the message for a plug-in that
				// gave no classpath at all.
				if((Arrays.deepToString(classpathsUrl)).equals("[]"))
					throw new ClassNotFoundException("Class: "+classname+" is not exported for the plug-in: "+pluginName+". Either it is C++ plug-in where user forgot to mention Library to look for or Java plug-in for which class is not found in classpath.");
				else
					throw new ClassNotFoundException("Class: "+classname+" is not exported for the plug-in: "+pluginName+" using classpath: "+Arrays.deepToString(classpathsUrl));
			}
			// Only codecs, transports and chain managers are accepted; getClass later narrows to
			// the exact kind each caller needs.
			if (AbstractCodec.class.isAssignableFrom(theClass) ||
					AbstractTransport.class.isAssignableFrom(theClass) ||
					AbstractChainManager.class.isAssignableFrom(theClass) ) 
			{
				// A later plug-in with the same name replaces the earlier entry.
				classes.put(pluginName, theClass); // It is valid
			} else {
				throw new ClassCastException("Plug-in class "+classname+" for plug-in "+pluginName
								+" is neither a Codec nor a Transport nor a chain manager");
			}
		}
	}
	
	/** Get the class corresponding to a given plugin name, identify it if specified
	 * @param pluginName Name of the connectivity plugin 
	 * @param targetClass Class that should correspond to the given pluginName
	 * @param description Describes the target class, e.g. "a Codec" 
	 * @return The class of the corresponding plugin
	 * @throws ClassNotFoundException If the class name is not known on Java side
	 * @throws ClassCastException If the class exists, but is in the wrong position in the hierarchy
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> getClass(String pluginName, Class<T> targetClass, String description) throws ClassNotFoundException {
		Class<?> theClass = classes.get(pluginName);
		if (theClass==null) throw new ClassNotFoundException("Unknown plug-in '"+pluginName+"'");
		if (!targetClass.isAssignableFrom(theClass)) {
			throw new ClassCastException("Plug-in "+pluginName+" of class "+
					theClass.getName()+" is not "+description);
		}
		
		return (Class<T>)theClass;
	}

	/** Entry point for classic codecs
	 * Creates instance of the codec from given parameters.
	 * @param codecName Codec name
	 * @param chainName Chain name
	 * @param config Configuration
	 * @param ownerChainPtr Pointer to the owning chain on the C++ side
	 * @return new instance
	 * @throws Throwable If the codec could not be created
	 */
	public static AbstractCodec newCodec(String codecName, String chainName, Map<String, Object> config, long ownerChainPtr) throws Throwable
	{
		Class<? extends AbstractCodec> theClass;
		// The interstitial codec is built in and needs no entry in the classes map.
		if (codecName.equals("raldemex.interstitial")) {
			theClass = InterstitialShim.class;
		} else {
			theClass = getClass(codecName, AbstractCodec.class, "a Codec");
			LOGGER.debug("Loaded connectivity class "+theClass.getName() + " built against " + getAPIBuildVersion(theClass, UNKNOWN_VERSION));
		}
		Constructor<? extends AbstractCodec> ctorNew=null;
		
		try {
			ctorNew = theClass.getConstructor(Logger.class, 
					PluginConstructorParameters.CodecConstructorParameters.class);   //Logger, CodecConstructorParameters
		}
		catch(NoSuchMethodException e) {
				// This always throws, so ctorNew is never null when the next block runs.
				throwVersionMismatchException(e, theClass);
		}
		
		try {
			PluginConstructorParametersImpl params = new PluginConstructorParametersImpl(codecName, chainName, config, null, null, ownerChainPtr);
			// Plug-in code that looks up resources through the context class loader sees its own
			// classpath while its constructor runs.
			Thread.currentThread().setContextClassLoader(theClass.getClassLoader());
			AbstractCodec ac= ctorNew.newInstance(params.logger, params);
			// Reset only on success; if the constructor throws, the context loader stays set to
			// the plug-in's loader.
			Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
			return ac;
		} catch (InvocationTargetException ITe) {
			Throwable e = ITe.getTargetException();
			// A missing method inside the constructor usually means the plug-in was built against
			// a different API, so it gets the version hint too.
			if(e instanceof NoSuchMethodException || e instanceof NoSuchMethodError)
				throwVersionMismatchException(e, theClass);
			throw e;
		}
	}

	/** Entry point for transports. Creates a new transport, via the manager if one is given,
	 * otherwise via the transport class's constructor.
	 * @return new instance
	 * @throws Throwable If the transport could not be created
	 */
	public static AbstractTransport newTransport(String transportName, String chainName, Map<String, Object> config,
			AbstractChainManager manager, String defaultChannelTowardsHost, List<String> subscribeChannels, long ownerChainPtr) throws Throwable
	{
		LOGGER.debug("Connectivity is creating new transport for "+transportName+" with manager="+manager);
		
		PluginConstructorParametersImpl params = new PluginConstructorParametersImpl(transportName, chainName, config,
				defaultChannelTowardsHost, subscribeChannels, ownerChainPtr);
		

		// Construct the transport via either the manager if set or the constructor otherwise

		if (null != manager) {
			// A managed transport is built by its chain manager, and the transport name need not
			// be registered as a class.
			return manager.createTransport(params.logger, params);
		}
		
		Class<? extends AbstractTransport> theClass = getClass(transportName,  AbstractTransport.class, "a Transport");
		LOGGER.debug("Loaded connectivity class "+theClass.getName() + " built against " + getAPIBuildVersion(theClass, UNKNOWN_VERSION));
		
		Constructor<? extends AbstractTransport> ctorNew=null; 
		try {
			ctorNew = theClass.getConstructor(Logger.class, 
					PluginConstructorParameters.TransportConstructorParameters.class); //Logger, TransportConstructorParameters
		}
		catch(NoSuchMethodException e) {
				throwVersionMismatchException(e, theClass);
		}

		try {
			Thread.currentThread().setContextClassLoader(theClass.getClassLoader());
			AbstractTransport at= ctorNew.newInstance(params.logger, params);
			Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
			return at;
		} catch (InvocationTargetException ITe) {
			Throwable e = ITe.getTargetException();
			if(e instanceof NoSuchMethodException || e instanceof NoSuchMethodError)
				throwVersionMismatchException(e, theClass);
			throw e;
		}
	}
	
	private final static String BUILT_AGAINST_VERSION = "built against CONNECTIVITY_API_VERSION";
	private final static String UNKNOWN_VERSION="<unknown>";
	/**
	 * Always throws; callers rely on this to never return normally.
	 */
	static void throwVersionMismatchException(Throwable e, Class<?> cls) throws Throwable {
		String msg = e.getMessage() + " - this error can be caused by version mismatch";
		String api = getAPIBuildVersion(cls, null);
		if(api == null)
			msg += ", so please check this plug-in binary was built against the same version of the product you are running";
		else
			msg += " (" + BUILT_AGAINST_VERSION + " " + api+ " " + "and running in " + "10.5.4.1" + ")";
		throw new NoSuchMethodError(msg).initCause(e);
	}

	/**
	 * Reads a static CONNECTIVITY_API_VERSION field declared on the class itself, not one
	 * inherited; a missing, non-string, empty or null field gives defaultValue.
	 */
	static String getAPIBuildVersion(Class<?> cls, String defaultValue)
	{
		try {
			Field f = cls.getDeclaredField("CONNECTIVITY_API_VERSION");
			String result=(String) f.get(null);
			if(result==null || result.isEmpty()) {
				return defaultValue;
			}
			else {
				return result;
			}
		} catch(Exception e) {
			return defaultValue;
		}
	}
	/** Create a chain manager which will manage a transport.
	 */
	public static AbstractChainManager newManager(String transportName, String managerName, Map<String,Object> managerConfig, Map<String, java.util.List<Map<String,Map<String,Object>>>> chainDefs) throws Throwable
	{
		// Each chain is a list of single-entry maps from plug-in name to its config; only the
		// first entry of each map is used, and an empty map throws NoSuchElementException.
		List<ChainDefinition> niceDefs = chainDefs.entrySet().stream()
				.map(e -> new ChainDefinition(e.getKey(), 
						e.getValue().stream()
						.map(p -> new ChainDefinition.PluginConfiguration(p.keySet().iterator().next(), p.values().iterator().next()))
						.collect(Collectors.toList())))
				.collect(Collectors.toList());

		LOGGER.debug("Creating manager with chain definitions: " + niceDefs);
		Class<? extends AbstractChainManager> theClass = getClass(transportName, AbstractChainManager.class, "a chain manager");
		LOGGER.debug("Loaded connectivity class "+theClass.getName() + " built against " 
				+ getAPIBuildVersion(theClass, UNKNOWN_VERSION));
		Constructor<? extends AbstractChainManager> ctor = theClass.getConstructor(Logger.class,
				ChainManagerConstructorParameters.class);
		try {
			// When the manager has the transport's name the logger is
			// connectivity.<transport>.manager, otherwise connectivity.<transport>.<manager>.
			String loggerName = "connectivity."+transportName+"."+ (transportName.equals(managerName) ? "manager" : managerName);
			Thread.currentThread().setContextClassLoader(theClass.getClassLoader());
			AbstractChainManager acm= ctor.newInstance(LoggerFactory.getLogger(loggerName), 
					new ChainManagerConstructorParametersImpl(managerConfig, managerName, transportName, 
							new ChainManagerHostImpl(managerName), niceDefs, 
							new StatusReporterImpl(LoggerFactory.getLogger(loggerName))));
			Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
			return acm;
		} catch (InvocationTargetException ITe) {
			throw ITe.getTargetException();
		}
	}

	
	/**
	 * Filled by init and read by getClass; it has no synchronization, so init is expected to
	 * finish before plug-ins are created.
	 */
	private static Map<String,Class<?>> classes = new HashMap<String, Class<?>>();
}
