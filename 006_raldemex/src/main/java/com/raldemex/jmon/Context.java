package com.raldemex.jmon;

import com.raldemex.jmon.internal.JMon;
import com.raldemex.util.Logger;

/**
 * Represents a context in an Raldemex project.
 */
public final class Context implements Cloneable {

	/**
	 * Copy constructor.
	 * The new instance has the same ctxId, name and receivesInput
	 * attributes as the supplied one.
	 * @param c Context object to copy
	 */
	public Context(Context c) {
		ctxId = c.ctxId;
		name = c.name;
		receivesInput = c.receivesInput;
	}

	/**
	 * Returns a copy of this context.
	 *
	 * @return the object cloned
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return new Context(this);
	}

	/**
	 * Return the ID of the context.
	 *
	 * @return id this is the id of the context
	 */
	public long getId() {
		return ctxId;
	}

	/**
	 * Return the name of the context.
	 *
	 * @return name this is the name of the context
	 */
	public String getName() {
		return name;
	}

	/**
	 * Create a string representation of the context.
	 *
	 * @return outputString the string representation in the form: 'context(&lt;id&gt;,"&lt;name&gt;",&lt;isPublic&gt;)'
	 */
	@Override
	public String toString() {
		StringBuilder res = new StringBuilder("context(");
		res.append(ctxId).append(",\"").append(name).append("\",").append(receivesInput).append(")");
		return res.toString();
	}

	/**
	 * Return the main context if called on the processing thread,
	 * otherwise null.
	 *
	 * @return current_context Context the context currently being used;
	 * can be null.
	 */
	public static Context getCurrent() {
		// Only the processing thread has a current context; every other thread gets null, so
		// callers must check.
		if (Thread.currentThread() == JMon.getProcessingThread()) {
			return JMon.getMainContext();
		} else
			return null;
	}

	/**
	 * Return the Context object's hashcode calculated on String representation.
	 *
	 * @return hashValue int the hashValue of the object
	 */
	@Override
	public int hashCode() {
		// Hashing the text form keeps hashCode consistent with equals, which compares the same
		// fields.
		return this.toString().hashCode();
	}

	/**
	 * Indicates whether the context is public.
	 * @return outputBoolean boolean the boolean representing whether the
	 * context receives input from external sources.
	 */
	public boolean isPublic() {
		return receivesInput;
	}

	/**
	 * {@inheritDoc}
	 * <br>
	 * Only true if the argument is of type Context and the result is equal for all the attributes.
	 */
	@Override
	public boolean equals(Object other) {
		if (! (other instanceof Context)) {
			return false;
		}
		Context otherc = (Context) other;
		// name is never null for contexts built here, so equals does not need a null check.
		return (this.ctxId == otherc.ctxId && this.name.equals(otherc.name) && this.receivesInput == otherc.receivesInput);
	}

	/**
	 * Constructs an uninitialised Context.
	 */
	public Context() {
		// default unknown context
		ctxId = 0;
		name = "";
		receivesInput = false;
	}

	// Fields
	/** Identifier for context. */
	private final long ctxId;
	/** Name of the context. */
	private final String name;
	/** True if a public context. */
	private final boolean receivesInput;
	/**
	 * This logger is not used by any code shown in this class.
	 */
	private static final Logger LOGGER = Logger.getLogger(Context.class);
}
