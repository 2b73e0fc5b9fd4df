/*
 * Holds one mapping rule's qualified name, source, target, action and attribute map, set once in
 * the constructor and returned unchanged by the getters. toString renders a short attribute-style
 * summary of the rule.
 */
package com.galletro.el.mapping.model.impl;

import com.galletro.el.mapping.model.RuleInfo;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Plain {@link RuleInfo}.
 */
public class RuleInfoImpl implements RuleInfo {

	private final QName qName;
	private final String source;
	private final String target;
	private final String action;
	/**
	 * Stored as passed, not copied, so later changes the caller makes to the map show through
	 * getAttributes. May be null, which toString tolerates.
	 */
	private final Map<String, String> attributes;

	public RuleInfoImpl(QName qName, String source, String target, String action, Map<String, String> attributes) {
		this.qName = qName;
		this.source = source;
		this.target = target;
		this.action = action;
		this.attributes = attributes;
	}

	public QName getQName() {
		return qName;
	}

	public String getSource() {
		return source;
	}

	public String getTarget() {
		return target;
	}

	public String getAction() {
		return action;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("rule");
		// A null attribute map is treated like a map without an "id" entry, so no id is written.
		String id = attributes == null ? null : attributes.get("id");
		if (id != null) {
			sb.append(" id=\"").append(id).append('"');
		}
		// Source and target are always written; a null value prints as the text "null".
		sb.append(" source=\"").append(source).append("\" target=\"").append(target).append('"');
		// Action and resource appear only for a non-empty action. Example: source "a", target "b",
		// action "" and attributes {id=r1} give rule id="r1" source="a" target="b".
		if (action != null && action.length() > 0) {
			sb.append(" action=\"").append(action).append('"');
			String resource = attributes == null ? null : attributes.get("resource");
			if (resource != null) {
				sb.append(" resource=\"").append(resource).append('"');
			}
		}
		return sb.toString();
	}
}
