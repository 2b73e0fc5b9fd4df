/*
 * Checks EachELResolver on a parsed XML element with the property "each". The first call returns
 * the element itself and stores true under "done_processing_foreach" in the rule context installed
 * for the current thread. A second call with the same element and context returns null, which ends
 * the for-each.
 */
package com.galletro.caf.service.expression.el;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.galletro.el.mapping.RuleContextImpl;
import com.galletro.el.mapping.context.ThreadLocalContexts;

import java.io.StringReader;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.FunctionMapper;
import javax.el.VariableMapper;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The for-each property of the mapping rules ({@code base.each}) on an XML node, the single match
 * that xpath unwraps.
 */
class EachELResolverTest
{
	/**
	 * The resolver is called directly rather than through an expression, so this context carries
	 * no resolver, function mapper or variable mapper.
	 */
	private static ELContext context()
	{
		return new ELContext() {
			public ELResolver getELResolver() { return null; }
			public FunctionMapper getFunctionMapper() { return null; }
			public VariableMapper getVariableMapper() { return null; }
		};
	}

	/**
	 * Clears the rule context that each test installs on its thread, so it cannot carry over into
	 * a later test that runs on the same thread.
	 */
	@AfterEach
	void clear()
	{
		ThreadLocalContexts.clearAll();
	}

	@Test
	void eachOnANodeGivesTheNodeOnceAndThenEnds() throws Exception
	{
		Node item = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<item>a</item>"))).getDocumentElement();
		RuleContextImpl rule = new RuleContextImpl();
		// The done flag checked below is read back from this same context object, so it has to be
		// installed before the first getValue call.
		ThreadLocalContexts.setThreadLocalContext(ThreadLocalContexts.RULE_CONTEXT, rule);
		EachELResolver each = new EachELResolver();
		assertSame(item, each.getValue(context(), item, "each"));
		assertEquals(true, rule.getContextObject("done_processing_foreach"));
		// The flag is now set, so the same element is not returned again.
		assertNull(each.getValue(context(), item, "each"));
	}
}
