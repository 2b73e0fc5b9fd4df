package com.raldemex.util;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * Resolves a set of named paths (an enum implementing {@link PathInterface}). 
 * <p>
 * Each path may be set explicitly by the system property 
 * <code>getSystemPropertyPrefix()+NAME</code> or the environment variable 
 * <code>getEnvVarOverridePrefix()+NAME</code> (the system property wins); otherwise it is 
 * its default relative name under the path it is relative to. Subclasses supply values 
 * for the root paths in {@link #initializePaths()}.
 *
 * @param <P> the enum of paths
 */
public abstract class AbstractPathManager<P extends Enum<P> & PathInterface<P>> {

	/** True when running on Windows. */
	protected static final boolean OS_IS_WINDOWS = System.getProperty("os.name", "").toLowerCase().startsWith("windows");

	/** The name of the directory holding native libraries: "bin" on Windows, "lib" otherwise. */
	protected static final String OS_LIBRARY_DIR_NAME = OS_IS_WINDOWS ? "bin" : "lib";

	/**
	 * Static, so one switch covers every path manager; volatile, so a change made while logging is
	 * configured is seen by constructors on other threads.
	 */
	private static volatile boolean loggingEnabled = true;

	/** The paths that were set explicitly, by override or by {@link #initializePaths()}. */
	protected final Map<P, File> absolutePathMap;

	private final Class<P> pathClass;

	/**
	 * Reads the overrides of every path, then calls {@link #initializePaths()}.
	 */
	protected AbstractPathManager(Class<P> pathClass) {
		this.pathClass = pathClass;
		this.absolutePathMap = new EnumMap<P, File>(pathClass);
		// Runs before initializePaths, so every override is already in absolutePathMap when the
		// subclass fills in the rest.
		for (P p: pathClass.getEnumConstants()) {
			String value = System.getProperty(getSystemPropertyPrefix()+p.name());
			// An empty system property counts as unset, so the environment variable is then tried;
			// an empty variable also leaves the path unset.
			if (value == null || value.isEmpty()) {
				value = System.getenv(getEnvVarOverridePrefix()+p.name());
			}
			if (value != null && !value.isEmpty()) {
				if (loggingEnabled) {
					Logger.getLogger(AbstractPathManager.class).debug("Path "+p.name()+" is overridden to: "+value);
				}
				absolutePathMap.put(p, new File(value));
			}
		}
		// Called from this constructor, so it runs before the subclass's field initialisers and
		// constructor body; it and the two prefix getters must not depend on subclass fields.
		initializePaths();
	}

	/** The prefix of the system properties that override a path, e.g. "com.raldemex.". */
	protected abstract String getSystemPropertyPrefix();

	/** The prefix of the environment variables that override a path, e.g. "AP_". */
	protected abstract String getEnvVarOverridePrefix();

	/** Puts the values of paths that have no override, e.g. the root paths, in absolutePathMap. */
	protected abstract void initializePaths() throws IllegalArgumentException;

	/**
	 * Switches logging by the path managers on or off; it is off while logging itself is being 
	 * configured.
	 */
	protected static void setLoggingEnabled(boolean enabled) {
		loggingEnabled = enabled;
	}

	/**
	 * Get the location of a path: its explicit value, else its default relative name under 
	 * the location of the path it is relative to. A root path with no value gives null.
	 */
	public File get(P path) {
		File result = absolutePathMap.get(path);
		if (result != null) return result;
		// Recurses up the relative-to chain, which must end at a root; e.g. a path named "logs"
		// relative to a root set to /opt/app gives /opt/app/logs.
		P relativeTo = path.getDefaultRelativeTo();
		if (relativeTo == null) return null;
		File parent = get(relativeTo);
		if (parent == null) return null;
		String name = path.getDefaultRelativeName();
		if (name == null || name.isEmpty()) return parent;
		return new File(parent, name);
	}

	/**
	 * Get the absolute path of a path, or def if it has no location.
	 */
	public String getString(P path, String def) {
		File f = get(path);
		return f == null ? def : f.getAbsolutePath();
	}

	/**
	 * One <code>NAME=path</code> line per path.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (P p: pathClass.getEnumConstants()) {
			if (sb.length() > 0) sb.append(System.lineSeparator());
			// A path with no location prints as "NAME=".
			sb.append(p.name()).append('=').append(getString(p, ""));
		}
		return sb.toString();
	}
}
