package com.raldemex.epl.plugin.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Annotation used for plugins that can be loaded from the correlator.
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)

public @interface EPLPlugin {
	/** Name of the plugin. */
	public String name()        default "";
	/** Description of the plugin. */
	public String description() default "";
}
