package com.raldemex.adapters.el.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The extension providers of the mapping layer (a Spring bean; AdaptersMessageMapper picks it
 * up by type).
 */
public class ELMappingExtensionProviderList {

	/** Adds resolvers and functions to the mapping layer. */
	public interface ELMappingExtensionProvider {
		void registerExtensions(ExpressionContextMappingExtentionManager manager) throws Exception;
	}

	/**
	 * Starts empty, so registerExtensions does nothing until providers are set.
	 */
	private List<ELMappingExtensionProvider> providers = new ArrayList<ELMappingExtensionProvider>();

	public void setProviders(List<ELMappingExtensionProvider> providers) {
		this.providers = providers;
	}

	public List<ELMappingExtensionProvider> getProviders() {
		return providers;
	}

	/**
	 * Lets every provider register its extensions.
	 */
	public void registerExtensions(ExpressionContextMappingExtentionManager manager) throws Exception {
		// Providers run in list order. The first one to throw stops the rest, and whatever earlier
		// providers registered stays registered.
		for (ELMappingExtensionProvider provider : providers) {
			provider.registerExtensions(manager);
		}
	}
}
