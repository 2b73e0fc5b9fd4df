package com.galletro.el.util.xml;

import com.galletro.adapters.util.dom.XmlCacheUtils;
import com.galletro.caf.util.cache.AdaptersLRUCache;
import com.galletro.caf.util.cache.Cache;
import com.galletro.el.mapping.context.ThreadLocalContexts;
import com.galletro.el.util.MappingConstants;

import java.util.function.Function;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

import org.w3c.dom.Node;

public class ThreadLocalXmlCacheUtil {

	/**
	 * Attempts to fetch the node associated with the given string document from a cache
         * If addToCache is set this method will attempt to parse the string as XML and add it
         * to the cache
	 * 
	 * @param stringForm	String value of the document
         * @param addToCache    If enabled, if node cannot be found in the cache, this will try to 
         *                      parse stringForm as an XML document, and add it there
	 * @return W3C DOM node representation of the input document
	 */
	public static Node fetchNodeFromCacheForXmlString(String stringForm, boolean addToCache) {
		Cache<Object, Node> m_xmlCache;
		m_xmlCache = getCacheFromThreadLocalContext();
		// The cache is per thread, so parsed nodes are never shared across threads.
		return XmlCacheUtils.retrieveCachedNodeForXmlString(m_xmlCache, stringForm, addToCache);
	}

	private static Cache<Object, Node> getCacheFromThreadLocalContext() {
	        @SuppressWarnings("unchecked")
		Cache<Object, Node> m_XmlCache = (Cache<Object, Node>) ThreadLocalContexts
				.getThreadLocalContext(MappingConstants.XML_NODE_CACHE);
		if (m_XmlCache == null) {
			// the cache lives in a thread-local context, so it needs no synchronization
			AdaptersLRUCache<Object, Node> lru = new AdaptersLRUCache<Object, Node>(MappingConstants.XML_NODE_CACHE);
			// Safe to skip locking only because this instance is reachable from a single thread's
			// context.
			lru.setThreadSafe(false); 
			m_XmlCache = lru;
			ThreadLocalContexts.setThreadLocalContext(MappingConstants.XML_NODE_CACHE, m_XmlCache);
		}

		return m_XmlCache;
	}

        public static NodeInfo getOrCreateCachedSaxonNode(Object key, Function<Object,NodeInfo> parser) throws XPathException {
            @SuppressWarnings("unchecked")
            Cache <Object, NodeInfo> m_XmlCache = (Cache <Object, NodeInfo>)ThreadLocalContexts.getThreadLocalContext(MappingConstants.SAXON_NODE_CACHE);
            if(m_XmlCache==null) {
                AdaptersLRUCache<Object, NodeInfo> lru = new AdaptersLRUCache<>(MappingConstants.SAXON_NODE_CACHE);
                lru.setThreadSafe(false);
                m_XmlCache = lru;
                ThreadLocalContexts.setThreadLocalContext(MappingConstants.SAXON_NODE_CACHE, m_XmlCache);
            }

            // A cached null is indistinguishable from a miss, so a parser returning null is called
            // again on every lookup.
            NodeInfo result = m_XmlCache.getFromCache(key);

            if(result==null) {
                try {
                    result = parser.apply(key);
                } catch (RuntimeException e1) {
                    // unwrap an XPathException carried by the parser
                    if (e1.getCause() != null && XPathException.class.isAssignableFrom(e1.getCause().getClass()))  {
                        throw (XPathException)e1.getCause();
                    }
                    throw e1;
                }
                // Only successful parses are cached; an exception leaves the cache unchanged.
                m_XmlCache.addToCache(key, result);
            }

            return result;
        }
}
