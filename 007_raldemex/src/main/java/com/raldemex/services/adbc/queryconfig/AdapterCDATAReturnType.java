/*
 * JAXB adapter that writes IQuery.RETURN_TYPE as its toString text in CDATA and maps text back to
 * a constant.
 */
package com.raldemex.services.adbc.queryconfig;

import com.raldemex.services.adbc.IQuery;

import javax.xml.bind.annotation.adapters.XmlAdapter;

class AdapterCDATAReturnType extends XmlAdapter<String, IQuery.RETURN_TYPE>
{
	@Override
	public String marshal(IQuery.RETURN_TYPE value) throws Exception {
    	return "<![CDATA[" + value.toString() + "]]>";
	}

	@Override
	public IQuery.RETURN_TYPE unmarshal(String value) throws Exception {
		// Only exact Native or Historical text is matched; any other text, such as a misspelling,
		// yields ResultEvent instead of failing.
		if (value.equals(IQuery.RETURN_TYPE.Native.toString()))
			return IQuery.RETURN_TYPE.Native;
		else if (value.equals(IQuery.RETURN_TYPE.Historical.toString()))
			return IQuery.RETURN_TYPE.Historical;
		else
			return IQuery.RETURN_TYPE.ResultEvent;
	}
}
