package com.raldemex.epl.plugin;

/** Class representing a context. 
 */
public class Context{
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// The name is printed inside quotes without escaping, so a quote inside the name makes the
		// text ambiguous, and hashCode relies on this text.
		sb.append("context(")
		    .append(id).append(",\"")
		    .append(name).append("\",")
		    .append(pub)
		    .append(")");
		
		return sb.toString();
	}
	/** Constructs an uninitialized Context.
	 */
	public Context() {
		//default unknown context
		this.id = 0;
		this.name = "";
		this.pub = false;
	}

	/** Returns the name of the context. 
	 */
	public String getName() {
		return name;
	}
	/** Indicates whether the context is public (i.e. whether it receives input from outside the correlator).
	 * @return True if input is received from external sources.
	 */
	public boolean isPublic() {
		return pub;
	}
	/** Returns the ID of the context.
	 */
	public long getId() {
		return id;
	}
	@Override
	public int hashCode() {
		return this.toString().hashCode();
	}
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Context)) return false;
		Context otherc = (Context)other;
		// equals compares the fields directly while hashCode uses toString; both see the same
		// three fields, so equal contexts hash alike.
		return (this.id == otherc.id && this.name.equals(otherc.name) && this.pub == otherc.pub); 
	}
	
	/**
	 * Only native code can build a context with a real ID, since this is the only constructor that
	 * sets one.
	 */
	private Context(long id, String name, boolean pub) {
		this.id = id;
		this.name = name;
		this.pub = pub;
	}
	/** Copy constructor.
	 * @param other Context to copy.
	 */
	public Context(Context other) {
		id = other.id;
		name = other.name;
		pub = other.pub;
	}

	public Object clone() throws CloneNotSupportedException{
		return new Context(this);
	}

	/** Returns the current context.
	 * @return Current context.
	 */
	public native static Context getCurrent();

	private final long id; //identifier for context
	private final String name; //name of the context
	private final boolean pub; //true if a public context
}
