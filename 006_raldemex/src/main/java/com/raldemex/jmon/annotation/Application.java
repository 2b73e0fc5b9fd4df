package com.raldemex.jmon.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines an Application.
 */
@Documented
@Target({ ElementType.TYPE, ElementType.PACKAGE }) @Retention(RetentionPolicy.RUNTIME) public @interface Application
{
    /**
     * Application name.
     *
     * @return Application name.
     */
    String name();

    /**
     * Author name.
     *
     * @return Author name.
     */
    String author();

    /**
     * Application version string.
     *
     * @return Application version string.
     */
    String version();

    /**
     * Company name.
     *
     * @return Company name.
     */
    String company();

    /**
     * Application description.
     *
     * @return Application description.
     */
    String description();

    /**
     * Classpath.
     * 
     * @return Classpath.
     */
    String classpath() default "";
}
