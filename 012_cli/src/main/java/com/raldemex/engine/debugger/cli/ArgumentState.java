/*
 * Collects parsed option values keyed by option name in three separate stores for strings,
 * integers and flags, where a flag counts as set just by being present.
 */
package com.raldemex.engine.debugger.cli;

import java.util.HashMap;
import java.util.HashSet;

public class ArgumentState {
	
	HashMap<String, String> stringArgumentValues = new HashMap<String, String>();
	HashMap<String, Long> integerArgumentValues = new HashMap<String, Long>();
	HashSet<String> booleanArgumentValues = new HashSet<String>();

	ArgumentState() {
	}
	
	void setIntegerValue(String name, long value) {
		integerArgumentValues.put(name, value);
	}
	
	void setStringValue(String name, String value) {
		stringArgumentValues.put(name, value);
	}
	
	void setBool(String name) {
		booleanArgumentValues.add(name);
	}
	/**
	 * Unboxes the stored Long, so callers check hasIntegerArgument first; a name that was never
	 * set throws NullPointerException here.
	 */
	long getIntegerValue(String name) {
		return integerArgumentValues.get(name);
	}
	
	String getStringValue(String name) {
		return stringArgumentValues.get(name);
	}
	
	/**
	 * A flag that was never set reads as false, and no method in this class clears a flag once
	 * set.
	 */
	boolean getBool(String name) {
		return booleanArgumentValues.contains(name);
	}
	
	boolean hasStringArgument(String name) {
		return stringArgumentValues.containsKey(name);
	}
	boolean hasIntegerArgument(String name) {
		return integerArgumentValues.containsKey(name);
	}
}
