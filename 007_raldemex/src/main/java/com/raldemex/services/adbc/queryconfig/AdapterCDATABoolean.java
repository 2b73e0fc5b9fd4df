/*
 * JAXB adapter that writes a Boolean as true or false wrapped in a CDATA section.
 */
package com.raldemex.services.adbc.queryconfig;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/* package */ class AdapterCDATABoolean extends XmlAdapter<String, Boolean>
{
	@Override
	public String marshal(Boolean value) throws Exception {
    	if (value) {
    		return "<![CDATA[true]]>";
    	}
    	return "<![CDATA[false]]>";
	}

	@Override
	public Boolean unmarshal(String value) throws Exception {
		// The match is exact and case-sensitive, so TRUE or padded text reads as false.
		if (value.equals("true"))
			return true;
		return false;
	}
}
