package com.raldemex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds named variables that can be used in text as <code>${NAME}</code>. A variable either 
 * has a fixed value or is resolved when asked for, by {@link #lookupVariable(String)}, which 
 * subclasses extend. An alias is another name for a variable.
 */
public class StringSubstitutionManager {

	/** Localised messages. */
	protected Resources resources = Resources.getCommonResources();

	/** Variable name to fixed value; null when the value is looked up. */
	private final Map<String, String> variables = new LinkedHashMap<String, String>();

	/** Alias name to the name of the variable it stands for. */
	private final Map<String, String> aliases = new LinkedHashMap<String, String>();

	public StringSubstitutionManager() {
	}

	/** Adds a variable whose value is looked up by {@link #lookupVariable(String)} when needed. */
	public synchronized void addVariable(String name) {
		// An existing entry is kept, so a fixed value set earlier is not cleared.
		if (!variables.containsKey(name)) variables.put(name, null);
	}

	/** Adds a variable with a fixed value, replacing any previous one of that name. */
	public synchronized void addVariable(String name, String value) {
		variables.put(name, value);
	}

	/** Adds another name for the variable target. */
	public synchronized void addAlias(String alias, String target) {
		aliases.put(alias, target);
	}

	/** The names of all variables and aliases, in the order they were added. */
	public synchronized Collection<String> getVariables() {
		Collection<String> result = new ArrayList<String>(variables.keySet());
		for (String alias: aliases.keySet()) {
			// An alias with the same name as a variable is listed only once, as the variable.
			if (!variables.containsKey(alias)) result.add(alias);
		}
		return result;
	}

	/**
	 * Get the value of a variable or alias.
	 * @return the value; may be null for a variable known to have no value
	 * @throws IllegalArgumentException if the variable is not known or cannot be resolved
	 */
	public String getVariableValue(String name) throws IllegalArgumentException {
		String target;
		synchronized (this) {
			// A variable name takes precedence over an alias of the same name, and the lock is not
			// held while the alias is followed.
			target = variables.containsKey(name) ? null : aliases.get(name);
		}
		// An alias that points to itself is looked up as a plain name rather than followed again.
		if (target != null && !target.equals(name)) return getVariableValue(target);
		return lookupVariable(name);
	}

	/**
	 * Resolves a variable; this implementation knows only the fixed values.
	 * @throws IllegalArgumentException if the variable is not known
	 */
	protected String lookupVariable(String name) throws IllegalArgumentException {
		synchronized (this) {
			String value = variables.get(name);
			// A variable added without a value is null here, so this class reports it as unknown
			// unless a subclass resolves it.
			if (value != null) return value;
		}
		throw new IllegalArgumentException("Unknown variable: " + name);
	}
}
