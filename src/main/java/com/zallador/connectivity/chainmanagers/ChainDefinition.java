package com.zallador.connectivity.chainmanagers;

import java.util.List;
import java.util.Map;

/**
 * The definition of a chain: its id and its plug-ins, host end first.
 */
public class ChainDefinition {

	/**
	 * One plug-in of a chain definition and its configuration.
	 */
	public static class PluginConfiguration {
		private final String pluginName;
		/**
		 * Stored as given, not copied. Changes to the caller's map show in this definition.
		 */
		private final Map<String, Object> configuration;

		public PluginConfiguration(String pluginName, Map<String, Object> configuration) {
			this.pluginName = pluginName;
			this.configuration = configuration;
		}

		/**
		 * @return the plug-in's name as the connectivityPlugins section declares it.
		 */
		public String getPluginName() {
			return pluginName;
		}

		/**
		 * @return the plug-in's configuration in this chain.
		 */
		public Map<String, Object> getConfiguration() {
			return configuration;
		}

		@Override
		public String toString() {
			// Example: plug-in "p" with a standard map {a=1} prints "p{a=1}".
			return pluginName + configuration;
		}
	}

	private final String id;
	private final List<PluginConfiguration> plugins;

	public ChainDefinition(String id, List<PluginConfiguration> plugins) {
		this.id = id;
		// Kept as given. The list's order is the chain's order, host end first.
		this.plugins = plugins;
	}

	/**
	 * @return the id of this definition.
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the plug-ins of the chain, host end first.
	 */
	public List<PluginConfiguration> getPlugins() {
		return plugins;
	}

	@Override
	public String toString() {
		return "ChainDefinition<" + id + ": " + plugins + ">";
	}
}
