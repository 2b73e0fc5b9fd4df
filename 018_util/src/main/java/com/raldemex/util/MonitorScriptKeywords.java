/*
 * Holds two fixed sets of MonitorScript words, keywords and reserved words, and answers whether a
 * string is in either one. A static initializer fills both sets once, when the class is loaded.
 * After that the sets are private and nothing in this class changes them, so isKeywordOrReserved
 * only reads them. Matching is exact and case-sensitive: "SELECT" matches through the reserved
 * set, while "Select" matches neither set. main prints the keyword set so it can be inspected.
 */
package com.raldemex.util;

import java.util.HashSet;

/** Class with accessor methods for determining if a string is a monitorscript keyword
 * or reserved word.
 * */
class MonitorScriptKeywords {
	
	
	/** Keywords. */
	private static HashSet<String> keywordSet = new HashSet<String>();

	/** Reserved words. */
	private static HashSet<String> reservedWordSet = new HashSet<String>();
	
	static {
		// The order of these adds does not matter, because a HashSet keeps no order and ignores
		// duplicates. Every keyword is lowercase except "currentTime", so case-sensitive lookup
		// treats other spellings of it as ordinary words.
		keywordSet.add("bounded"); 
		keywordSet.add("else"); 
		keywordSet.add("persistent");
		keywordSet.add("rstream");
		keywordSet.add("within");
		keywordSet.add("package");
		keywordSet.add("by");
		keywordSet.add("new");
		keywordSet.add("then");
		keywordSet.add("aggregate");
		keywordSet.add("unbounded");
		keywordSet.add("completed");
		keywordSet.add("return");
		keywordSet.add("while");
		keywordSet.add("print");
		keywordSet.add("for");
		keywordSet.add("route");
		keywordSet.add("string");
		keywordSet.add("static");
		keywordSet.add("partition");
		keywordSet.add("at");
		keywordSet.add("true");
		keywordSet.add("spawn");
		keywordSet.add("to");
		keywordSet.add("every");
		keywordSet.add("integer");
		keywordSet.add("unmatched");
		keywordSet.add("dictionary");
		keywordSet.add("xor");
		keywordSet.add("sequence");
		keywordSet.add("having");
		keywordSet.add("default");
		keywordSet.add("where");
		keywordSet.add("not");
		keywordSet.add("case");
		keywordSet.add("in");
		keywordSet.add("select");
		keywordSet.add("if");
		keywordSet.add("catch");
		keywordSet.add("constant");
		keywordSet.add("monitor");
		keywordSet.add("ifpresent");
		keywordSet.add("log");
		keywordSet.add("on");
		keywordSet.add("decimal");
		keywordSet.add("join");
		keywordSet.add("boolean");
		keywordSet.add("group");
		keywordSet.add("or");
		keywordSet.add("throw");
		keywordSet.add("break");
		keywordSet.add("from");
		keywordSet.add("currentTime");
		keywordSet.add("retain");
		keywordSet.add("emit");
		keywordSet.add("using");
		keywordSet.add("send");
		keywordSet.add("action");
		keywordSet.add("as");
		keywordSet.add("wildcard");
		keywordSet.add("stream");
		keywordSet.add("and");
		keywordSet.add("die");
		keywordSet.add("event");
		keywordSet.add("with");
		keywordSet.add("try");
		keywordSet.add("float");
		keywordSet.add("returns");
		keywordSet.add("equals");
		keywordSet.add("switch");
		keywordSet.add("wait");
		keywordSet.add("false");
		keywordSet.add("optional");
		keywordSet.add("enqueue");
		keywordSet.add("continue");
		keywordSet.add("import");
		keywordSet.add("unique");
		keywordSet.add("all");
		keywordSet.add("any");
			
		// Uppercase forms of several keywords, such as "SELECT", "WHERE" and "RETAIN", are listed
		// here so that those spellings are also caught, while mixed-case forms stay free.
		// "monitor" and "join" appear in both sets, which has no effect because the lookup accepts
		// a match in either set.
		reservedWordSet.add("RSTREAM");
		reservedWordSet.add("PARTITION");
		reservedWordSet.add("GROUP");
		reservedWordSet.add("public");
		reservedWordSet.add("HAVING");
		reservedWordSet.add("byte");
		reservedWordSet.add("immutable");
		reservedWordSet.add("NOT");
		reservedWordSet.add("await");
		reservedWordSet.add("void");
		reservedWordSet.add("window");
		reservedWordSet.add("instanceof");
		reservedWordSet.add("private");
		reservedWordSet.add("monitor");
		reservedWordSet.add("WITHIN");
		reservedWordSet.add("AND");
		reservedWordSet.add("protected");
		reservedWordSet.add("class");
		reservedWordSet.add("EQUALS");
		reservedWordSet.add("char");
		reservedWordSet.add("volatile");
		reservedWordSet.add("assert");
		reservedWordSet.add("finally");
		reservedWordSet.add("null");
		reservedWordSet.add("SMALLEST");
		reservedWordSet.add("TRUE");
		reservedWordSet.add("join");
		reservedWordSet.add("smallest");
		reservedWordSet.add("interface");
		reservedWordSet.add("throws");
		reservedWordSet.add("WITH");
		reservedWordSet.add("transient");
		reservedWordSet.add("otherwise");
		reservedWordSet.add("sync");
		reservedWordSet.add("runtime");
		reservedWordSet.add("BY");
		reservedWordSet.add("UNIQUE");
		reservedWordSet.add("SELECT");
		reservedWordSet.add("JOIN");
		reservedWordSet.add("enum");
		reservedWordSet.add("FROM");
		reservedWordSet.add("streamsource");
		reservedWordSet.add("sortedsequence");
		reservedWordSet.add("table");
		reservedWordSet.add("ALL");
		reservedWordSet.add("WHERE");
		reservedWordSet.add("except");
		reservedWordSet.add("abstract");
		reservedWordSet.add("LARGEST");
		reservedWordSet.add("eval");
		reservedWordSet.add("bignum");
		reservedWordSet.add("synchronized");
		reservedWordSet.add("SYNC");
		reservedWordSet.add("OR");
		reservedWordSet.add("native");
		reservedWordSet.add("FALSE");
		reservedWordSet.add("EVERY");
		reservedWordSet.add("IN");						
		reservedWordSet.add("extends");
		reservedWordSet.add("implements");
		reservedWordSet.add("RETAIN");
		reservedWordSet.add("super");
		reservedWordSet.add("largest");
	}
	
	/** Hide utility class constructor. */
	private MonitorScriptKeywords() {
	}
	
	/** Checks whether the string is a keyword or a reserved word (case sensitive).
	 * @param s the string to check
	 * @return <code>true</code> if the string is a keyword or reserved word
	 */
	static boolean isKeywordOrReserved(String s) {
		// The reserved set is searched only when the keyword set misses. A null argument gives
		// false, since HashSet.contains(null) is false when null was never added. An empty string
		// also gives false, because no entry is empty.
		return keywordSet.contains(s) || reservedWordSet.contains(s);
	}

	/**
	 * Prints each keyword on its own line, in HashSet iteration order, which need not match the
	 * order of the adds above. Reserved words are not printed.
	 */
	public static void main(String[] args) {
		for (String s : keywordSet) {
			System.out.println(s);
		}
	}


}
