package com.galletro.el.util.xml;

import com.raldemex.util.Logger;
import com.galletro.caf.util.cache.AdaptersLRUCache;
import com.galletro.el.util.MappingConstants;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;

import net.sf.saxon.Configuration;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.sxpath.XPathExpression;

/**
 * Repository for Saxon-related data and objects: compiled xpath/xslt expressions,
 * configuration setting used for them etc.
 * 
 *
 */
public class XFormCacheRepository {

	// key for compiled expressions keeping namespaces
	public static final String XPATH_CACHE = "XPATH_CACHE";
        // key for populated XSLT transformers
        public static final String XSLT_FILE_TRANSFORMER_CACHE = "XSLT_FILE_TRANSFORMER_CACHE";
        // key for populated XSLT transformers from the string
        public static final String XSLT_STRING_TRANSFORMER_CACHE = "XSLT_STRING_TRANSFORMER_CACHE";
        // key for populated, pre-compiled XSLT transformation tepmlates
        public static final String XSLT_FILE_TEMPLATE_CACHE = "XSLT_FILE_TEMPLATE_CACHE";

	// cache for XPath expressions writing mapped values to given namespaces
	public final AdaptersLRUCache<String, XPathExpression> namespaceExpressionsCache = new AdaptersLRUCache<String, XPathExpression>(
			XPATH_CACHE);

    // these are caches for compiled .xsl and their embedded transformers
	@SuppressWarnings("javadoc")
    public final AdaptersLRUCache<String, Transformer> xsltFileTransformerCache = new AdaptersLRUCache<String, Transformer>(
            XSLT_FILE_TRANSFORMER_CACHE);
    /**
     * Templates are thread-safe compiled forms, unlike Transformers, which hold per-run state.
     */
    public final AdaptersLRUCache<String, Templates> xsltFileTemplateCache = new AdaptersLRUCache<String, Templates>(
            XSLT_FILE_TEMPLATE_CACHE);

	/*
	 * configuration and template factory instances that we need to access the
	 * expressions, cannot be final due to volatile requirement, and lazy
	 * initalization, in practice, staying the same object
	 */
	private volatile Configuration xpath_configuration;
        private volatile TransformerFactory transformer_factory;

        
        /**
         * by default, assumes the cache will be used from multiple threads
         */
        public XFormCacheRepository() {
        	this(true);
        }

        /**
         * Create  cache
         * @param usedFromMultipleThreads true if the cache will be used from
         *                                multiple threads, false if used only
         *                                from one thread
         */
        public XFormCacheRepository(boolean usedFromMultipleThreads) {
        	// Pass false only when one thread owns the repository; the caches then skip locking.
        	namespaceExpressionsCache.setThreadSafe(usedFromMultipleThreads);
        	xsltFileTransformerCache.setThreadSafe(usedFromMultipleThreads);
        	xsltFileTemplateCache.setThreadSafe(usedFromMultipleThreads);
        }
        
        /**
         * Creates Saxon configuration instance
         * @return Saxon configuration instance
         */
        public static Configuration createConfiguration() {
        	
                Configuration c= new Configuration();

                Logger LOG = Logger.getLogger(MappingConstants.SAXON_LOG_NAME);
                SaxonErrorListener errorListener = new SaxonErrorListener(LOG);
                // Errors go through SaxonErrorListener to the shared Saxon logger instead of
                // standard error.
                c.setErrorListener(errorListener);
                // Received XML is parsed without fetching external entities or DTDs.
                c.getParseOptions().addParserFeature("http://xml.org/sax/features/external-general-entities", false);
                c.getParseOptions().addParserFeature("http://xml.org/sax/features/external-parameter-entities", false);
                c.getParseOptions().addParserFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

                return c;
        }

        public static TransformerFactory createTransformer(Configuration xslt_configuration) {
                TransformerFactoryImpl t = new TransformerFactoryImpl(xslt_configuration);
                // Turns off Saxon's version warning and keeps all whitespace text nodes from
                // source documents.
                t.setAttribute("http://saxon.sf.net/feature/version-warning", Boolean.FALSE);
                t.setAttribute("http://saxon.sf.net/feature/strip-whitespace", "none");
                return t;
        }

        public TransformerFactory getTransformerFactory() {
            // Reading the field once into a local avoids a second volatile read on the common
            // path.
            TransformerFactory transformer_factory = this.transformer_factory;
            if (transformer_factory == null) {
                synchronized (this) {
                    transformer_factory = this.transformer_factory;
                    if (transformer_factory == null) {
                        // The factory gets its own Configuration, separate from the XPath one, so
                        // the two never share settings.
                        this.transformer_factory = transformer_factory = createTransformer(createConfiguration());
                    }
                }
            }
            return transformer_factory;
        }

        public Configuration getXPathConfiguration() {
                Configuration xpath_configuration = this.xpath_configuration;
                if(xpath_configuration == null) {
                    synchronized(this) {
                        xpath_configuration = this.xpath_configuration;
                        if(xpath_configuration == null) {
                            this.xpath_configuration = xpath_configuration = createConfiguration();
                        }
                    }
                }
                return xpath_configuration;
        }
}
