package com.galletro.el.util.xml;

import java.io.Writer;
import java.util.Properties;

import javax.xml.transform.OutputKeys;

import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.type.Type;

public class SaxonSerializationUtils {

	// NAMESPACE MODES
	public static final int ALL_NAMESPACES = 1;
	public static final int LOCAL_NAMESPACES = 2;
	public static final int USED_NAMESPACES = 3;

        /**
	 * Copy mapped node, which can be of any type (Element, Attribute, Comment,
	 * Text. etc.) into the target of a mapping expression
	 * 
	 * @param substitutions
	 *            - the source node to copy
	 * @param writer
	 *            - the XPathWriter representing the target of the mapping Expr.
	 * @param namespaceMode
	 *            ALL_NAMESPACES = write all namespaces LOCAL_NAMESPACES = write
	 *            namespaces defined on the element USED_NAMESPACES = write only
	 *            the used namespaces
	 * @return true if the original node was an XML snippet
	 */
	static public boolean serializeNodeToWriter(NodeInfo substitutions, Writer writer, int namespaceMode) {
		return serializeNodeToWriter(substitutions, writer, namespaceMode, true);

	}

	/**
	 * Copy mapped node, which can be of any type (Element, Attribute, Comment,
	 * Text. etc.) into the target of a mapping expression
	 * 
	 * @param substitutions
	 *            the source node to copy
	 * @param writer
	 *            the XPathWriter representing the target of the mapping Expr
	 * @param namespaceMode
	 *            ALL_NAMESPACES = write all
	 * @param omitXmlDeclaration
	 *            if true then do not add the XML declaration to the output
	 * 
	 * @return true if the original node was an XML snippet
	 */
	static public boolean serializeNodeToWriter(NodeInfo substitutions, Writer writer, int namespaceMode,
			boolean omitXmlDeclaration) {
		// Stays false for non-XML kinds and for kinds not listed, which fall through to full
		// serialization anyway.
		boolean isXML = false;

		try {

			int type = substitutions.getNodeKind();
			switch (type) {

			case Type.ELEMENT:
			case Type.DOCUMENT:
				isXML = true;
				break;
			case Type.ATTRIBUTE:
			case Type.TEXT:
			case Type.WHITESPACE_TEXT:
			case Type.PROCESSING_INSTRUCTION:
			case Type.COMMENT:
				// Leaf-like nodes are written as plain string values with no markup or escaping
				// added.
				String result = substitutions.getStringValue();
				writer.write(result);
				return isXML;

			default:
				break;
			}

			// A Controller is created only to supply a pipeline configuration for the emitter.
			Controller controller = new Controller(substitutions.getConfiguration());

			PipelineConfiguration pc = controller.makePipelineConfiguration();

			Properties outputProperties = new Properties();

			outputProperties.setProperty(OutputKeys.OMIT_XML_DECLARATION, Boolean.toString(omitXmlDeclaration));

			XMLEmitter xmlEmitter = new XMLEmitter();

			xmlEmitter.setPipelineConfiguration(pc);
			xmlEmitter.setWriter(writer);
			xmlEmitter.setOutputProperties(outputProperties);

			// The reducer sits between the copy and the emitter so namespace declarations can be
			// reduced before output; the namespaceMode argument is not consulted.
			AdaptersMappingNamespaceReducer proxy = new AdaptersMappingNamespaceReducer(xmlEmitter);
			proxy.setPipelineConfiguration(pc);
			// copy all namespaces
			substitutions.copy(proxy, CopyOptions.ALL_NAMESPACES, substitutions);
		} catch (Exception e) {
			// serialization failures are passed on to the caller
			throw new RuntimeException(e);
		}
		return isXML;
	}

}
