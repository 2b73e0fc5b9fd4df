/*
 * JAXB adapter that wraps a Double's text in CDATA and parses it back.
 */
package com.raldemex.services.adbc.queryconfig;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/* package */ class AdapterCDATADouble extends XmlAdapter<String, Double>
{
	@Override
	public String marshal(Double value) throws Exception {
    	return "<![CDATA[" + value.toString() + "]]>";
	}

	@Override
	public Double unmarshal(String value) throws Exception {
		// Text that is not a number throws NumberFormatException here.
		Double convertedToDouble = new Double(value) ;
		return convertedToDouble;
	}
}
