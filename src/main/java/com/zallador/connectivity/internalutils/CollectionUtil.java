package com.zallador.connectivity.internalutils;

import com.zallador.connectivity.NamedMap;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Readable text for message payloads and metadata.
 */
public final class CollectionUtil {

	private CollectionUtil() {
	}

	/**
	 * Text for a payload or metadata value: null gives "null"; strings, numbers and booleans
	 * their plain text; a list "[a, b]"; a map "{k=v, k2=v2}" (prefixed "name:" for a named
	 * map); a byte array its bytes "[1, 2]"; nested lists and maps are written the same way;
	 * any other object its toString().
	 */
	public static String stringify(Object o) {
		StringBuilder sb = new StringBuilder();
		append(sb, o);
		return sb.toString();
	}

	private static void append(StringBuilder sb, Object o) {
		// byte[] is neither a List nor a Map, so it gets its own branch below.
		if (o instanceof List<?>) {
			sb.append('[');
			// An explicit iterator lets the separator go between elements but not after the last
			// one.
			for (Iterator<?> it = ((List<?>) o).iterator(); it.hasNext();) {
				append(sb, it.next());
				if (it.hasNext()) sb.append(", ");
			}
			sb.append(']');
		} else if (o instanceof Map<?, ?>) {
			// A named map whose name is null prints like a plain map.
			if (o instanceof NamedMap<?, ?> && ((NamedMap<?, ?>) o).getName() != null) {
				sb.append(((NamedMap<?, ?>) o).getName()).append(':');
			}
			sb.append('{');
			for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) o).entrySet().iterator(); it.hasNext();) {
				Map.Entry<?, ?> e = it.next();
				append(sb, e.getKey());
				sb.append('=');
				append(sb, e.getValue());
				if (it.hasNext()) sb.append(", ");
			}
			sb.append('}');
		} else if (o instanceof byte[]) {
			// Arrays.toString gives the values, e.g. "[1, 2]". String.valueOf would give the
			// array's type and hash instead.
			sb.append(Arrays.toString((byte[]) o));
		} else {
			// String.valueOf turns null into "null".
			sb.append(String.valueOf(o));
		}
	}
}
