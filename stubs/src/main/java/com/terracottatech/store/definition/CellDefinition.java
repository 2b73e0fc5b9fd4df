/*
 * Stand-in for the clustered store client API (an outside product): an in-memory dataset store
 * with only the members the memory-store provider (part 011) calls. Clients with the same
 * cluster URI share their datasets, as clients of one cluster would.
 */
package com.terracottatech.store.definition;

import com.terracottatech.store.Cell;
import com.terracottatech.store.Type;

import java.util.Objects;

/**
 * The name and type of a cell (stand-in). Definitions with the same name and type are equal.
 */
public final class CellDefinition<T> {
	private final String name;
	private final Type<T> type;

	private CellDefinition(String name, Type<T> type) {
		this.name = name;
		this.type = type;
	}

	public static <T> CellDefinition<T> define(String name, Type<T> type) {
		return new CellDefinition<>(name, type);
	}

	public static CellDefinition<String> defineString(String name) {
		return define(name, Type.STRING);
	}

	public static CellDefinition<Long> defineLong(String name) {
		return define(name, Type.LONG);
	}

	public static CellDefinition<Boolean> defineBool(String name) {
		return define(name, Type.BOOL);
	}

	public static CellDefinition<Double> defineDouble(String name) {
		return define(name, Type.DOUBLE);
	}

	public String name() {
		return name;
	}

	public Type<T> type() {
		return type;
	}

	/**
	 * @return a cell of this definition holding value
	 */
	public Cell<T> newCell(T value) {
		return new DefinedCell<>(this, value);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CellDefinition)) return false;
		CellDefinition<?> other = (CellDefinition<?>) o;
		return name.equals(other.name) && type == other.type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, type.asEnum());
	}

	@Override
	public String toString() {
		return name+":"+type;
	}

	/** A cell; cells with equal definitions and values are equal. */
	private static final class DefinedCell<T> implements Cell<T> {
		private final CellDefinition<T> definition;
		private final T value;

		DefinedCell(CellDefinition<T> definition, T value) {
			this.definition = definition;
			this.value = Objects.requireNonNull(value, "cell value");
		}

		@Override
		public CellDefinition<T> definition() {
			return definition;
		}

		@Override
		public T value() {
			return value;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof DefinedCell)) return false;
			DefinedCell<?> other = (DefinedCell<?>) o;
			return definition.equals(other.definition) && value.equals(other.value);
		}

		@Override
		public int hashCode() {
			return definition.hashCode() * 31 + value.hashCode();
		}

		@Override
		public String toString() {
			return definition.name()+"="+value;
		}
	}
}
