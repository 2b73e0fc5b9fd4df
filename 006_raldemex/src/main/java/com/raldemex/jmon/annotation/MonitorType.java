package com.raldemex.jmon.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines a MonitorType, with an optional name and description.
 */
@Documented
@Target( { ElementType.TYPE } ) @Retention(RetentionPolicy.RUNTIME) public @interface MonitorType
{
    // An empty name is the default, so callers cannot tell an explicit empty name from an omitted
    // one.
    String name() default "";
    String description() default "";
}
