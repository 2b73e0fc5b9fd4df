package com.raldemex.adapters.el;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.Resource;

/**
 * Mapping rules XML given as text or read from a (Spring) resource such as a file.
 */
public class MappingRulesBean {

	private String mappingRulesString;

	public void setMappingRulesString(String mappingRulesString) {
		this.mappingRulesString = mappingRulesString;
	}

	/**
	 * Reads the rules from a resource, e.g. <code>file:rules.xml</code> or
	 * <code>classpath:rules.xml</code>.
	 */
	public void setMappingRulesResource(Resource resource) throws IOException {
		// The whole resource is read as UTF-8 and replaces any string set before. The stream is
		// closed even when reading fails.
		try (InputStream in = resource.getInputStream()) {
			this.mappingRulesString = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public String getMappingRulesString() {
		return mappingRulesString;
	}
}
