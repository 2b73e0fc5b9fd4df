package com.raldemex.adapters.el.config;

import com.galletro.el.expression.ExpressionContextFactoryHelper;

import java.lang.reflect.Method;

import javax.el.ELResolver;

/**
 * What an extension provider may add to the mapping layer: resolvers and EL functions, in the
 * group "raldemex-third-party" that every mapping direction uses.
 */
public class ExpressionContextMappingExtentionManager {

	/** The resolver and method group of extensions. */
	public static final String THIRD_PARTY = "raldemex-third-party";

	private final ExpressionContextFactoryHelper helper;

	public ExpressionContextMappingExtentionManager(ExpressionContextFactoryHelper helper) {
		this.helper = helper;
	}

	public void addResolver(ELResolver resolver) {
		// Every provider adds to the same THIRD_PARTY group, which all mapping directions use.
		helper.addResolver(THIRD_PARTY, resolver);
	}

	/**
	 * @param name the function name used in expressions
	 * @param method a public static method
	 */
	public void addMethod(String name, Method method) {
		// The name and method go to the helper unchanged, under the THIRD_PARTY group.
		helper.addMethod(THIRD_PARTY, name, method);
	}
}
