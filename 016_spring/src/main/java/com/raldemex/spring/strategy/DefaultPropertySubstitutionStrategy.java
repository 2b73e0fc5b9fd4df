package com.raldemex.spring.strategy;

import com.raldemex.exceptions.InvalidConfigurationException;
import com.raldemex.util.Logger;
import com.raldemex.util.ProductLocationManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.springframework.util.StringUtils;

/**
 * 
 * Implementation broadly based on org.springframework.context.support.PropertySourcesPlaceholderConfigurer
 */
public class DefaultPropertySubstitutionStrategy implements PropertySubstitutionStrategy
{
	private static final Logger LOG = Logger.getLogger(DefaultPropertySubstitutionStrategy.class);
	
	/**
	 * The default prefix that specifies the start of a property placeholder.
	 */
	public static final String DEFAULT_PLACEHOLDER_PREFIX = "${";
	/**
	 * The default suffix that specifies the end of a property placeholder.
	 */
	public static final String DEFAULT_PLACEHOLDER_SUFFIX = "}";
	
	/**
	 * Never check system properties.
	 */
	public static final int SYSTEM_PROPERTIES_MODE_NEVER = 0;
	/**
	 * Check system properties if not resolvable in the specified properties.
	 */
	public static final int SYSTEM_PROPERTIES_MODE_FALLBACK = 1;
	/**
	 * Check system properties first, before trying the specified properties.
	 * This allows system properties to override any other property source.
	 * This is the default.
	 */
	public static final int SYSTEM_PROPERTIES_MODE_OVERRIDE = 2;
	
	/**
	 * Check expression first, before any other property source.
	 */
	public static final int EXPRESSION_EVAL_MODE_OVERRIDE = 2;
	
	
	private String placeholderPrefix = DEFAULT_PLACEHOLDER_PREFIX;
	
	private String placeholderSuffix = DEFAULT_PLACEHOLDER_SUFFIX;
	
	private int systemPropertiesMode = SYSTEM_PROPERTIES_MODE_OVERRIDE;
	
	/**
	 * Defaults to false unless that JVM system property is set to "true" at class load.
	 */
	private boolean searchSystemEnvironment = Boolean.getBoolean("com.raldemex.spring.strategy.DefaultPropertySubstitutionStrategy.searchSystemEnvironment");
	
	private boolean ignoreUnresolvablePlaceholders = false; // if true then unresolvable placeholders will be ignored, otherwise throws InvalidConfigurationException
	/**
	 * Property overrides for configuration of internal components, client applications should not normally use this.
	 */
	private static Map<String, String> configProps = new HashMap<String, String>();
	/**
	 * Allows core Raldemex management components to override configuration file properties based on 
	 * their own configuration settings.  If a property key exists in the file properties, 
	 * then it will be overridden with that of the corresponding global override entry.
	 * 
	 * When configuring Raldemex management components this parameter should set before any
	 * XML file is loaded and processed for property substitution.
	 * 
	 * Intended for use with from core Raldemex management components.
	 * @param propDict
	 */
	public static void setGlobalConfigurationPropertyOverride(Map<String, String> propDict) {
		configProps = propDict;
	}
	
	@Override
	public String substitute(Properties properties, String string) {
		// Only keys already defined in the loaded properties are replaced; override entries with
		// no matching key are never added.
		for(Map.Entry<String, String> entry:configProps.entrySet()){
			/*XML property consists of placeholder as well, it will be overridden with the value, if global value exist*/
			String propValue = properties.getProperty(entry.getKey());
			if(propValue!=null && !propValue.equals(entry.getValue())){
				properties.setProperty(entry.getKey() , entry.getValue());
				LOG.info("Overriding "+entry.getKey()+" spring property with "+entry.getValue());
			}
		}
		// Each top-level call starts with an empty visited set, so cycle detection is scoped to
		// one input string.
		return doSubstitue(properties, string, new HashSet<String>());
	}
	
	/**
	 * Return whether to check system properties: as a fallback, as an override, or never.
	 * <p>The default is to check system properties before trying the specified properties.
	 * This allows system properties to override any other property source.
	 * @see #SYSTEM_PROPERTIES_MODE_NEVER
	 * @see #SYSTEM_PROPERTIES_MODE_FALLBACK
	 * @see #SYSTEM_PROPERTIES_MODE_OVERRIDE
	 * @see java.lang.System#getProperties()
	 * @see java.lang.System#getProperty(String)
	 */
	public int getSystemPropertiesMode() {
		return systemPropertiesMode;
	}


	/**
	 * Set whether to check system properties: as a fallback, as an override, or never.
	 * <p>For example, consider the following XML bean definition:
	 *
	 * <pre class="code"> &lt;bean id=&quot;...&quot; class=&quot;...&quot;&gt;
	 *   &lt;property name=&quot;connectionTimeout&quot; value=&quot;${connection.timeout}&quot;/&gt;
	 * &lt;/bean&gt;</pre>
	 *
	 * <p>System properties can be used for overriding any bean property value, in this case
	 * simply by specifying the <em>JVM system property</em> with the same name as the placeholder
	 * to be replaced: {@code -Dconnection.timeout=5000}. In order to work as a fallback,
	 * the specified <em>properties</em> have to be merged with the system properties
	 * (Properties.putAll(java.util.Map)). In order to work as an override, each specified
	 * <em>property</em> entry has to be compared against the system properties.
	 * <p>The default is to check system properties before trying the specified properties.
	 * This allows system properties to override any other property source.
	 * @param systemPropertiesMode one of the {@code SYSTEM_PROPERTIES_MODE_} constants (to override the default)
	 * @see #SYSTEM_PROPERTIES_MODE_NEVER
	 * @see #SYSTEM_PROPERTIES_MODE_FALLBACK
	 * @see #SYSTEM_PROPERTIES_MODE_OVERRIDE
	 * @see java.lang.System#getProperties()
	 * @see java.lang.System#getProperty(String)
	 */
	public void setSystemPropertiesMode(int systemPropertiesMode) {
		this.systemPropertiesMode = systemPropertiesMode;
	}
	
	/**
	 * Return the prefix that specifies the start of a placeholder string.
	 * @see #setPlaceholderPrefix
	 */
	public String getPlaceholderPrefix() {
		return placeholderPrefix;
	}
	/**
	 * Set the prefix that specifies the start of a placeholder.
	 * <p>{@value #DEFAULT_PLACEHOLDER_PREFIX} denotes the default. {@value #DEFAULT_PLACEHOLDER_SUFFIX}
	 * ends a placeholder variable, respectively. Use {@link #setPlaceholderSuffix(String)}
	 * to change it.
	 */
	public void setPlaceholderPrefix(String placeholderPrefix) {
		this.placeholderPrefix = placeholderPrefix;
	}
	/**
	 * Return the suffix that specifies the end of a placeholder string.
	 * @see #setPlaceholderSuffix
	 */
	public String getPlaceholderSuffix() {
		return placeholderSuffix;
	}
	
	
	/**
	 * Set the suffix that specifies the end of a placeholder.
	 * <p>{@value #DEFAULT_PLACEHOLDER_PREFIX} denotes the default. {@value #DEFAULT_PLACEHOLDER_SUFFIX}
	 * ends a placeholder variable, respectively. Use {@link #setPlaceholderPrefix(String)}
	 * to change it.
	 */
	public void setPlaceholderSuffix(String placeholderSuffix) {
		this.placeholderSuffix = placeholderSuffix;
	}
	
	/**
	 * Return whether to search for a matching system environment variable
	 * in the absence of a corresponding system property.
	 * Only used when {@link #setSystemPropertiesMode(int) "systemPropertiesMode"}
	 * is set to {@link #SYSTEM_PROPERTIES_MODE_FALLBACK} or
	 * {@link #SYSTEM_PROPERTIES_MODE_OVERRIDE}.
	 * <p>Default is "false": Only system properties will be found.
	 * Set this to "true" to fall back to system environment variables
	 * in the presence of an unresolvable placeholder.
	 * @see #setSystemPropertiesMode(int)
	 */
	public boolean isSearchSystemEnvironment() {
		return searchSystemEnvironment;
	}
	
	/**
	 * Set whether to search for a matching system environment variable
	 * in the absence of a corresponding system property.
	 * Only used when {@link #setSystemPropertiesMode(int) "systemPropertiesMode"}
	 * is set to {@link #SYSTEM_PROPERTIES_MODE_FALLBACK} or
	 * {@link #SYSTEM_PROPERTIES_MODE_OVERRIDE}.
	 * <p>Default is "false": Only system properties will be found.
	 * Set this to "true" to fall back to system environment variables
	 * in the presence of an unresolvable placeholder.
	 * @see #setSystemPropertiesMode(int)
	 */
	public void setSearchSystemEnvironment(boolean searchSystemEnvironment) {
		this.searchSystemEnvironment = searchSystemEnvironment;
	}
	
	/**
	 * Return whether to ignore unresolvable placeholders.
	 * @see #setIgnoreUnresolvablePlaceholders
	 */
	public boolean isIgnoreUnresolvablePlaceholders() {
		return ignoreUnresolvablePlaceholders;
	}
	
	/**
	 * Set whether to ignore unresolvable placeholders.
	 * <p>Default is {@code false}: An exception will be thrown if a placeholder fails to resolve.
	 * Switch this flag to {@code true} in order to preserve the placeholder String as-is in such a case,
	 * leaving it up to other placeholder configurers to resolve it.
	 */
	public void setIgnoreUnresolvablePlaceholders(boolean ignoreUnresolvablePlaceholders) {
		this.ignoreUnresolvablePlaceholders = ignoreUnresolvablePlaceholders;
	}

	/**
	 * Nested placeholders are resolved inside-out; for example, with a=x and b.x=5, "${b.${a}}"
	 * first becomes key "b.x" and then "5".
	 */
	protected String doSubstitue(Properties properties, String string, Set<String> visitedPlaceholders) {
		int startIndex = string.indexOf(placeholderPrefix);
		if (startIndex == -1) {
			return string;
		}
		
		StringBuilder buf = new StringBuilder(string);
		while (startIndex != -1) {
			int endIndex = findPlaceholderEndIndex(buf, startIndex);
			if (endIndex != -1) {
				String placeholder = buf.substring(startIndex + placeholderPrefix.length(), endIndex);
				String originalPlaceholder = placeholder;
				// The set holds the placeholders currently being expanded on this path, so "${a}"
				// with a=${a} fails instead of recursing forever.
				if (!visitedPlaceholders.add(originalPlaceholder)) {
					throw new InvalidConfigurationException(
							"Circular reference found while resolving substitution variable ${"
									+ placeholder + "}");
				}
				// Recursive invocation, parsing placeholders contained in the placeholder key.
				placeholder = doSubstitue(properties, placeholder, visitedPlaceholders);

				// Now obtain the value for the fully resolved key...
				String propVal = resolvePlaceholder(placeholder, properties, systemPropertiesMode);
				if (propVal != null) {
					// Recursive invocation, parsing placeholders contained in the
					// previously resolved placeholder value.
					propVal = doSubstitue(properties, propVal, visitedPlaceholders);
					buf.replace(startIndex, endIndex + placeholderSuffix.length(), propVal);
					// Searching resumes after the inserted value, which has already been fully
					// expanded and must not be scanned again.
					startIndex = buf.indexOf(placeholderPrefix, startIndex + propVal.length());
				}
				else if (!ignoreUnresolvablePlaceholders) {
					throw new InvalidConfigurationException(
							"Cannot find value for substitution variable ${" + placeholder
									+ "} in any .properties file");
				}
				else {
					// Proceed with unprocessed value.
					startIndex = buf.indexOf(placeholderPrefix, endIndex + placeholderSuffix.length());
				}

				// The entry is removed after expansion, so the same placeholder may appear again
				// later in the string without being reported as circular.
				visitedPlaceholders.remove(originalPlaceholder);
			}
			else {
				// An unmatched prefix ends the scan and leaves the rest of the text as it is.
				startIndex = -1;
			}
		}
		if (LOG.debugEnabled()) {
			LOG.debug("Property substitution result: '" + buf.toString() + "'");
		}
		return buf.toString();
	}
	
	/**
	 * Resolve the given placeholder using the given properties, performing
	 * a system properties check according to the given mode.
	 * <p>The default implementation delegates to {@code resolvePlaceholder}
	 * (placeholder, props) before/after the system properties check.
	 * <p>Subclasses can override this for custom resolution strategies,
	 * including customized points for the system properties check.
	 * @param placeholder the placeholder to resolve
	 * @param props the merged properties of this configurer
	 * @param systemPropertiesMode the system properties mode,
	 * according to the constants in this class
	 * @return the resolved value, of null if none
	 * @see #setSystemPropertiesMode
	 * @see #SYSTEM_PROPERTIES_MODE_NEVER
	 * @see #SYSTEM_PROPERTIES_MODE_FALLBACK
	 * @see #SYSTEM_PROPERTIES_MODE_OVERRIDE
	 * @see #resolvePlaceholder(String, java.util.Properties)
	 * @see #resolveSystemProperty(String)
	 */
	protected String resolvePlaceholder(String placeholder, Properties props, int systemPropertiesMode) {

		String propVal = null;
		// Mode NEVER skips both system property lookups, so only the given properties are
		// consulted.
		if (systemPropertiesMode == SYSTEM_PROPERTIES_MODE_OVERRIDE) {
			propVal = resolveSystemProperty(placeholder);
		}
		if (propVal == null) {
			propVal = resolvePlaceholder(placeholder, props);
		}
		if (propVal == null && systemPropertiesMode == SYSTEM_PROPERTIES_MODE_FALLBACK) {
			propVal = resolveSystemProperty(placeholder);
		}
		return propVal;
	}
	/**
	 * Resolve the given key as JVM system property, and optionally also as
	 * system environment variable if no matching system property has been found.
	 * @param key the placeholder to resolve as system property key
	 * @return the system property value, or {@code null} if not found
	 * @see #setSearchSystemEnvironment
	 * @see java.lang.System#getProperty(String)
	 * @see java.lang.System#getenv(String)
	 */
	protected String resolveSystemProperty(String key) {
		try {
			// These keys always resolve to product locations, ahead of any system property or
			// environment variable with the same name.
			if ("RALDEMEX_HOME".equalsIgnoreCase(key) || "raldemex.home".equals(key)) return ProductLocationManager.getInstance().get(ProductLocationManager.ProductPath.HOME).getAbsolutePath();
			if ("RALDEMEX_WORK".equalsIgnoreCase(key) || "raldemex.work".equals(key)) return ProductLocationManager.getInstance().get(ProductLocationManager.ProductPath.WORK).getAbsolutePath();
			
			String value = System.getProperty(key);
			if (value == null && searchSystemEnvironment) {
				value = System.getenv(key);
			}
			return value;
		}
		catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Look up the given placeholder in the given properties.
	 * @param placeholder the placeholder to resolve
	 * @param props the properties to search, may be null
	 * @return the property value, or null if none
	 */
	protected String resolvePlaceholder(String placeholder, Properties props) {
		if (props == null)
		{
			return null;
		}
		
        return props.getProperty(placeholder);
	}
	
	/**
	 * Find the matching {@value #DEFAULT_PLACEHOLDER_SUFFIX} in the string
	 * respecting nested placeholders
	 * @param buf the string to be searched
	 * @param startIndex the index to start looking for the placeholder suffix
	 * @return the index of the first matching placeholder suffix, or -1 if one is not found 
	 */
	protected int findPlaceholderEndIndex(StringBuilder buf, int startIndex) {
		// The depth counter makes "${a${b}}" end at the outer suffix: the first "}" closes the
		// nested "${b", and the second one is returned.
		int index = startIndex + placeholderPrefix.length();
		int withinNestedPlaceholder = 0;
		while (index < buf.length()) {
			if (StringUtils.substringMatch(buf, index, placeholderSuffix)) {
				if (withinNestedPlaceholder > 0) {
					withinNestedPlaceholder--;
					index = index + placeholderSuffix.length();
				}
				else {
					return index;
				}
			}
			else if (StringUtils.substringMatch(buf, index, placeholderPrefix)) {
				withinNestedPlaceholder++;
				index = index + placeholderPrefix.length();
			}
			else {
				index++;
			}
		}
		return -1;
	}
}
