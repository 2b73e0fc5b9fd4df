package com.raldemex.xml.jdom;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Helpers for reading XML into JDOM documents.
 * <p>
 * The DTDs of the product's documents are bundled on the class path; they are found by public
 * id, or by the file name at the end of the system id, and never fetched from the network.
 */
public class JDOMUtilities {

	/** Public ids of the bundled DTDs and their class path resources. */
	private static final Map<String, String> DTDS = new HashMap<String, String>();

	static {
		DTDS.put("-//Raldemex, Inc.//DTD Java Monitors 1.2//EN", "/com/raldemex/jmon/internal/xml/jmon-jar_1_2.dtd");
	}

	/** Resolves the bundled DTDs from the class path; anything else is left to the parser. */
	private static final EntityResolver LOCAL_DTD_RESOLVER = new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
			// The public id is tried first; the system id is used only when it gives no bundled
			// DTD.
			String resource = (publicId == null) ? null : DTDS.get(publicId);
			if (resource == null && systemId != null) {
				// A system id with no '/' gives -1 + 1 = 0, so the whole id is taken as the file
				// name.
				String file = systemId.substring(systemId.lastIndexOf('/') + 1);
				for (String r : DTDS.values()) {
					// Matches on the file name alone, whatever directory or host the system id
					// names.
					if (r.endsWith("/" + file)) {
						resource = r;
					}
				}
			}
			if (resource == null) {
				// Null leaves the entity to the parser's default resolution.
				return null;
			}
			URL url = JDOMUtilities.class.getResource(resource);
			if (url == null) {
				// A resource missing from the class path is treated like an unknown DTD.
				return null;
			}
			// The resource URL becomes the system id, so relative references inside the DTD
			// resolve next to the bundled file.
			InputSource source = new InputSource(url.toExternalForm());
			source.setPublicId(publicId);
			return source;
		}
	};

	/** Shared non-validating builder of synchronizedCreateDocumentFromXMLString. */
	private static final SAXBuilder SHARED_BUILDER = createBuilder(false);

	private JDOMUtilities() {
	}

	private static SAXBuilder createBuilder(boolean validate) {
		SAXBuilder builder = new SAXBuilder(validate);
		builder.setEntityResolver(LOCAL_DTD_RESOLVER);
		return builder;
	}

	/**
	 * Reads a document from a stream.
	 *
	 * @param in the XML
	 * @param validate true to validate the document against the DTD its DOCTYPE names
	 * @return the document
	 * @throws IOException if the stream cannot be read
	 * @throws JDOMException if the XML is not well formed or, when validating, does not match its DTD
	 */
	public static Document read(InputStream in, boolean validate) throws IOException, JDOMException {
		// A new builder for each call, so read needs no locking.
		return createBuilder(validate).build(in);
	}

	/**
	 * Parses a document from a string, without validation, through one shared builder.
	 *
	 * @param xml the XML text
	 * @return the document
	 * @throws IllegalArgumentException if the text is not well-formed XML
	 */
	public static synchronized Document synchronizedCreateDocumentFromXMLString(String xml) {
		// The class lock lets only one caller at a time use the single shared builder.
		try {
			return SHARED_BUILDER.build(new StringReader(xml));
		} catch (JDOMException e) {
			// Parse and read failures are wrapped unchecked, keeping the cause.
			throw new IllegalArgumentException("Invalid XML: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot read XML: " + e.getMessage(), e);
		}
	}
}
