/*
 * Supplies the ELContext that expressions of the mapping layer are evaluated against. Functions
 * and variables live in two maps that inner FunctionMapper and VariableMapper instances read, so
 * setFunction and setVariable on this object are seen through the mappers EL asks for. Context
 * objects are held in a plain map keyed by class rather than in the ELContext superclass.
 */
package com.galletro.el.expression;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.FunctionMapper;
import javax.el.ValueExpression;
import javax.el.VariableMapper;

/**
 * The EL context of the mapping layer: a settable resolver, its own functions (unprefixed
 * functions under the prefix "") and variables, and context objects that may be null.
 */
public class ExpressionContext extends ELContext {

	private ELResolver resolver;

	private final Map<String, Method> functions = new HashMap<String, Method>();

	private final Map<String, ValueExpression> variables = new HashMap<String, ValueExpression>();

	private final Map<Class<?>, Object> contextObjects = new HashMap<Class<?>, Object>();

	private final FunctionMapper functionMapper = new FunctionMapper() {
		@Override
		public Method resolveFunction(String prefix, String localName) {
			return functions.get(key(prefix, localName));
		}
	};

	private final VariableMapper variableMapper = new VariableMapper() {
		@Override
		public ValueExpression resolveVariable(String name) {
			return variables.get(name);
		}

		@Override
		public ValueExpression setVariable(String name, ValueExpression expression) {
			// A null expression removes the variable; either branch returns the expression
			// previously bound to the name, or null.
			return expression == null ? variables.remove(name) : variables.put(name, expression);
		}
	};

	@Override
	public ELResolver getELResolver() {
		// Null until setELResolver is called.
		return resolver;
	}

	public void setELResolver(ELResolver resolver) {
		this.resolver = resolver;
	}

	@Override
	public FunctionMapper getFunctionMapper() {
		return functionMapper;
	}

	@Override
	public VariableMapper getVariableMapper() {
		return variableMapper;
	}

	public void setVariable(String name, ValueExpression expression) {
		variableMapper.setVariable(name, expression);
	}

	public void setFunction(String prefix, String localName, Method method) {
		functions.put(key(prefix, localName), method);
	}

	/**
	 * Keeps the object under the key; unlike ELContext, a null object is allowed.
	 */
	@Override
	public void putContext(@SuppressWarnings("rawtypes") Class key, Object contextObject) {
		if (key == null) {
			throw new NullPointerException("key");
		}
		contextObjects.put(key, contextObject);
	}

	@Override
	public Object getContext(@SuppressWarnings("rawtypes") Class key) {
		if (key == null) {
			throw new NullPointerException("key");
		}
		// Returns null both for a missing key and for a key put with a null object.
		return contextObjects.get(key);
	}

	private static String key(String prefix, String localName) {
		// A null prefix is read as empty, so (null, "trim") and ("", "trim") both give the key
		// ":trim".
		return (prefix == null ? "" : prefix) + ":" + localName;
	}
}
