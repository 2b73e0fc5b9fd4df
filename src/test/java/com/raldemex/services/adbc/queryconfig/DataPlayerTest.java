/*
 * Tests DataPlayer's conversion of QueryObject lists to XML and back, including parameters,
 * cloning and lenient parsing of plain elements, and its mapping from playback speed to batch
 * size.
 */
package com.raldemex.services.adbc.queryconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldemex.services.adbc.IQuery;
import com.raldemex.services.adbc.query.Parameter;
import com.raldemex.services.adbc.query.ParameterData;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The query configuration file format of DataPlayer and the batch size rule.
 */
class DataPlayerTest
{
	@Test
	void writesAndReadsQueryConfigurations() throws Exception
	{
		QueryObject q = new QueryObject("svc", "H2Source", "trades", "tradesdb", "jdbc:h2:mem:x", "", false,
				IQuery.RETURN_TYPE.Historical, "all trades", "SELECT * FROM T WHERE QTY < 5 AND QTY > 1", true, 2.5,
				"Trade", "TS", "2");
		q.getParameters().add(new ParameterData("sym", "string", "symbol", "IBM", "MSFT"));
		q.getExtraParameters().add(new Parameter("k", "v"));
		String xml = DataPlayer.queryObjectList2XmlString(Collections.singletonList(q));
		// The query contains < and >, so it is written as CDATA and survives the round trip
		// unescaped.
		assertTrue(xml.contains("<![CDATA[SELECT * FROM T WHERE QTY < 5 AND QTY > 1]]>"), xml);

		List<QueryObject> read = DataPlayer.xmlString2QueryObjectList(xml);
		assertEquals(1, read.size());
		QueryObject r = read.get(0);
		assertEquals("trades", r.getName());
		assertEquals("SELECT * FROM T WHERE QTY < 5 AND QTY > 1", r.getQueryString());
		assertEquals(IQuery.RETURN_TYPE.Historical, r.getReturnType());
		assertEquals(2.5, r.getSpeed());
		assertTrue(r.isIncludeTimeEvent());
		// The map built from the parameter data gives MSFT for sym, while the default value reads
		// IBM.
		assertEquals("MSFT", QueryObject.getParameterDataMap(r.getParameters()).get("sym"));
		assertEquals("IBM", r.getParameters().get(0).getDefaultValue());
		assertEquals("v", QueryObject.getParameterMap(r.getExtraParameters()).get("k"));
		// a clone under a new name has parameter lists of its own
		QueryObject copy = r.clone("trades2");
		copy.getParameters().clear();
		copy.getExtraParameters().add(new Parameter("k2", "v2"));
		assertEquals(1, r.getParameters().size());
		assertEquals(1, r.getExtraParameters().size());

		// plain text reads too; only the exact "true" is true, an unknown return type is ResultEvent
		String plain = "<queryConfigs><query name=\"a\"><serviceId>s</serviceId><isNamedQuery>TRUE</isNamedQuery>"
				+ "<returnType>native</returnType><speed>1</speed><queryString>SELECT 1</queryString></query></queryConfigs>";
		// Input without CDATA and with most elements missing still parses.
		QueryObject p = DataPlayer.xmlString2QueryObjectList(plain).get(0);
		assertEquals("s", p.getServiceId());
		assertFalse(p.isNamedQuery());
		assertEquals(IQuery.RETURN_TYPE.ResultEvent, p.getReturnType());
		assertEquals("b", p.clone("b").getName());
	}

	@Test
	void batchSizeFollowsSpeed()
	{
		// Zero and negative speeds give -1.
		assertEquals(-1, DataPlayer.getBatchSizeFromSpeed(0));
		assertEquals(-1, DataPlayer.getBatchSizeFromSpeed(-2));
		// The positive cases here match speed times 1000 held between 1 and 1000: 0.5 gives 500,
		// 10 would give 10000 and reads 1000, and 0.0001 would give 0.1 and reads 1.
		assertEquals(500, DataPlayer.getBatchSizeFromSpeed(0.5));
		assertEquals(1000, DataPlayer.getBatchSizeFromSpeed(10));
		assertEquals(1, DataPlayer.getBatchSizeFromSpeed(0.0001));
	}
}
