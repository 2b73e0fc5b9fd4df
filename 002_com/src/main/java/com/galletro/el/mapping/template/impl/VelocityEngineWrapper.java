/*
 * Compiles string templates through Velocity's process-wide singleton and renders them, routing
 * each reference insertion through a caller-supplied callback. A static block configures that
 * singleton once, from a classpath properties file, when the class is loaded. addTemplate compiles
 * a string into a Template that mergeTemplate can later render. parseTemplate instead renders a
 * template looked up by name through Velocity's configured loaders. Both render methods produce
 * output only for a VelocityReferenceInsertionCallbackHandler and return "" for any other handler.
 */
package com.galletro.el.mapping.template.impl;

import com.raldemex.util.Logger;
import com.galletro.el.mapping.template.TemplateCallbackHandler;
import com.galletro.el.mapping.template.TemplateEngineWrapper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.apache.velocity.context.Context;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;
import org.apache.velocity.runtime.resource.util.StringResourceRepository;

/**
 * 
 * Velocity template engine implementation for template transformation
 * 
 */
public class VelocityEngineWrapper implements TemplateEngineWrapper {

	private static Logger logger = Logger.getLogger(VelocityEngineWrapper.class);

	/**
	 * Lock for nameId, so concurrent addTemplate calls never share a repository name.
	 */
	private static Object syncObj = new Object();

	/**
	 * Counter whose decimal form names each added template, for example "0", then "1".
	 */
	private static long nameId = 0;

        private static final String VELOCITY_PROPERTIES = "/com/raldemex/el/mapping/template/impl/velocity.properties";

	/*
	 * Initilizes velocity engine
	 */

	static {
	    Properties props = new Properties();
	    try {
	        props.load(VelocityEngineWrapper.class.getResourceAsStream(VELOCITY_PROPERTIES));	// Load the properties.
	        // Reached only if the properties loaded without an IOException; otherwise the
	        // singleton is not initialized here.
	        Velocity.init(props);
	    }
	    catch ( IOException e ) {
	        //This is alright, Velocity will init with the default properties
	        if (logger.debugEnabled()) {
	            logger.debug("Failed to load " + VELOCITY_PROPERTIES + " file.", e);
	        }
	    }

	}

	@Override
	public void init() {

	}

	@Override
	public Object addTemplate(String name, Object template) {

		if (template instanceof String) {
			String myTemplate = (String) template;

			StringResourceRepository repo = StringResourceLoader.getRepository();
			Object templateObj = null;
			String uniqName = null;

			// Read and increment happen under one lock; with nameId at 5 the caller gets "5" and
			// the next caller gets "6".
			synchronized (syncObj) {
				uniqName = Long.toString(nameId);
				nameId++;
			}

			repo.putStringResource(uniqName, myTemplate);
			templateObj = Velocity.getTemplate(uniqName);

			// The entry is removed once getTemplate has returned, so the repository does not keep
			// every template string ever added.
			repo.removeStringResource(uniqName);

			return templateObj;
		}

		// Non-String input is not compiled and yields null.
		return null;
	}

	@Override
	public void stop() {

	}

	@Override
	public Object parseTemplate(String name, final TemplateCallbackHandler eventHandler) {
		String emptyString = "";

		if (eventHandler instanceof VelocityReferenceInsertionCallbackHandler) {

			VelocityContext velContext = new VelocityContext();
			EventCartridge ec = new EventCartridge();

			// The handler's return value is written in place of each reference, so the callback
			// controls the rendered text.
			ec.addEventHandler(new ReferenceInsertionEventHandler() {
				@Override
				public Object referenceInsert(Context context, String ref, Object value) {
					return ((VelocityReferenceInsertionCallbackHandler) eventHandler).referenceInsert(ref, value);
				}
			});

			// The cartridge must be attached before merging, or the handler would not see any
			// insertions.
			ec.attachToContext(velContext);
			StringWriter w = new StringWriter();

                        Velocity.mergeTemplate(name, "UTF-8", velContext, w);

			String sourceValue = w.toString();
			return sourceValue;
		}

		return emptyString;
	}

	@Override
	public Object mergeTemplate(Object template, final TemplateCallbackHandler eventHandler) {
		String emptyString = "";

		if (eventHandler instanceof VelocityReferenceInsertionCallbackHandler) {

			VelocityContext velContext = new VelocityContext();
			EventCartridge ec = new EventCartridge();

			ec.addEventHandler(new ReferenceInsertionEventHandler() {
				@Override
				public Object referenceInsert(Context context, String ref, Object value) {
					return ((VelocityReferenceInsertionCallbackHandler) eventHandler).referenceInsert(ref, value);
				}
			});

			ec.attachToContext(velContext);
			StringWriter w = new StringWriter();
			// Anything other than a Template leaves the writer empty, so the result is "".
			if (template instanceof Template) {

				Template templateObj = (Template) template;
				templateObj.merge(velContext, w);
			}

			String sourceValue = w.toString();
			return sourceValue;
		}

		return emptyString;
	}
}
