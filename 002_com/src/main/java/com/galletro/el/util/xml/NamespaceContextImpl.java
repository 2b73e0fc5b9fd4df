package com.galletro.el.util.xml;

import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.util.MappingConstants;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

import net.sf.saxon.om.NamespaceResolver;

/**
 * Serves both the JAXP NamespaceContext and Saxon NamespaceResolver interfaces from one
 * prefix-to-URI table.
 */
public class NamespaceContextImpl implements NamespaceContext, NamespaceResolver {

	/**
	 * Hashtable rejects null keys and values, and declareNamespace enforces the same rule up front
	 * with a formatted message.
	 */
	private Hashtable<String, String> namespacesByPrefix_ = new Hashtable<String, String>();

        public NamespaceContextImpl() {
                defaultNamespaces();
        }

        public NamespaceContextImpl(Map<String, String> nameSpaces) {
                // Defaults are declared first so entries in the supplied map with the same prefix
                // override them.
                this();
                Iterator<Map.Entry<String, String>> it = nameSpaces.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    declareNamespace (entry.getKey(), entry.getValue());
                }

        }

        /**
         * Declare default namespace definitions based on pre-defined prefixes in the XPath specification
         */
        private void defaultNamespaces() {
                declareNamespace("xml", "http://www.w3.org/XML/1998/namespace");
                declareNamespace("xsl", "http://www.w3.org/1999/XSL/Transform");
                declareNamespace("saxon", "http://saxon.sf.net/");
                declareNamespace("xs", "http://www.w3.org/2001/XMLSchema");
                // Maps the empty prefix to the empty URI, meaning no default namespace unless the
                // caller's map replaces it.
                declareNamespace("", "");
        }

        /**
         * Declare one namespace definition
         * @param prefix namespace abbreviation
         * @param uri namespace uri
         * @throws IllegalArgumentException
         */
        private void declareNamespace(String prefix, String uri) throws IllegalArgumentException {

                if (prefix == null || uri == null) {
                        throw new IllegalArgumentException(MessageFormatter.formatMessage(null, "EXP_NS_0002", null, MappingConstants.MAP_MESSAGES));
                }
                namespacesByPrefix_.put(prefix, uri);
        }
	/**
	 * @param prefix  - the prefix of the corresponding namespace
	 * @return the namespace URI
	 */
	@Override
	public String getNamespaceURI(String prefix) {	
		// A null prefix throws NullPointerException from Hashtable; an unknown prefix returns
		// null.
		String returnValue = namespacesByPrefix_.get(prefix);
		return returnValue;
	}

        /**
         * @param uri - the URI of the prefix requested
         * @return the prefix as defined in the uri
         */
	@Override
	public String getPrefix(String uri) {
		if (uri != null) {
			// Hashtable key order is unspecified, so when several prefixes share a URI any one of
			// them may be returned.
			Enumeration<String> prefixes = namespacesByPrefix_ .keys();
			while (prefixes.hasMoreElements()) {
				String prefix = prefixes.nextElement();
                                String uriForPrefix = namespacesByPrefix_.get(prefix);
                                if (uriForPrefix.equals(uri)) {
                                        return prefix;
                                }
			}
		}
		return null;
	}

         /**
         * @param uri - the URI of the prefix requested
         * @return an iterator over all required prefixes defined in the uri
         */
	@Override
        public Iterator<String> getPrefixes(String uri) {

                ArrayList <String> prefixList = new ArrayList<String> ();

		if (uri != null) {
			Enumeration<String> prefixes = namespacesByPrefix_.keys();
			while (prefixes.hasMoreElements()) {
				String prefix = prefixes.nextElement();
				String uriForPrefix = namespacesByPrefix_.get(prefix);
				if (uriForPrefix.equals(uri)) {
					prefixList.add(prefix);
				}
			}
		}
                return prefixList.iterator();
	}


        /**
         * Returns a snapshot list, so later declarations do not affect an iterator already handed
         * out.
         */
        public Iterator <String> iteratePrefixes() {
            ArrayList <String> prefixList = new ArrayList<String> ();
			Enumeration<String> prefixes = namespacesByPrefix_.keys();
			while (prefixes.hasMoreElements()) {
				String prefix = prefixes.nextElement();
				prefixList.add( prefix);
			}

                return prefixList.iterator();
	}

        /**
         * @param prefix the prefix of the corresponding namespace
         * @return the namespace URI
         */
        public String getURIForPrefix(String prefix, boolean useDefault) {
            // With useDefault false the empty prefix means no namespace, giving "" even if a
            // default URI was declared. A null prefix throws here.
            if (prefix.length() == 0 && !useDefault) {
                    return "";
            }
            return namespacesByPrefix_.get(prefix);
        }

    }
