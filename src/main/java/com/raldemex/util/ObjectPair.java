package com.raldemex.util;

import java.util.Objects;

/**
 * An immutable pair of objects, either of which may be null. Pairs are equal when both
 * objects are equal, so a pair can be used as a map key.
 *
 * @param <A> type of the first object
 * @param <B> type of the second object
 */
public class ObjectPair<A, B> {
	public final A object1;
	public final B object2;

	public ObjectPair(A object1, B object2) {
		this.object1 = object1;
		this.object2 = object2;
	}

	/**
	 * Create a pair, inferring its types.
	 */
	public static <A, B> ObjectPair<A, B> create(A object1, B object2) {
		return new ObjectPair<A, B>(object1, object2);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		// Type parameters are erased, so pairs with different declared types but equal objects are
		// equal.
		if (!(obj instanceof ObjectPair)) return false;
		ObjectPair<?, ?> other = (ObjectPair<?, ?>) obj;
		return Objects.equals(object1, other.object1) && Objects.equals(object2, other.object2);
	}

	@Override
	public int hashCode() {
		// Null objects hash as 0, so (null, null) hashes to 0; an object that changes while its
		// pair is a map key changes this hash.
		return Objects.hashCode(object1) * 31 + Objects.hashCode(object2);
	}

	@Override
	public String toString() {
		return "("+object1+", "+object2+")";
	}
}
