package com.raldemex.spring.nshandlers;

import com.raldemex.exceptions.InvalidConfigurationException;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.JVMUtil;
import com.raldemex.util.Logger;
import com.raldemex.util.StringUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.BeanDefinitionParserDelegate;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handles the creation of {@link org.springframework.beans.factory.xml.XmlBeanDefinitionReader}
 * from classpath XML specification.  Created internally by a {@link org.springframework.beans.factory.xml.NamespaceHandlerSupport}
 *
 */
public class ClasspathElementParser extends AbstractSingleBeanDefinitionParser
{

	private static final String PATH_ELEMENT = "path";

	private static final String CLASSPATH_ATTR = "classpath";
	
	/**
	 * Logger for this class
	 */
	private static final Logger LOGGER = Logger.getLogger(ClasspathElementParser.class);
	
	private final String ownerDisplayName; // for debug messages only
    /**
     * Constructor
     * @param ownerDisplayName name of bean which will display the classpath in logs (only)
     */
    public ClasspathElementParser(String ownerDisplayName)
	{
		super();
		this.ownerDisplayName = ownerDisplayName;
	}
    
	/**
	 * Every classpath element produces a ClasspathBean; the beans nested inside it are registered
	 * separately by delegateToSpring.
	 */
	@Override
	protected Class<?> getBeanClass(Element element) {
		return ClasspathBean.class;
	}

	// This code does not really look very "correct"
	// the definitions ought to be passed to doParse to be created
	// not registered in the parserContext.getRegistry()
    // However the advantage of this method is that it allows properties
    // to be specified - with a traditional doParse, we would need a 
    // BeanFactoryPostProcessor 
    @Override
    protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) 
    {
        if (element != null)
        { 
        	// We need to make sure that ClasspathBean gets loaded into the BeanDefinitionReader with
        	// the classpath including the id attribute
    	    // if no beanName is specified (the only thing 
    	    // parserContext.getDelegate().parseBeanDefinitionElement(element) 
        	// looks at then the bean won't be instantiated at 
        	// all in the orthodox traditional style doParse
        	// Note that we are passing this context into the Spring Classpath XML Parser
        	// which means that within ClasspathBean we mustn't reference its own (now
        	// not yet created) BeanDefinitionReader,
        	// hence the need for new URLClassLoader urlCL
        	
	        element.setAttribute("id", "the-classpath-id");
	        // Child elements in this namespace are handled by this parser; elements in other
	        // namespaces are handed to Spring's standard parsing.
	        String namespace = element.getNamespaceURI();

        	// We need to pass a parent classloader, so we can be sure that the newly added
        	// classpath is not searched until after the three standard places
        	List<URL> classpathUrls = getURLList(element, namespace);
	        ClassLoader parentCl = getClass().getClassLoader(); 
        	LOGGER.debug("Parent Classloader: "+parentCl);
        	// Parent-first delegation means classes visible to this parser's own loader win over
        	// the same classes in the configured entries.
        	URLClassLoader urlCL = new URLClassLoader(classpathUrls.toArray(new URL[0]), parentCl);
        	        	
        	// Retrieve reader for bean definitions
        	XmlBeanDefinitionReader reader = parserContext.getReaderContext().getReader();

        	// We need to store the bean definition class loader, in order that it be able to
        	// restored in the finally block
       		ClassLoader beanCl = reader.getBeanClassLoader();
       		LOGGER.debug("Custom URL Classloader: "+urlCL); 
       		LOGGER.debug("Current Bean Classloader: "+beanCl); 
       		
        	// Use the custom loader only when classpath entries were given
        	if (classpathUrls.size() > 0) {
        		reader.setBeanClassLoader(urlCL);
        	}
        	else {
        		reader.setBeanClassLoader(parentCl);
        	}

        	LOGGER.info("Loading "+ownerDisplayName+" classes using "+JVMUtil.getClasspathDisplayStringFromClassLoader(reader.getBeanClassLoader()));

			if (classpathUrls.size() > 0) {
				// Validation fails only when no entry exists at all; a single existing file, or
				// any non-file URL, is enough to continue.
				boolean allInvalid = true;
				for (URL u : classpathUrls) {
					try {
						// This test code will work for file: URLs but might kill other protocols, so only apply it to those (note getPath() is not valid for a jar:! URL)
						if (!"file".equals(u.getProtocol())) {
							allInvalid = false;
							continue;
						}	
						File f;
						try
						{
							f = new File(u.toURI());
						} catch (URISyntaxException e)
						{
							// Not a strict file URL so toURI won't succeed, but we can try path instead
							f = new File(u.getPath());
						}
						LOGGER.debug("Checking for existence of classpath entry: '"+f+"'");
						if (f.exists()) {
							allInvalid = false;
						}
					} catch (Exception e) {
						// A failure while checking one entry is logged and leaves that entry
						// counted as invalid.
						LOGGER.warnWithDebugStackTrace("Failed to process "+ownerDisplayName +" classpath entry '"+u+"': ", e);
					}
				}
				if (allInvalid) {
		        	throw new InvalidConfigurationException("The specified "+ownerDisplayName+" classpath entries do not exist");
				}
			}
			
			// automatically sets the parser's class loader on the registered bean 
			// definitions to the custom loader
			try
			{
				delegateToSpring(element, parserContext, namespace);
			} finally 
			{
        		// Restoring the loader in finally keeps later bean definitions in the same file
        		// from picking up this element's classpath, even when parsing fails.
        		reader.setBeanClassLoader(beanCl);
			}
        }
    }

	private void delegateToSpring(Element element, ParserContext parserContext, String namespace)
	{	
        BeanDefinitionParserDelegate delegate = parserContext.getDelegate();
        // Any element in our own namespace is assumed to be a custom bean
        
        NodeList childNodes = element.getChildNodes();

        // For each sub-node, process based on node type
        for (int i = 0; i < childNodes.getLength(); i++) {

            Node node = childNodes.item(i);
			// Elements only
			if (node instanceof Element)
			{
				Element bean = (Element)node;
				
				BeanDefinitionHolder holder = null;
				// Nested path elements only feed the classpath and are never registered as beans.
				if( !namespace.equals(node.getNamespaceURI()) ) {
					holder = delegate.parseBeanDefinitionElement(bean);
				} else if(!PATH_ELEMENT.equals(bean.getLocalName())) {
					holder = getCustomBeanDefinitionHolder(parserContext, bean);
				}
				
				if(holder != null)
				{
		            processBeanDefinitionHolder(parserContext, holder);
					BeanDefinitionReaderUtils.registerBeanDefinition(holder, parserContext.getRegistry());
				}
			}
        }
	}
	
	/**
	 * Called once for each custom bean element to get its bean definition.
	 * @param parserContext
	 * @param bean
	 * @return BeanDefinitionHolder for the bean or null to ignore the bean definition
	 */
	protected BeanDefinitionHolder getCustomBeanDefinitionHolder(ParserContext parserContext, Element bean) {
		// Returning null skips the element, so by default custom elements in this namespace are
		// ignored.
		return null;
	}
	
	/**
	 * Called once for each bean in order to do any further processing.
	 * Intended for setting properties in the definition. 
	 * Will not be called for elements for which getCustomBeanDefinitionHolder returns null.
	 */
	protected void processBeanDefinitionHolder(ParserContext parserContext, BeanDefinitionHolder holder)
	{	
	}


	private static List<URL> getURLList(Element element, String namespace) {

		List<URL> urls = new ArrayList<URL>();
		
		// getAttribute returns an empty string when the attribute is absent, and that yields no
		// URLs.
		String classpath = element.getAttribute(CLASSPATH_ATTR);
		// Re-use standard parsing
		for (String jar : splitPathList(classpath)) {
			URL url = createURL(jar);
			if (url != null) {
				urls.add(url);
			}
		}
        // Matches path elements at any depth under this element, not only its direct children.
        NodeList pathEls = element.getElementsByTagNameNS(namespace, PATH_ELEMENT);
        int noOfPathEls = pathEls.getLength();
		for ( int i = 0; i < noOfPathEls; i++ ) {
			Element el = (Element) pathEls.item(i);
			URL url = createURL(el.getTextContent());
			if (url != null ) {
				urls.add(url);
			}
		}
	    return urls;
	}

	/**
	 * Both the platform separator and ";" are accepted, e.g. "a.jar:b.jar" on Unix becomes
	 * ["a.jar", "b.jar"].
	 */
	static String[] splitPathList(String pathList) {
		if ( pathList == null ) {
			return new String[0];
		}
		pathList = pathList.replace(File.pathSeparator, ";");
		return pathList.split(";");
	}

	/**
	 * @return the URL for the entry, or null if the entry is empty
	 * @throws RuntimeException if the entry cannot be converted to a URL
	 */
	static URL createURL(String filepath) throws IllegalArgumentException {
		if ( StringUtil.isEmptyString(filepath) ) {
			return null;
		}
		// Whitespace-only entries, such as gaps left around separators, are dropped after
		// trimming.
		filepath = filepath.trim();
		if ( StringUtil.isEmptyString(filepath) ) {
			return null;
		}
		
		try {
			if (filepath.startsWith("file:")) {
				return new URL(filepath);
			} else {
				return new File(filepath).toURI().toURL();
			}
		} catch (MalformedURLException e)
		{
			throw new RuntimeException("Unexpected error processing classpath entry \""+filepath+"\": " + ExceptionUtil.getMessageFromException(e), e);
		}
	}
}
