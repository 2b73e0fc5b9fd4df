package com.raldemex.jmon.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as a wildcard.
 */
@Documented
@Target({ ElementType.FIELD }) @Retention(RetentionPolicy.RUNTIME) public @interface Wildcard
{
}
