package com.raldemex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Utility class used to read configuration locations from the environment/java system properties.
 *
 */
public class ProductLocationManager extends AbstractPathManager<ProductLocationManager.ProductPath> {
	protected static String JRE_LIBRARY_DIR_NAME;

	static {
		// The fallback "x86" only feeds the Windows check; the non-Windows branch rereads os.arch
		// with no default, so an unset property yields "lib/null".
		final String arch = System.getProperty("os.arch", "x86");
		if (OS_IS_WINDOWS
			&& ("x86".equals(arch) || "amd64".equals(arch) )) {
			// the Windows JRE puts its libraries in bin
			JRE_LIBRARY_DIR_NAME = "bin";
		} else {
			// Example: on Linux with os.arch "amd64" this is "lib/amd64", which
			// COMMON_JRE_LIBRARIES appends to the JRE directory.
			JRE_LIBRARY_DIR_NAME = "lib/"+System.getProperty("os.arch");
		}
	}
	
	/**
	 * The set of paths supported by ProductLocationManager.
	 */
	public enum ProductPath
	implements PathInterface<ProductPath> {
		// Work configurable paths.
		WORK,
		/**
		 * Entries with a parent resolve under that parent's resolved location plus the relative
		 * name, so WORK_LOGS defaults to <work>/logs.
		 */
		WORK_LOGS(WORK, "logs"),
		WORK_CONFIG(WORK, "etc"),
		WORK_LICENSE(WORK, "license"),
		WORK_BUNDLES(WORK, "catalogs/bundles"),
		
		// Installation (home) based configurable paths.
		HOME,
		HOME_CONFIG(HOME, "etc"),
		/**
		 * Chains through HOME_CONFIG, so it follows an override of HOME_CONFIG as well as HOME.
		 */
		HOME_CONFIG_KEYSTORE_FILE(HOME_CONFIG, "DashboardKeystore"),
		
		// sagRoot is the parent of the home directory. Effectively start from home,
		// and go up a directory
		SAG_ROOT(HOME, "/.."),
			
		/**
		 * A leading slash on a relative name, as in SAG_ROOT, is kept as given; how it is joined
		 * is decided when the path is resolved.
		 */
		EXECUTABLES(HOME, "bin"),
		RALDEMEX_LIBRARIES(HOME, OS_LIBRARY_DIR_NAME),
		/**
		 * Relative to SAG_ROOT, the parent of HOME, so this lives outside the home directory.
		 */
		SSL_LIBRARIES(SAG_ROOT, "common/security/openssl/"+OS_LIBRARY_DIR_NAME),
		SSL_CERT_FILE(SAG_ROOT,"common/security/openssl/cert.pem"),
		JARS(HOME, "lib"),
		
		COMMAND_CENTRAL_INSTANCES(HOME, "command-central/instances"),
		
		LOGGING_CONFIG(HOME, "etc"),

		MONITORS(HOME, "monitors"),

		PRODUCT_BUNDLES(HOME, "catalogs/bundles"),
		
		ADAPTER_HOME(HOME, "adapters"),
		ADAPTER_BUNDLES(ADAPTER_HOME, "catalogs/bundles"),
		CONNECTIVITY_BUNDLES(HOME, "connectivity/bundles"),
		ADAPTER_MONITORS(ADAPTER_HOME, "monitors"),
		ADAPTER_CONFIG(ADAPTER_HOME, "config"),
		ADAPTER_LIBRARIES(ADAPTER_HOME, OS_LIBRARY_DIR_NAME),

		EVENT_MANAGER_LICENCE(WORK_LICENSE, "RaldemexServerLicense.xml"),
		SCENARIO_BLOCKS(HOME, "catalogs/blocks"),
		SCENARIO_FUNCTIONS(HOME, "catalogs/functions"),
		TUTORIALS(HOME, "tutorials"),
		SAMPLES(HOME, "samples"),
		DEMOS(HOME, "demos"),
		DOC(HOME, "doc"),
		/**
		 * The single-argument constructor uses an empty relative name, so DOC_HTML defaults to the
		 * same location as DOC.
		 */
		DOC_HTML(DOC),

		COMMON_VARIABLES_FILE(WORK_CONFIG, "variables.properties"),
		COMMON_JDK(HOME, "../jvm/jvm"),
		COMMON_JDK_TOOLS_JAR(COMMON_JDK, "lib/tools.jar"),
		COMMON_JRE(COMMON_JDK, "jre"),
		/**
		 * JRE_LIBRARY_DIR_NAME must be set by the static block before this constant is built; Java
		 * runs the outer class's static initializer before loading this nested enum's values when
		 * accessed from the outer class.
		 */
		COMMON_JRE_LIBRARIES(COMMON_JRE, JRE_LIBRARY_DIR_NAME),
		COMMON_JRE_JVM_LIBRARIES(COMMON_JRE_LIBRARIES, "server"),
		COMMON_JRE_BIN(COMMON_JRE, "bin"),

		EVENT_MODELER_BACKUPS(WORK, "temp"),

		/**
		 * These product aliases resolve to HOME or EXECUTABLES unless separately overridden.
		 */
		SME(HOME),
		PDE(HOME),
		PDE_EXECUTABLES(EXECUTABLES),
		PDE_MONITORS(MONITORS),
		EVENT_MANAGER(HOME),
		EVENT_MANAGER_EXECUTABLES(EXECUTABLES),
		EVENT_MANAGER_MONITORS(MONITORS),
		EVENT_MODELER(HOME),
		EVENT_MODELER_MONITORS(MONITORS),
		SCENARIO_EXECUTABLES(EXECUTABLES),
		DASHBOARD_STUDIO(HOME),
		DASHBOARD_STUDIO_TUTORIAL_SAMPLE(HOME, "/samples/dashboard_studio/tutorial/dashboards"),
		DASHBOARD_STUDIO_DASHBOARDS(HOME, "/etc/dashboards"),
		DASHBOARD_STUDIO_SNIPPETS_DIR(DASHBOARD_STUDIO_DASHBOARDS, "/snippets"),
		DASHBOARD_STUDIO_WORK(WORK, "/dashboards"),
		DASHBOARD_STUDIO_DEPLOY_WORK(WORK, "/dashboards_deploy"),
		DASHBOARD_EXECUTABLES(EXECUTABLES),
		
		UM_NATIVE_LIB(HOME, "/../UniversalMessaging/cplus/lib/x86_64")
		;

		ProductPath defaultRelativeTo;
		String defaultRelativeName;

		ProductPath(ProductPath defaultRelativeTo, String defaultRelativeName) {
			this.defaultRelativeTo = defaultRelativeTo;
			this.defaultRelativeName = defaultRelativeName;
		}

		ProductPath(ProductPath defaultPath) {
			this(defaultPath, "");
		}

		/**
		 * Root paths with no default parent; HOME and WORK receive values in initializePaths when
		 * nothing else supplied them.
		 */
		ProductPath() {
			this.defaultRelativeTo = null;
			this.defaultRelativeName = null;
		}

		@Override
		public String getDefaultRelativeName() {
			return defaultRelativeName;
		}

		@Override
		public ProductPath getDefaultRelativeTo() {
			return defaultRelativeTo;
		}

		/**
		 * Returns the name of this path,
		 * eg, "ADAPTER_BUNDLES" for ADAPTER_BUNDLES.
		 */
		@Override
		public String toString() {
			return super.toString();
		}
	}

	/**
	 * Lazily created by getInstance without synchronization.
	 */
	protected static ProductLocationManager instance = null;
	
	/**
	 * Get the file object representing the cert.pem we should use for SSL.
	 */
	public File getSSLCertFile() {
		return get(ProductPath.SSL_CERT_FILE);
	}
	
	/**
	 * The Windows list adds the SSL libraries; both lists keep Raldemex libraries first and the
	 * messaging native library last, so earlier entries win in searches that stop at the first
	 * match.
	 */
	public File[] getLibraryPaths() {
		if (OS_IS_WINDOWS) {
			return new File[] {
				get(ProductPath.RALDEMEX_LIBRARIES),
				get(ProductPath.SSL_LIBRARIES),
				new File(get(ProductPath.WORK), "lib"),
				get(ProductPath.COMMON_JRE_LIBRARIES),
				get(ProductPath.COMMON_JRE_JVM_LIBRARIES),
				get(ProductPath.UM_NATIVE_LIB)
			};
		} else {
			return new File[] {
					get(ProductPath.RALDEMEX_LIBRARIES),
					new File(get(ProductPath.WORK), "lib"),
					get(ProductPath.COMMON_JRE_LIBRARIES),
					get(ProductPath.COMMON_JRE_JVM_LIBRARIES),
					get(ProductPath.UM_NATIVE_LIB)
				};
		}
		
	}
	
	@Override
	protected String getSystemPropertyPrefix() {
		// Per-path overrides are looked up with these prefixes, combined with the path names.
		return "com.raldemex.";
	}

	@Override
	protected String getEnvVarOverridePrefix() {
		return "AP_";
	}

	@Override
	protected void initializePaths() throws IllegalArgumentException {
		// Values already in the map take precedence, so HOME and WORK only fall back to RaldemexEnv
		// when nothing set them earlier.
		if (!absolutePathMap.containsKey(ProductPath.HOME)) {
			absolutePathMap.put(ProductPath.HOME, new File(RaldemexEnv.getRaldemexHome()));
		}
		if (!absolutePathMap.containsKey(ProductPath.WORK)) {
			absolutePathMap.put(ProductPath.WORK, new File(RaldemexEnv.getRaldemexWork()));
		}
		
		// create work and work/logs dir 
		get(ProductPath.WORK).mkdirs();
		get(ProductPath.WORK_LOGS).mkdirs();
	}
	
	/**
	 * Retrieve a file in a child (sub) directory, as an absolute path.
	 * 
	 * @param parent
	 * @param filename the child filename/subpath
	 * @param allowCreateParent if the parent directory of this file does not exist, allow create it 
	 * @return File corresponding to the specified path, resolved against the current working 
	 * 		directory if the parent path can't be found
	 */
	public File getChildFile(ProductPath parent, String filename, boolean allowCreateParent) {
		File result = get(parent);
		// Creation is only attempted when asked; a failed mkdirs leaves the path missing and
		// triggers the fallback below.
		if (result!=null && !result.exists() && allowCreateParent) {
			result.mkdirs(); // attempt to create file system path if possible they want to create files below it, so appropriate here
		}
		
		// Example: an unresolved parent and "a.xml" give <current directory>/a.xml.
		if (result==null || !result.exists()) {
			// use the WD as a fallback.
			result = new File(".");
		}
		
		result = new File(result, filename).getAbsoluteFile();
		
		return result;
	}

	/**
	 * Get the file location of a configuration file which we expect to edit
	 * in the working configuration directory. If the file is not present there
	 * it will be copied from the product's installed
	 * configuration directory. The product's installed configuration directory
	 * defaults to $RALDEMEX_HOME/etc.
	 * 
	 * The directory containing the configuration file which will be edited
	 * defaults to $RALDEMEX_WORK/etc. 
	 *   
	 * @param filename
	 * @return the file in the working configuration directory
	 */
	public File getWorkingConfigurationFile(String filename) {
		Logger logger = Logger.getLogger(ProductLocationManager.class);
		File workingPath = getChildFile(ProductPath.WORK_CONFIG, filename, true);
		
		// if not already present, and a version from etc exists, use that
		if (!workingPath.exists()) {
			File installPath = getChildFile(ProductPath.HOME_CONFIG, filename, false);
			if (installPath.exists()) {
				// copy the file from etc to the working directory config
				logger.info("getWorkingConfigurationFile: copying file from RALDEMEX_HOME/etc directory to RALDEMEX_WORK/etc: \"" + filename + "\"");
				try {
					// On copy failure the working path is still returned, possibly to a file that
					// does not exist.
					FileUtils.copyFile(installPath, workingPath);
				} catch (IOException e) {
					logger.warn("getWorkingConfigurationFile: failed to copy file from RALDEMEX_HOME/etc/" + filename + " to RALDEMEX_WORK/etc: ", e);
				}
			} else {
				logger.info("getWorkingConfigurationFile: the file does not currently exist in either RALDEMEX_WORK/etc (or RALDEMEX_HOME/etc): \"" + filename + "\"");
			}
		}
		
		return workingPath;
	}
	
	/**
	 * Configures the logging based on system properties. Should be called
	 * early in the main()
	 * 
	 * @param logFileProductId
	 *            this parameter is used to build the default name of the log file (<shortProductId>.log)
	 *            and the default log4j config filename (log4j-<shortProductId>.xml) if 
	 *            $RALDEMEX_LOG_FILE/$log4j.configurationFile aren't specified explicitly 
	 */
	public static void configureLogging(String logFileProductId) {
		// Logging stays off while its own configuration is being resolved, and is turned back on
		// at the end even after a fallback.
		setLoggingEnabled(false);
		
		if ("log4j".equals(System.getProperty("RALDEMEX_LOG_IMPL", "log4j"))) {
			// Default to the WORK directory
			String logFilename = System.getProperty("RALDEMEX_LOG_FILE",  "");
			// An empty RALDEMEX_LOG_FILE counts as unset; example: id "correlator" gives
			// <work>/logs/correlator.log.
			if ("".equals(logFilename)) {
				File logFile = ProductLocationManager.getInstance().getChildFile(ProductPath.WORK_LOGS, logFileProductId+".log", true);
				System.setProperty("RALDEMEX_LOG_FILE", logFile.getPath());
			}
			
			try {
				if ("".equals(System.getProperty("log4j.configurationFile", ""))) {
					// By default configure log4j using log4j-<shortProductId>.xml in the RALDEMEX_HOME/etc
					System.setProperty("log4j.configurationFile", 
							getInstance().getChildFile(ProductPath.LOGGING_CONFIG, 
									"log4j-" + logFileProductId.replace("_", "-") +".xml", false).toURI().toURL().toExternalForm());
				}

				// The property must be a URL; a plain file path fails here with
				// MalformedURLException, which is only printed.
				File log4jConfigFile = new File(URLDecoder.decode(new URL(System.getProperty("log4j.configurationFile")).getFile().replace("+", "%2B"), StandardCharsets.UTF_8)).getAbsoluteFile();
				if (!log4jConfigFile.exists()) {
					System.err.println("ERROR: Cannot find log4j configuration file: \"" + log4jConfigFile.getPath()+"\"");
					
					// Fallback:
					System.setProperty("RALDEMEX_LOG_IMPL", "simple");
					if (System.getProperty("RALDEMEX_LOG_LEVEL")==null) { // make sure level set
						System.setProperty("RALDEMEX_LOG_LEVEL", "INFO");
					}
					System.err.println("Log output will go to "+System.getProperty("RALDEMEX_LOG_FILE")+" at "+System.getProperty("RALDEMEX_LOG_LEVEL")+" level");
				}
			} catch (MalformedURLException e) {
				System.err.println("ERROR: Cannot make URL for log4j configuration file: ");
				e.printStackTrace();
			}
		}

		setLoggingEnabled(true);
	}
	
	public static ProductLocationManager getInstance() {
		// Constructing the instance runs initializePaths, which creates the work and logs
		// directories.
		if (instance==null) {
			instance = new ProductLocationManager();
		}
		
		return instance;
	}
	
	public static void setRaldemexHome(File raldemexHomeLocation) {
		// A null argument leaves RALDEMEX_HOME and RALDEMEX_WORK untouched.
		if (raldemexHomeLocation == null) return;
		
		// We always want RALDEMEX_HOME to be absolute and this will be important if we
		// also set RALDEMEX_WORK by reading the properties file relative to RALDEMEX_HOME
		System.setProperty("RALDEMEX_HOME", raldemexHomeLocation.getAbsolutePath());
		// Precedence: existing system property, then environment variable, then the install
		// properties file under RALDEMEX_HOME.
		if (System.getProperty("RALDEMEX_WORK") == null) {
			if (System.getenv("RALDEMEX_WORK") != null) {
				System.setProperty("RALDEMEX_WORK", System.getenv("RALDEMEX_WORK"));
			} else {
				File raldemexInstallProps = new File(raldemexHomeLocation, "etc/install/raldemex-install.properties");
				try (FileInputStream fis = new FileInputStream(raldemexInstallProps)) {
					Properties raldemexInstallProperties = new Properties();
					raldemexInstallProperties.load(fis);
					String w = raldemexInstallProperties.getProperty("RALDEMEX_WORK");
					if (w == null) {
						throw new RuntimeException("Failed to locate RALDEMEX_WORK using "+raldemexInstallProps+": missing from file");
					} 
					// A relative value is resolved against the current working directory, not
					// RALDEMEX_HOME.
					System.setProperty("RALDEMEX_WORK", new File(w).getAbsolutePath());
				} catch (IOException e) {
					throw new RuntimeException("Failed to locate RALDEMEX_WORK using "+raldemexInstallProps+": "+ExceptionUtil.getMessageFromException(e), e);
				}
			}
		}	
	}
	
	private ProductLocationManager() {
		super(ProductPath.class);
	}
	
	public static void main(String[] args) {
		System.setProperty("RALDEMEX_LOG_IMPL", "SIMPLE");
		System.setProperty("RALDEMEX_LOG_LEVEL", "INFO");
		System.out.println(getInstance());
	}

}
