/*
 * Compiles and caches XPath expressions and XSLT stylesheets, then evaluates XPath through Saxon
 * over String, byte array, stream or DOM input, and runs XSLT transforms. The constructor picks
 * one cache repository, and every cache, the Saxon configuration and the transformer factory are
 * taken from it. Each XPath entry point turns its input into a Saxon NodeInfo through
 * ThreadLocalXmlCacheUtil, looks up the compiled expression by its text and collects the result
 * into a SequenceExtent. XSLT has two paths: a cached, shared Transformer used under a lock on
 * itself, or cached Templates that yield a fresh Transformer per call with no lock.
 */
package com.galletro.el.util.xml;

import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.caf.util.cache.Cache;
import com.galletro.el.util.MappingConstants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.DOMNodeWrapper;
import net.sf.saxon.dom.DocumentWrapper;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathStaticContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public abstract class XMLUtils
{
	private static final Logger LOG = Logger.getLogger(XMLUtils.class);
	
	/**
	 * Namespace context used by every instance built without a namespace map.
	 */
	private static final NamespaceContextImpl shared_NamespaceContext = new NamespaceContextImpl();
	/**
	 * Each thread gets its own repository on first use, so namespace-less instances on one thread
	 * share caches without touching another thread's.
	 */
	private static final ThreadLocal<XFormCacheRepository> shared_repository =
			ThreadLocal.withInitial(() -> new XFormCacheRepository(false));
	
	private final NamespaceContextImpl m_namespaceContext;
	private final Cache<String, XPathExpression> m_namespaceExpressionsCache;
	private final Cache<String, Transformer> m_xsltFileTransformerCache;
	private final Cache<String, Templates> m_xsltFileTemplateCache;
	private final Configuration xpath_configuration;
	private final TransformerFactory transformer_factory;
	
	public XMLUtils(Map<String, String> nameSpaces, XFormCacheRepository cacheRepository) {
		m_namespaceContext = nameSpaces != null ? new NamespaceContextImpl(nameSpaces) : shared_NamespaceContext;

		// Without namespaces share a thread local repository; otherwise use the given one or a new one
		XFormCacheRepository repo = cacheRepository;
		// A null namespace map always selects the thread-local repository, even when a repository
		// was passed in; a map with a null repository gets a private new one; otherwise the given
		// repository is used.
		if(nameSpaces == null) {
			repo = shared_repository.get(); // Re-use via thread local
		} else if(cacheRepository == null) {
			repo = new XFormCacheRepository(); // New repository, not shared
		}

		// Only references are taken here, so instances built from the same repository share these
		// caches.
		m_namespaceExpressionsCache = repo.namespaceExpressionsCache;
		m_xsltFileTransformerCache  = repo.xsltFileTransformerCache;
		m_xsltFileTemplateCache     = repo.xsltFileTemplateCache;
		xpath_configuration         = repo.getXPathConfiguration();
		transformer_factory         = repo.getTransformerFactory();
	}
		
	/**
	 * Parses the SAX input into a Saxon tree under the shared configuration; the null return is
	 * reached only if propagateException returns normally.
	 */
	private NodeInfo buildNodeInfo(InputSource source) {
		SAXSource ss = new SAXSource(source);
		try {
			return xpath_configuration.buildDocument(ss);
		} catch (XPathException e) {
			ExceptionUtil.propagateException(e);
			return null;
		}
	}

	/**
	 * Evaluates the expression on a Saxon node built from the value, reusing the node
	 * cached by ThreadLocalXmlCacheUtil when one is available.
	 */
	public SequenceExtent<?> computeXPath(String value, String xpathExpression) throws TransformerException {
		// The string is the cache key; the builder ignores its argument and parses the captured
		// value only when the cache needs a node.
		NodeInfo node = ThreadLocalXmlCacheUtil.getOrCreateCachedSaxonNode(value, s -> buildNodeInfo(new InputSource(new StringReader(value))));
		return computeXPath(node, xpathExpression);
	}
	
	public SequenceExtent<?> computeXPath(byte[] value, String xpathExpression) throws TransformerException {
		NodeInfo node = ThreadLocalXmlCacheUtil.getOrCreateCachedSaxonNode(value, s -> buildNodeInfo(new InputSource(new ByteArrayInputStream(value))));
		return computeXPath(node, xpathExpression);
	}
	
	public SequenceExtent<?> computeXPath(InputStream value, String xpathExpression) throws TransformerException {
		NodeInfo node = ThreadLocalXmlCacheUtil.getOrCreateCachedSaxonNode(value, s -> buildNodeInfo(new InputSource(value)));
		return computeXPath(node, xpathExpression);
	}
	
	public SequenceExtent<?> computeXPath(Node value, String xpathExpression) throws TransformerException {
		NodeInfo node = ThreadLocalXmlCacheUtil.getOrCreateCachedSaxonNode(value, s -> processNodeForXpath(value));
		return computeXPath(node, xpathExpression);
	}
	
	/**
	 * Gets the compiled expression, evaluates it with nodeInfo as the context item and drains the
	 * iterator into a SequenceExtent, so callers get a materialized sequence with a length and
	 * indexed access.
	 */
	private SequenceExtent<?> computeXPath(NodeInfo nodeInfo, String xpathExpression) throws TransformerException {
														
		XPathExpression expr = retrieveExpression(xpathExpression);
		// The cast is needed because iterate is not typed to Item<?> elements.
		@SuppressWarnings("unchecked")
		SequenceIterator<Item<?>> iter = (SequenceIterator<Item<?>>) expr.iterate(expr.createDynamicContext(nodeInfo));
		return new SequenceExtent<>(iter);
	}

	public Result computeXSLTfromURI(String subject, String uri, Result result) throws TransformerException
	{							
		Transformer transformer = retrieveTransformerFromFile(uri);
		// A DOM node already cached for this exact string is reused to avoid parsing it again.
		Node nodeToUse = ThreadLocalXmlCacheUtil.fetchNodeFromCacheForXmlString(subject, true);
		Source sourceToUse = null;
		
		//no node available in cache; we'll have to create one for the string
		if(nodeToUse == null)
		{
			// Nothing cached, so the stylesheet parses the string itself.
			sourceToUse = new StreamSource(new StringReader(subject));
		}
		else 
		{
			// Normalizes the cached node so an element that is not the document's top element is
			// handed over as the root of a document of its own.
			nodeToUse = processNodeForXslt(nodeToUse);
			sourceToUse = new DOMSource ( nodeToUse );
		}
		
		//transform and return the generated Result object
		synchronized (transformer)
		{
			// The Transformer comes from a cache keyed by uri and can be shared by several
			// callers, so the lock keeps transforms on one instance from running at once.
			transformer.transform(sourceToUse, result);
		}
		
		// The same Result object passed in, now filled by the transform.
		return result;
	}
	
	public Result computeXSLTfromURI(Node content, String uri, Result result) throws TransformerException
	{				
		Transformer transformer = retrieveTransformerFromFile(uri);
		DOMSource source = new DOMSource(content); 
		synchronized(transformer)
		{
			transformer.transform(source, result);
		}						
		return result;
	}
	
	public Result computeXSLTfromURI(Source subject, String uri, Result result) throws TransformerException
	{					
		Transformer transformer = retrieveTransformerFromFile(uri);
		synchronized(transformer)
		{
			transformer.transform(subject, result);
		}		
		return result;
	}
	
	/**
	 * Does basically the same thing as computeXSLTfromURI, but uses templates for better multi-threaded performance.
	 * @param subject
	 * @param uri
	 * @param result
	 * @return the result passed in
	 * @throws TransformerException
	 */
	protected Result computeMultiThreadedOptimizedXSLTfromURI(String subject, String uri, Result result) throws TransformerException {
		// A fresh Transformer per call, so the transform at the end needs no lock.
		Transformer transformer = retrieveTemplateBasedTransformerFromFile(uri);
		Node nodeToUse = ThreadLocalXmlCacheUtil.fetchNodeFromCacheForXmlString(subject, true);
		Source sourceToUse = null;
		
		//no node available in cache; we'll have to create one for the string
		if(nodeToUse == null)
		{
			sourceToUse = new StreamSource(new StringReader(subject));	
		}
		else 
		{
			nodeToUse = processNodeForXslt(nodeToUse);
			sourceToUse = new DOMSource ( nodeToUse );
		}
		
		transformer.transform(sourceToUse, result);

		return result;
	}
	
	protected Result computeMultiThreadedOptimizedXSLTfromURI(Node content, String uri, Result result) throws TransformerException {
		Transformer transformer = retrieveTemplateBasedTransformerFromFile(uri);
		DOMSource source = new DOMSource(content); 
		transformer.transform(source, result);						

		return result;
	}
	
	protected Result computeMultiThreadedOptimizedXSLTfromURI(Source subject, String uri, Result result) throws TransformerException {
		Transformer transformer = retrieveTemplateBasedTransformerFromFile(uri);
		transformer.transform(subject, result);		

		return result;
	}
	
	/**
	 * Each item is cast to DOMNodeWrapper, so every item must wrap a DOM node, as when the
	 * sequence came from a DOM input; any other item raises ClassCastException. Returns a List of
	 * Node typed as Object.
	 */
	public static Object convertToDOMNodeList(SequenceExtent<?> xpathValue)
			throws TransformerException {
		List<Node> list = new ArrayList<Node>();
		xpathValue.asIterable().forEach(item -> list.add(
				((DOMNodeWrapper)item).getUnderlyingNode()));
		return list;
	}
	
	/**
	 * Cache key is the expression text alone; on a miss the expression is compiled with this
	 * instance's namespace context and stored.
	 */
	public XPathExpression retrieveExpression(String xpathExpression) throws TransformerException {
		XPathExpression expr = m_namespaceExpressionsCache.getFromCache(xpathExpression);
		if(expr == null)
		{
			expr = compileExpressionFromString(xpathExpression);
			m_namespaceExpressionsCache.addToCache(xpathExpression, expr);
		}

		return expr;
	}
	
	/**
	 * Stylesheet is compiled once per uri into Templates; each call then creates a new Transformer
	 * from them.
	 */
	public Transformer retrieveTemplateBasedTransformerFromFile(String uri) throws TransformerException
	{
		Templates template = m_xsltFileTemplateCache.getFromCache(uri);
		Transformer transformer = null;
		
		if(template == null)
		{
			StreamSource xsltSS = new StreamSource(uri);
			template = transformer_factory.newTemplates(xsltSS);
			m_xsltFileTemplateCache.addToCache(uri, template);
		}
		
		//a new Transformer per call, so no synchronization is needed around its use.
		transformer = template.newTransformer();		
		
		//for this to work we assume the incoming xslt produces a text document.
		Properties properties = new Properties();
		// Drops the XML declaration, so string output starts directly with the transformed
		// content.
		properties.put(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperties(properties);
		
		return transformer;
	}
	
	public Transformer retrieveTransformerFromFile(String uri) throws TransformerException
	{
		Transformer transformer = null;
		transformer = m_xsltFileTransformerCache.getFromCache(uri);
		
		if(transformer == null)
		{
			transformer = compileTransformerFromFile(uri);
			m_xsltFileTransformerCache.addToCache(uri, transformer);
		}		
		return transformer;
	}
	
	/**
	 * StreamSource(uri) treats the uri as the system id from which the stylesheet is read.
	 */
	private Transformer compileTransformerFromFile(String uri) throws TransformerException
	{
		StreamSource xsltSS = new StreamSource(uri);					
		Transformer transformer = transformer_factory.newTransformer(xsltSS);
		
		//for this to work we assume the incoming xslt produces a text document.
		Properties properties = new Properties();
		properties.put(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperties(properties);
		
		return transformer;
	}	
	
	/**
	 * A new evaluator per compile, bound to the shared configuration; prefixes in the expression
	 * resolve against m_namespaceContext.
	 */
	private XPathExpression compileExpressionFromString(String xpathExpression) throws XPathException
	{			
		XPathEvaluator xpe = new XPathEvaluator(xpath_configuration);
		XPathStaticContext staticContext = xpe.getStaticContext();
		staticContext.setNamespaceResolver (m_namespaceContext);
		XPathExpression expr = xpe.createExpression(xpathExpression);								

		return expr;
	}
	
	private NodeInfo processNodeForXpath(Node node)
	{
		// Wrapping uses the owner document; a Document node passed in directly is its own document.
		Document doc = node instanceof Document ? (Document) node : node.getOwnerDocument();
		// Wraps the owner document with an empty base URI; wrap(node) returns the NodeInfo for the
		// node itself, so XPath is evaluated relative to that node, not the document root.
		DocumentWrapper docWrapper = new DocumentWrapper(doc, "", xpath_configuration);			
		NodeInfo nodeInfo = docWrapper.wrap(node);				
		return nodeInfo;
	}

	/**
	 * Elements directly under their document are replaced by the document; deeper elements are
	 * deep-copied into a new empty document as its root; if no builder can be created the owner
	 * document is used instead. Non-element nodes pass through unchanged.
	 */
	private Node processNodeForXslt(Node value)
	{
		if(value instanceof Element)
		{
			if(value.getOwnerDocument().equals(value.getParentNode()))
				value = value.getOwnerDocument();
			else
			{
				// Copy the element into a document of its own so it becomes the root
				Document d = null;
				try
				{
					d = getEmptyDocument();					
					Node n = null;
					// Locks the source element during the deep copy so other code that locks the
					// same node cannot change it mid-import.
					synchronized(value)
					{
						n = d.importNode(value,true);
					}
					d.appendChild(n);
					value = d;
				}
				catch (ParserConfigurationException e)
				{
					LOG.debug(MessageFormatter.formatMessage(null,"EXP_XFORMUTIL_0020",null,MappingConstants.MAP_MESSAGES),e);
					value = value.getOwnerDocument();
				}
			}
		}
		return value;
	}

	/**
	 * Creates a new factory and builder on each call and returns a document with no children.
	 */
	public static Document getEmptyDocument() throws ParserConfigurationException
	{
		Document doc = null;
		
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();			
		doc = builder.newDocument();
		
		return doc;
	}
}
