/*
 * Stand-in for the clustered store client API (an outside product): an in-memory dataset store
 * with only the members the memory-store provider (part 011) calls. Clients with the same
 * cluster URI share their datasets, as clients of one cluster would.
 */
package com.terracottatech.store;

/**
 * The type of a cell value or dataset key (stand-in). Each type has one instance.
 */
public final class Type<T> {
	/** The types as enum constants, for switch statements. */
	public enum Enum {
		BOOL, DOUBLE, LONG, STRING
	}

	public static final Type<Boolean> BOOL = new Type<>(Enum.BOOL);
	public static final Type<Double> DOUBLE = new Type<>(Enum.DOUBLE);
	public static final Type<Long> LONG = new Type<>(Enum.LONG);
	public static final Type<String> STRING = new Type<>(Enum.STRING);

	private final Enum asEnum;

	private Type(Enum asEnum) {
		this.asEnum = asEnum;
	}

	public Enum asEnum() {
		return asEnum;
	}

	@Override
	public String toString() {
		return asEnum.name();
	}
}
