package com.raldemex.util;

import java.io.BufferedReader;
import java.io.File;

import com.raldemex.util.ProductLocationManager.ProductPath;

/**
 * Used to perform parameter substitutions on variables pointing to products.
 */
public class ProductLocationSubstitutionManager extends StringSubstitutionManager {
	
	private static final Logger logger = Logger.getLogger(ProductLocationSubstitutionManager.class);

	/**
	 * Default constructor.  Registers variables for {RALDEMEX_HOME} and {RALDEMEX_WORK}.
	 */
	public ProductLocationSubstitutionManager() {
		// Registers RALDEMEX_HOME and RALDEMEX_WORK and reads the common variables file.
		this(true, ProductPath.HOME, ProductPath.WORK);

		addAlias("EVENT_MANAGER", "RALDEMEX_HOME");
		addAlias("EVENT_MODELER", "RALDEMEX_HOME");
		addAlias("PDE", "RALDEMEX_HOME");
		addAlias("SME", "RALDEMEX_HOME");
		addAlias("DASHBOARD_STUDIO", "RALDEMEX_HOME");
	}
	
	/**
	 * Constructor with list of paths to lookup in ProductLocationManager.
	 * The common variables file (in the WORK_CONFIG directory) is read
	 * for path definitions whenever it exists.
	 * @param includeCommonVariablesFile
	 * @param paths
	 */
	public ProductLocationSubstitutionManager(boolean includeCommonVariablesFile, ProductPath... paths) {
		for (ProductPath p: paths) {
			// Variables are named RALDEMEX_ plus the enum name, matching the prefix stripped in
			// lookupVariable.
			this.addVariable("RALDEMEX_"+p.name());
		}

		// scan the variables file (usually located in the RALDEMEX_WORK)
		// for path definitions and add them to the substitution manager
		File commonVariablesFile = ProductLocationManager.getInstance().get(ProductPath.COMMON_VARIABLES_FILE);
		if ((commonVariablesFile != null) && ProductLocationManager.getInstance().get(ProductPath.COMMON_VARIABLES_FILE).exists()) {
			try (BufferedReader r = new BufferedReader(I18N.createReader(ProductLocationManager.getInstance().get(ProductPath.COMMON_VARIABLES_FILE), true))) {

				String line;
				while ((line=r.readLine())!=null) {
					line = line.trim();	

					if (line.indexOf("//")>=0) {
						line = line.substring(0, line.indexOf("//")).trim();
					}

					// skip blank lines or comments
					if (line.startsWith("#") || line.length()==0) {
						continue; // blank or comment
					} else if (line.indexOf('=')>=0) { //$NON-NLS-1$
						// The limit of 2 keeps any further '=' characters in the value.
						String[] data = line.split("=", 2);
						if (data[0].startsWith("path.")) {
							// Only "path." keys are used; example: "path.FOO=/opt/x" defines
							// variable FOO as "/opt/x"; the value is not trimmed after '='.
							addVariable(data[0].substring("path.".length()), data[1]);
						}
					}

				}
			} catch (Exception e) {
				// Any read failure is logged and skipped, so the variables read before it stay
				// registered.
				logger.warn("ProductLocationSubstitutionManager<init>: failed to read from variables file: ", e);
			}			
		}

	}

	/**
	 * If the specified string corresponds to a ProductPath (or "env." / "env_var:" to an environment variable)
	 * then return that value. otherwise delegate to super
	 */
	@Override
	protected String lookupVariable(String variableName) throws IllegalArgumentException {
		
		if (variableName.startsWith("env_var:")) { //$NON-NLS-1$		
			String envVarName = variableName.substring("env_var:".length()); //$NON-NLS-1$
			// Should this be case insensitive as it might be on WIN32?
			String result = System.getenv(envVarName);
			// An unset environment variable yields null instead of an exception, unlike unknown
			// product paths.
			if (result==null) return null; // note we don't throw an Exception in this case
			else return result;
		}
		if (variableName.startsWith("env.")) { //$NON-NLS-1$		
			String envVarName = variableName.substring("env.".length()); //$NON-NLS-1$
			// Should this be case insensitive as it might be on WIN32?
			String result = System.getenv(envVarName);
			if (result==null) return null; // note we don't throw an Exception in this case
			else return result;
		}
		
		ProductPath path = null;
		try {
			// Names like "RALDEMEX_FOO" with no matching enum constant fall through to the superclass
			// lookup instead of failing.
			if (variableName.startsWith("RALDEMEX_")) { //$NON-NLS-1$
				path = ProductPath.valueOf(variableName.substring("RALDEMEX_".length())); //$NON-NLS-1$
			}
		} catch (IllegalArgumentException e) {
			path = null;
		}
		
		if (path != null) {
			String result = ProductLocationManager.getInstance().getString(path, null);
			// A known path that resolves to nothing or to an empty string is an error.
			if (result==null || result.length()==0) {
				throw new IllegalArgumentException(resources.getString("ProductLocationSubstitutionManager.error.unknownPath", variableName));	
			}
			return result;
		}
		else {
			return super.lookupVariable(variableName);
		}
	}
	
}
