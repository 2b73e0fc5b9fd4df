package com.raldemex.adapters.el.methods;

import com.galletro.el.expression.ExpressionActionExecutor;
import com.galletro.el.mapping.MappingActionException;

/**
 * EL function <code>xmlDecode(value, path)</code>: runs the XMLDecode mapping action.
 */
public class XMLDecodeELMethod {

	public static Object xmlDecode(Object value, String resource) throws MappingActionException {
		// The value and resource go unchanged to the action named "XMLDecode". Its failures
		// surface as MappingActionException.
		return ExpressionActionExecutor.runAction(value, "XMLDecode", resource);
	}
}
