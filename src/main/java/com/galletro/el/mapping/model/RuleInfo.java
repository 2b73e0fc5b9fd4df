package com.galletro.el.mapping.model;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * What a rule was parsed from, for messages.
 */
public interface RuleInfo {

	QName getQName();

	/**
	 * Source, target and action are the raw strings of the rule element, not parsed expressions.
	 */
	String getSource();

	String getTarget();

	String getAction();

	Map<String, String> getAttributes();
}
