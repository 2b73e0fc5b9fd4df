package com.galletro.el.util.xml;

import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.util.MappingConstants;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceExtent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Salient thread-safety properties of the XFormUtil: 
 * 
 * There are no mutable members, and the class will never 
 * modify the properties of the constructor parameters.
 * The provided repository is assumed to be multithread-safe.
 * The constructor parameters nameSpaceMap and cacheRepository will end up
 * readable by any thread which reads from this object.
 */
public class XFormUtil extends XMLUtils
{	
	private static final Logger LOG = Logger.getLogger(XFormUtil.class);
		
	/**
	* Initialize the namespace context and caches. 
	* 
	* @param nameSpaceMap
	* @param cacheRepository
	*/
	public XFormUtil(Map<String, String> nameSpaceMap, XFormCacheRepository cacheRepository)
	{
		super(nameSpaceMap, cacheRepository);
	}
	
	
	/**
	 * Evaluates an XPath expression against XML content held in a String.
	 * @param value - XML content
	 * @param xpathExpression - input for XPath expression
	 * @return SequenceExtent - XpathValue
	 * @throws MappingActionExecutionException
	 */
	public SequenceExtent<?> performXPath(String value, String xpathExpression) throws MappingActionExecutionException
	{
		// Holds the failure of the first attempt on the trimmed text; the retry's errors are only
		// reported when this is set, so a failure of the unescaped retry alone is swallowed and
		// the method returns null or the empty first result.
		XPathException escapeException = null;
		SequenceExtent<?> xpathValue = null;
		
		try
		{
			// A null value throws NullPointerException here, before either attempt.
			String trimmedValue = value.trim();
			try
			{
				//	trying to compute as it is	
				xpathValue = computeXPath(trimmedValue, xpathExpression);
			}
			catch(XPathException xpe)
			{
				//indicates that this may have escaped xml text in content region that needs unescaping
				escapeException = xpe;
			}			
			
			// Both a parse failure and an empty result trigger the retry, so an expression that
			// legitimately selects nothing costs a second parse of the unescaped content.
			if(xpathValue == null || xpathValue.getLength() == 0)
			{
				//	trying to compute by unescaping the content of XML
				String noEscapeValue = XmlEscapeUtils.unescapeElementContent(trimmedValue);
				// Whatever this returns replaces the first result, even when it is also empty.
				xpathValue = computeXPath(noEscapeValue, xpathExpression);
			}
		}		
		catch (TransformerException tce)		
		{	
			//	Throw a new Exception ONLY if the first attempt failed as well
			if(escapeException != null)
			{
				//	Keep the original failure as the cause and flatten the message of the retry,
				//	since it may contain the entire input XML
				throw new MappingActionExecutionException (
						MessageFormatter.formatMessage(null,"MAP0512_detailed",
								new String [] {
									xpathExpression,
									 //may contain the entire input XML
									tce.getLocalizedMessage().replace("\r","").replace(":\n    ",": ").replace("\n","")
								},MappingConstants.MAP_MESSAGES), escapeException);
			}
		}
		catch(XmlUtilException e)
		{				
			// Same rule as for TransformerException: an unescaping failure is only raised when the
			// plain attempt had already failed.
			if(escapeException != null)
			{
				throw new MappingActionExecutionException (
						MessageFormatter.formatMessage(null,"EXP_XFORMUTIL_0002",
								new String [] {xpathExpression},MappingConstants.MAP_MESSAGES), escapeException);
			}
		}

		// Null when the first attempt threw and the retry failed without the first error being
		// recorded, or when both attempts were skipped; callers must accept null as well as an
		// empty sequence.
		return xpathValue;		
	}
	
	/**
	 * XPath can be any XML content that needs to be transformed using xpath expression
	 * @param value XPath Input as bytes
	 * @param xpathExpression
	 * @return XpathValue
	 * @throws MappingActionExecutionException
	 */
	public SequenceExtent<?> performXPath(byte[] value, String xpathExpression) throws MappingActionExecutionException 
	{
		// Unlike the String overload there is no unescaping retry; any failure is raised at once
		// with the original cause.
		try
		{
			return computeXPath(value, xpathExpression);
		}
		catch (TransformerException tce)
		{
			throw new MappingActionExecutionException (MessageFormatter.formatMessage(null,"EXP_XFORMUTIL_0002",
					new String [] {xpathExpression},MappingConstants.MAP_MESSAGES), tce);								
		}
	}
	
	/**
	 * XPath can be any XML content that needs to be transformed using xpath expression
	 * @param value XPath Input as a stream
	 * @param xpathExpression
	 * @return XpathValue
	 * @throws MappingActionExecutionException
	 */
	public SequenceExtent<?> performXPath(InputStream value, String xpathExpression) throws MappingActionExecutionException 
	{
		try
		{
			return computeXPath(value, xpathExpression);
		}
		catch (TransformerException tce)
		{
			throw new MappingActionExecutionException (MessageFormatter.formatMessage(null,"EXP_XFORMUTIL_0002",
					new String [] {xpathExpression},MappingConstants.MAP_MESSAGES), tce);								
		}
	}
	
	/**
	 * 
	 * XPath can be any XML content that needs to be transformed using xpath expression
	 * @param value XPath Input as a DOM node
	 * @param xpathExpression
	 * @return XpathValue
	 * @throws MappingActionExecutionException
	 */
	public SequenceExtent<?> performXPath(Node value, String xpathExpression) throws MappingActionExecutionException 
	{
		try 
		{
			return computeXPath(value, xpathExpression);
		} 
		catch (TransformerException tce) {
			throw new MappingActionExecutionException (MessageFormatter.formatMessage(null,"EXP_XFORMUTIL_0002",
					new String [] {xpathExpression},MappingConstants.MAP_MESSAGES), tce);
		}
	}

	/**
	 * Transforms XML held in a String with the stylesheet at the given URI.
	 * If the transformation fails, it is retried once on the unescaped content.
	 * 
	 * @param value 	- XML content
	 * @param uri - location of the stylesheet
	 * @param outputFormat - "string" or "dom"
	 * @param isOptimizedForMultiThreaded - use template based transformers
	 * @return Object - (DOM or String) 
	 * @throws MappingActionExecutionException
	 */	
	public Object performXSLTfromURI(String value, String uri, Object outputFormat, boolean isOptimizedForMultiThreaded) throws MappingActionExecutionException
	{		
		// The format is compared by value, so only "string" and "dom" pass; any other value is
		// rejected.
		if(!"string".equals(outputFormat) && !"dom".equals(outputFormat))
			throw new MappingActionExecutionException (
					MessageFormatter.formatMessage(null,"EXP_XFORMUTIL_0018",new Object[]{"string", "dom", outputFormat},MappingConstants.MAP_MESSAGES));		

		
		// The trimmed text is used only for the debug message and the unescaping retry; the first
		// attempt receives the untrimmed value.
		String trimmedValue = value.trim();

		Result result = null;
		
		// The Result type chosen here decides the return type at the end: a DOM Node for "dom",
		// the written String for "string".
		if("dom".equals(outputFormat))
			result = new DOMResult();
		else
		{
			StringWriter writer = new StringWriter();
			result = new StreamResult(writer);
		}

		try 
		{		
			if(isOptimizedForMultiThreaded) 
			{
				// The multithreaded branch ignores the returned Result; the same object passed in
				// is filled, so the value read at the end is still correct.
				computeMultiThreadedOptimizedXSLTfromURI(value, uri, result);
			} 
			else 
			{
				result = computeXSLTfromURI(value, uri, result);
			}
		}		
		catch (TransformerException e) 
		{
			// The first failure is only logged at debug level because the unescaped retry below
			// may still succeed.
			if(LOG.debugEnabled())
			{
				LOG.debug(
					MessageFormatter.formatMessage(null,"EXP_XFORMUTIL_0012", new String [] {trimmedValue, uri},MappingConstants.MAP_MESSAGES)
					,e);
			}
			
			String noEscapeValue = null;
			try 
			{
				noEscapeValue = XmlEscapeUtils.unescapeElementContent(trimmedValue);
			} 
			catch (XmlUtilException e1) 
			{
				// Both failure paths report the first transformation error as cause, not the
				// unescaping or retry error.
				throw new MappingActionExecutionException (
						MessageFormatter.formatMessage(null,"EXP_XFORMUTIL_0004",
								new String [] {uri}, MappingConstants.MAP_MESSAGES), e);
			}
			
			try 
			{
				// The retry always uses the non-template path, even when
				// isOptimizedForMultiThreaded was requested, and reuses the same Result, which the
				// failed first attempt may have partly written to.
				result = computeXSLTfromURI(noEscapeValue, uri, result);
			} 
			catch (TransformerException e1) 
			{
				throw new MappingActionExecutionException (
						MessageFormatter.formatMessage(null,"EXP_XFORMUTIL_0004",
								new String [] {uri}, MappingConstants.MAP_MESSAGES), e);				
			}
		} 		
		if(result instanceof DOMResult)
			return ((DOMResult)result).getNode();
		else
			return ((StreamResult)result).getWriter().toString();
	}

	//	Overload for a Source input
	public Object performXSLTfromURI(Source value, String uri, Object outputFormat, boolean isOptimizedForMultiThreaded) throws MappingActionExecutionException
	{
		// Same format check as the String overload; a Source gets no unescaping retry.
		if(!"string".equals(outputFormat) && !"dom".equals(outputFormat))
			throw new MappingActionExecutionException (
					MessageFormatter.formatMessage(null,"EXP_XFORMUTIL_0018",new Object[]{"string", "dom", outputFormat},MappingConstants.MAP_MESSAGES));		

		Result result = null;
		
		if("dom".equals(outputFormat))
			result = new DOMResult();
		else
		{
			StringWriter writer = new StringWriter();
			result = new StreamResult(writer);
		}

		try 
		{			
			if(isOptimizedForMultiThreaded)
			{
			computeMultiThreadedOptimizedXSLTfromURI(value, uri, result);
			}
			else
			{
			result = computeXSLTfromURI(value, uri, result);
			}
		}
		catch (TransformerException e) 
		{			
			throw new MappingActionExecutionException (
					MessageFormatter.formatMessage(null,"EXP_XFORMUTIL_0004",
							new String [] {uri}, MappingConstants.MAP_MESSAGES), e);
		} 
		
		if(result instanceof DOMResult)
			return ((DOMResult)result).getNode();
		else
			return ((StreamResult)result).getWriter().toString();
	}
	
	
	//performXSLTfromURI for Node's instance
	public Object performXSLTfromURI(Node value, String uri, Object outputFormat, boolean isOptimizedForMultiThreaded) throws MappingActionExecutionException
	{
		if(!"string".equals(outputFormat) && !"dom".equals(outputFormat))
			throw new MappingActionExecutionException (
					MessageFormatter.formatMessage(null,"EXP_XFORMUTIL_0018",new Object[]{"string", "dom", outputFormat},MappingConstants.MAP_MESSAGES));		

		Result result = null;
		
		// An Element is passed as a document so the stylesheet sees it as the root: an element
		// directly under its document uses that document, any other element is deep-copied into a
		// new one.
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
					// Locking the source element keeps the deep copy from seeing concurrent
					// changes by other code that locks the same node.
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
					// If no empty document can be built, the whole owner document is transformed
					// instead of the element alone.
					value = value.getOwnerDocument();
				}
			}
		}
		
		if("dom".equals(outputFormat))
			result = new DOMResult();
		else
		{
			StringWriter writer = new StringWriter();
			result = new StreamResult(writer);
		}		
		try 
		{
			if(isOptimizedForMultiThreaded) {
				computeMultiThreadedOptimizedXSLTfromURI(value, uri, result);
			} else {
				result = computeXSLTfromURI(value, uri, result);
			}
		} 
		catch (TransformerException e) 
		{			
			throw new MappingActionExecutionException (
					MessageFormatter.formatMessage(null,"EXP_XFORMUTIL_0004",
							new String [] {uri}, MappingConstants.MAP_MESSAGES), e);
		}
		 
		if(result instanceof DOMResult)
			return ((DOMResult)result).getNode();
		else
			return ((StreamResult)result).getWriter().toString();
	}

	
	//	Returns the part of a qualified name before ':', or null if there is none
	public static String getTypePrefix(String name)
	{
		// For "xs:string" this returns "xs"; for "string" it returns null. A null name throws
		// NullPointerException.
		int index = name.indexOf(':');
		if(index != -1)
			name = name.substring(0,index);
		else
			name = null;
		return name;
	}	
	

	public static Object createStringFromXPathValue(SequenceExtent<?> xpathValue) throws MappingActionExecutionException
	{
		try 
		{
			//	Nodes are serialized, all other items use their string value
			int xpLen = xpathValue.getLength();
			// One entry per item, in sequence order; an empty sequence gives an empty list.
			String[] stringValues = new String[xpLen];
			
			for (int i = 0; i < xpLen; i++)
			{
				Item<?> item = xpathValue.itemAt(i);
				
				if(item instanceof NumericValue)
				{
					// A NaN number is treated as an error rather than converted to the text "NaN".
					if(((NumericValue) item).isNaN())
					{
						throw new MappingActionExecutionException (
								MessageFormatter.formatMessage(null,"EXP_XFORMUTIL_0008", null, MappingConstants.MAP_MESSAGES), null);
					}
				}
				if (item instanceof NodeInfo){
					StringWriter writer=new StringWriter();
					// Nodes are written as markup, with 2 passed as the serialization setting, so
					// element results keep their tags rather than only their text.
					SaxonSerializationUtils.serializeNodeToWriter((NodeInfo)item, writer, 2);
					stringValues[i] = writer.toString();
				}
				else 
					stringValues[i] = item.getStringValue();
			}
			return Arrays.asList(stringValues);
	
		}
		catch (Exception e) 
		{
			// Every failure, including the NaN check above, is rewrapped with this message and the
			// original as cause.
			MappingActionExecutionException se = new MappingActionExecutionException (
					MessageFormatter.formatMessage(null,"EXP_XFORMUTIL_0010", null, MappingConstants.MAP_MESSAGES), e);						
			throw se;
		}
	}
	
	
	public static Object createDOMFromXPathValue(SequenceExtent<?> xpathValue) throws MappingActionExecutionException
	{
		Object resultDOM = null;
		try {
			// Each item must be a DOMNodeWrapper; atomic values or nodes from a Saxon-built tree
			// cause a ClassCastException, reported here as a mapping error.
			resultDOM = convertToDOMNodeList(xpathValue);
		} catch (Exception e) {
			
			MappingActionExecutionException se = new MappingActionExecutionException (
					MessageFormatter.formatMessage(null,"EXP_XFORMUTIL_0010", null, MappingConstants.MAP_MESSAGES), e);						
					throw se;
		}
		return resultDOM;
}
}
