package com.raldemex.net.httpserver.management;

import com.raldemex.xml.stax.StaxWriterHelper;

import java.io.BufferedOutputStream;

import javax.xml.stream.XMLStreamWriter;

/**
 * Writes plain-old-XML: maps and lists become <map>/<list> elements with a name attribute,
 * properties become <prop name=...>text</prop>.
 */
public class POXFormatter implements OutputFormatter{

	private final XMLStreamWriter xsw;

	POXFormatter(BufferedOutputStream os, String xsltName) throws Exception
	{
		this.xsw=StaxWriterHelper.getXMLOutputFactory().createXMLStreamWriter(os, "UTF-8");
		xsw.writeStartDocument();
		if (xsltName != null) xsw.writeProcessingInstruction("xml-stylesheet",
					"type=\"text/xsl\" href=\"/resources/"+xsltName+"\"");
	}

	@Override
	public void startMap(String type) throws Exception {
		xsw.writeStartElement("map");
		xsw.writeAttribute("name", type);
	}

	@Override
	public void endMap()throws Exception {
		// Newline before the closing tag keeps each <prop> on its own line; purely cosmetic.
		xsw.writeCharacters("\n");
		xsw.writeEndElement();
	}

	@Override
	public void startList(String type)throws Exception {
			xsw.writeStartElement("list");
			xsw.writeAttribute("name", type);
	}

	@Override
	public void endList()throws Exception {
		xsw.writeCharacters("\n");
		xsw.writeEndElement();
	}

	/**
	 * Check if the specified character is not allowed in an XML document. 
	 * This assumes
	 * that the only allowed Unicode characters are the following:
	 * <ul>
     * <li>0x09</li>
     * <li>0x0A</li>
     * <li>0x0D</li>
     * <li>0x20-0xD7FF</li>
     * <li>0xE000-0xFFFD</li>
     * <li>0x10000-0x10FFFF</li>
	 * </ul>
	 *  
	 * @param c the character to check
	 * @return true if the character is not a valid XML character
	 */
	public boolean isInvalidXMLChar(int c)
	{
		// Code points, not chars, so a valid surrogate pair such as U+1F600 passes, while a lone
		// surrogate like 0xD800 is invalid.
		return (c != 0x9 && c != 0xA && c != 0xD && (c < 0x20 || c > 0xD7FF) && 
				(c < 0xE000 || c > 0xFFFD) && (c < 0x10000 || c > 0x10FFFF));
	}
	
	/**
	 * Check and replace any invalid XML characters found with hex equivalent.
	 * Any invalid character hex sequences are prefixed with "0x" and have a ';' suffix.
	 *  
	 * @param text the text to check
	 * @return the text with any invalid characters replaced with a default hex sequence
	 * @see #replaceInvalidXMLChars(String, String, String)
	 */
	public String replaceInvalidXMLChars(String text)
	{
        String defaultPrefixForSurrogates = "0x";
        String defaultSuffixForSurrogates = ";";
        return replaceInvalidXMLChars(text, defaultPrefixForSurrogates, defaultSuffixForSurrogates);
	}
	
	/**
	 * Check and replace any invalid XML characters found with hex equivalent.
	 * Any invalid character hex sequences are prefixed with prefix and have a
	 * suffix of suffix
	 *  
	 * @param text the text to check
	 * @param prefix String to prefix any invalid character hex sequence with
	 * @param suffix String to append after any invalid character hex sequence
	 * @return the text with any invalid characters replaced by the specified hex sequence
	 * @see #isInvalidXMLChar(int)
	 */
	public String replaceInvalidXMLChars(String text, String prefix, String suffix)
	{        
        // One StringBuffer per call; the forEach lambda appends sequentially, so no extra
        // synchronization is needed.
        StringBuffer sb = new StringBuffer();
        
        text.codePoints().forEach(c ->
        {
        	if (isInvalidXMLChar(c))
        		sb.append(prefix + String.format("%04x", c) + suffix);
            else
               	sb.appendCodePoint(c);
        });			
		        
		return sb.toString();		
	}
			
	@Override
	public void appendProperty(String key, String value) throws Exception {
		xsw.writeCharacters("\n\t");
		xsw.writeStartElement("prop");
		// Keys are escaped too, since writeAttribute handles markup characters but not characters
		// XML forbids outright.
		xsw.writeAttribute("name",replaceInvalidXMLChars(key));
		xsw.writeCharacters(replaceInvalidXMLChars(value)); // This ensures a valid XML element and no invalid characters
		xsw.writeEndElement();
	}
	

	@Override
	public void done()throws Exception {
		xsw.writeEndDocument();
		xsw.flush();
	}

	@Override
	public boolean supportsPropertyKeyInList() { return true; }
}
