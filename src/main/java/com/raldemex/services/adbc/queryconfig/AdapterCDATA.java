package com.raldemex.services.adbc.queryconfig;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/* package */ class AdapterCDATA extends XmlAdapter<String, String>
{
	@Override
	public String marshal(String value) throws Exception {
		// The CDATA markers are escaped by the marshaller and restored by DataPlayer.
		return "<![CDATA[" + value + "]]>";
	}

	@Override
	public String unmarshal(String value) throws Exception {
		// An XML parser hands CDATA content over as plain text, so it is returned unchanged.
		return value;
	}
}
