package com.galletro.el.mapping.template;

/**
 * A template engine behind one interface.
 */
public interface TemplateEngineWrapper {

	/**
	 * Pairs with stop.
	 */
	void init();

	/**
	 * Registers a template under a name.
	 *
	 * @return the template object
	 */
	Object addTemplate(String name, Object template);

	/**
	 * Pairs with init.
	 */
	void stop();

	/**
	 * Merges the named template.
	 *
	 * @return the merged text
	 */
	Object parseTemplate(String name, TemplateCallbackHandler eventHandler);

	/**
	 * Merges a template object returned by {@link #addTemplate(String, Object)}.
	 *
	 * @return the merged text
	 */
	Object mergeTemplate(Object template, TemplateCallbackHandler eventHandler);
}
