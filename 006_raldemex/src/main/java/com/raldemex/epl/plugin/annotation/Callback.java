package com.raldemex.epl.plugin.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Annotation to mark a method as a specific type of callback.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Callback {
	/** Type of callback being annotated. */
	enum CBType{
		/**
		 * Methods marked with this type are picked out at runtime, which is why the retention is
		 * RUNTIME.
		 */
		SHUTDOWN; //called on shutdown
	}
	/** Type of callback to mark a method as. */
	public CBType type();
}
