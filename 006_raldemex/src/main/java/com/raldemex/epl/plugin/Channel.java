package com.raldemex.epl.plugin;

/*
 *Channel class, used to represent a destination for
 *calls to sendTo.
 *Can be initialized with a string, in which case it represents
 *a channel, or with a Context, in which case it represents
 *a context.
 */

/** Class representing a channel.
 */
public class Channel {
	@Override
	public String toString() {
		// This text is also the basis of hashCode and equals, so changing its format changes which
		// Channels compare equal.
		StringBuilder sb = new StringBuilder();
		
		sb.append("com.raldemex.Channel(");
		if (null!=name) {
			sb.append("\"").append(name).append("\"");
		} else {
			// A Channel has a name or a context; the name wins when both are set, and a context is
			// printed in its own context(...) form.
			sb.append(ctx.toString());
		}
		sb.append(")");
		
		return sb.toString();
	}
	/** Constructs an uninitialized Channel.
	 */
	public Channel() {
		ctx = new Context();
		name = null;
	}
	@Override
	public int hashCode() {
		// Hashing the text keeps hashCode consistent with equals, which compares the same text.
		return this.toString().hashCode();
	}
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Channel)) return false;
		Channel otherc = (Channel)other;
		return this.toString().equals(otherc.toString());
	}
	/** Constructs a Channel representing a channel with the supplied name.
	 * @param name Name of the channel to represent.
	 */
	public Channel(String name) {
		ctx = null;
		this.name = name;
	}
	/** Constructs a channel representing a context.
	 * @param ctx Context to represent.
	 */
	public Channel(Context ctx) {
		this.name = null;
		this.ctx = ctx;
	}
	/** Copy constructor.
	 * @param other Channel to copy.
	 */
	public Channel(Channel other) {
		ctx = other.ctx;
		name = other.name;
	}
	/** Indicates that this Channel has not been initialized.<BR>
	 * A new Channel is by default empty.
	 * @return True if the Channel has not been initialized.
	 */
	public boolean empty() {
		// Only the no-argument constructor leaves ctx non-null with a null name; a Channel built
		// from a null String has a null ctx, and this call then throws.
		return (name == null && ctx.getId() == 0);
	}
	
	public Object clone() throws CloneNotSupportedException{
		return new Channel(this);
	}
	
	Context getCtx() {
		return ctx;
	}
	String getName() {
		return name;
	}
	private final Context ctx;
	private final String name; //name of the channel being represented, or null if the channel is just a context.
}
