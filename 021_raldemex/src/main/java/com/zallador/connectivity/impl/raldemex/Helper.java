package com.zallador.connectivity.impl.raldemex;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Various useful helper functions.
 */
public class Helper {
	/** Determine if a given Object contains any cycles
	 * @param o Object to test for cycles in
	 * @return true if there are cycles, false otherwise
	 */
	public static boolean containsCycles(Object o) {
		// Identity comparison is used so that equal but distinct lists or maps are not taken for
		// the same node.
		return containsCyclesImpl(o, new IdentityHashMap<Object,Object>());
	}
	private static boolean containsCyclesImpl(Object o, IdentityHashMap<Object,Object> imap) {
		// o is on the current path only while it is being visited, so a node shared by two
		// branches without a loop is not counted as a cycle.
		if (imap.put(o,o)!=null) return true; 
		if (o instanceof List) {
			List l = (List)o;
			for (Object e: l) {
				if (containsCyclesImpl(e, imap)) return true;
			}
		}
		if (o instanceof Map) {
			Map m = (Map) o;
			for (Object k: m.keySet()) {
				if(containsCyclesImpl(k, imap)) return true;
				Object v = m.get(k);
				if(containsCyclesImpl(v, imap)) return true;
			}
		}
		// Taking o off the path on the way out is what lets shared, non-cyclic references pass.
		imap.remove(o);
		return false;
	}
}
