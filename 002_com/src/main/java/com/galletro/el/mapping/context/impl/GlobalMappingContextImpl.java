/*
 * Declares the global mapping context type with no state or behaviour of its own.
 */
package com.galletro.el.mapping.context.impl;

import com.galletro.el.mapping.context.GlobalMappingContext;

public class GlobalMappingContextImpl implements GlobalMappingContext {

}
