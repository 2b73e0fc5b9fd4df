/*
 * Holds application-wide constants: a thread-join timeout that the
 * AP_ENGINE_CLIENT_THREAD_JOIN_MILLIS system property can override (default 13000 ms), platform
 * detection, executable names built from a platform prefix and suffix, file extensions read from
 * RaldemexFileExtension, relative help paths and configuration file names. Static fields are
 * initialized in textual order, so the static block that sets the executable prefix and suffix
 * must run before the executable-name constants that concatenate them.
 */
package com.raldemex.util;

public class Constants {
	
	
	/**
	 * How long to wait for engine client threads to join, in milliseconds
	 */
	public final static long ENGINE_CLIENT_THREAD_JOIN_MILLIS =
			Long.getLong("AP_ENGINE_CLIENT_THREAD_JOIN_MILLIS",13000);
	
    /**
     * Not final, so any code can change this shared value at runtime.
     */
    public static int FLUSH_ALL_QUEUES_REQUIRED_AFTER_QUERY_INJECT = 
    	6;
	
	// Indicates whether the current platform is Windows
	public static final boolean OS_IS_WINDOWS = System.getProperty("os.name").startsWith("Windows");
	
	// Holds the standard extension for executable files on the current 
    // platform: *.exe on Windows; empty otherwise!
    public static String OS_EXE_SUFFIX;
	
	// Holds the prefix for executable files on the current 
    // platform: empty on all platforms
    public static String OS_EXE_PREFIX;	
    
    static {
        // The suffix and prefix must be assigned here, above the executable-name constants; if
        // those constants were moved above this block, they would be built from null and produce
        // names like "nullcorrelatornull".
        if (OS_IS_WINDOWS) {
        	OS_EXE_SUFFIX = ".exe";
        	OS_EXE_PREFIX = "";
        } else {
        	OS_EXE_SUFFIX = "";
        	// The prefix is empty on both branches but is kept as a field so every executable name
        	// is built the same way.
        	OS_EXE_PREFIX = "";
        }
    }
 	
    // File Extensions
    public static final String FILE_EXTENSION_SCENARIOS = RaldemexFileExtension.SCENARIO.getExtension();
    /**
     * Taken from RaldemexFileExtension so the two stay in step; the values carry no leading dot.
     */
    public static final String FILE_EXTENSION_EVENTS = RaldemexFileExtension.EVENT_FILE.getExtension();
    /**
     * Each value is the enum's bare extension, so callers add the dot themselves, for example
     * "data." + FILE_EXTENSION_CSV gives "data.csv".
     */
    public static final String FILE_EXTENSION_CSV = RaldemexFileExtension.COMMA_SEPARATED_VALUES.getExtension();
    public static final String FILE_EXTENSION_MONITORSCRIPT = RaldemexFileExtension.MONITORSCRIPT.getExtension();
    public static final String FILE_EXTENSION_QUERY = RaldemexFileExtension.QUERY_FILE.getExtension();
    public static final String FILE_EXTENSION_CDP = RaldemexFileExtension.CORRELATOR_DEPLOYMENT_PACKAGE.getExtension();
    public static final String FILE_EXTENSION_BLOCK = RaldemexFileExtension.SCENARIO_BLOCK.getExtension();
    public static final String FILE_EXTENSION_FUNCTION = RaldemexFileExtension.SCENARIO_FUNCTION.getExtension();
    public static final String FILE_EXTENSION_JMON = RaldemexFileExtension.JMON.getExtension();
    public static final String FILE_EXTENSION_SOURCE_FILE_LIST = RaldemexFileExtension.INITIALIZATION_FILES_LIST.getExtension();
    /**
     * This extension is the compound "routing.txt", so it also ends with the plain "txt" used for
     * FILE_EXTENSION_SOURCE_FILE_LIST.
     */
    public static final String FILE_EXTENSION_ROUTING_CONFIG = RaldemexFileExtension.ROUTING_CONFIG.getExtension();
    public static final String FILE_EXTENSION_ADAPTER_CONFIG = RaldemexFileExtension.ADAPTER_CONFIG.getExtension();
    public static final String FILE_EXTENSION_ADAPTER_PROPERTIES = RaldemexFileExtension.ADAPTER_PROPERTIES.getExtension();
    /**
     * Has the same value, "yaml", as RaldemexFileExtension.YAML_FILE, so the extension alone
     * cannot tell the two apart.
     */
    public static final String FILE_EXTENSION_USER_DEFINED_CONNECTIVITY = RaldemexFileExtension.USER_DEFINED_CONNECTIVITY.getExtension();
	
	/**
	 * Read from the JVM at class load: "\" on Windows and "/" on Unix-like systems.
	 */
	public final static String OS_FILE_SEP = System.getProperty("file.separator");	
	/**
	 * For example, this is "event_modeler.exe" on Windows and "event_modeler" elsewhere.
	 */
	public static final String EVENT_MODELER_EXE = OS_EXE_PREFIX + "event_modeler" + OS_EXE_SUFFIX;	
    public static final String DASHBOARD_BUILDER_EXE = OS_EXE_PREFIX + "dashboard_builder" + OS_EXE_SUFFIX;	
    public static final String DASHBOARD_VIEWER_EXE = OS_EXE_PREFIX + "dashboard_viewer" + OS_EXE_SUFFIX;	
    public static final String DASHBOARD_SERVER_EXE = OS_EXE_PREFIX + "dashboard_server" + OS_EXE_SUFFIX;	
    public static final String DISPLAY_SERVER_EXE = OS_EXE_PREFIX + "display_server" + OS_EXE_SUFFIX;	
    public static final String IAF_EXE = OS_EXE_PREFIX + "iaf" + OS_EXE_SUFFIX;
    public static final String CORRELATOR_EXE = OS_EXE_PREFIX + "correlator" + OS_EXE_SUFFIX;
    public static final String ENGINE_CONNECT_EXE = OS_EXE_PREFIX + "engine_connect" + OS_EXE_SUFFIX;
    /**
     * Unlike the other executable names, this one takes no prefix, only the platform suffix.
     */
    public static final String JAVAW_EXE = "javaw" + OS_EXE_SUFFIX;
    public static final String EPLBUDDY_EXE = OS_EXE_PREFIX + "eplbuddy" + OS_EXE_SUFFIX;
    
    // Help URLs (relative)
    public static final String HELP_URL_CONTENTS = "raldemex-onlinehelp/index.html";
    /**
     * Relative paths that combine the contents page with a fragment naming the context page to
     * open inside it.
     */
    public static final String HELP_URL_DASHBOARD_BUILDER = "raldemex-onlinehelp/index.html#page/raldemex-onlinehelp/dashboard_builder_context.html";
    public static final String HELP_URL_DASHBOARD_VIEWER = "raldemex-onlinehelp/index.html#page/raldemex-onlinehelp/dashboard_viewer_context.html";
        
    public static final String CONFIG_DATAPLAYER_QUERIES_XML = "dataplayer_queries.xml";
    public static final String CONFIG_DASHBOARD_GENERATION_XML = "dashboard_generation.xml";
    public static final String CONFIG_DASHBOARD_DEPLOY_XML = "dashboard_deploy.xml";
    public static final String CONFIG_JAVA_XML = "raldemex_java.xml";
    /**
     * Bare file names with no directory, so callers must resolve them against a directory of their
     * own.
     */
    public static final String CONFIG_YAML = "CorrelatorConfig.yaml";
    
    // Extended Configuration file
    public static final String XCONFIG_FILE = "RaldemexExtendedConfig.txt";
    
    // Plug-in IDs
    public static final String MSPlugin_PLUGIN_ID = "com.raldemex.text";
}
