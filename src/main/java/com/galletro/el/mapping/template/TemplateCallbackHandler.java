package com.galletro.el.mapping.template;

/**
 * Marker for the callbacks a template engine makes while it merges a template.
 */
public interface TemplateCallbackHandler {
}
