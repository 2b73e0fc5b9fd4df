/*
 * Holds two fixed word sets, filled once by the static initializer, and answers whether a string
 * belongs to either one; a small main prints the first set. Lookups match the exact string, so
 * case matters: the reserved set lists some upper-case spellings separately, such as SELECT beside
 * the keyword select.
 */
package com.raldemex.util;

import java.util.HashSet;

class MonitorScriptKeywords {

	/**
	 * Filled only by the static initializer and not changed afterwards in the code here; a HashSet
	 * gives fast lookups but no fixed iteration order.
	 */
	private static HashSet<String> keywordSet = new HashSet<String>();
	/**
	 * Kept apart from keywordSet but always checked together with it, so a word listed in both
	 * sets, such as join or monitor, gives the same answer as one listed once.
	 */
	private static HashSet<String> reservedWordSet = new HashSet<String>();
	static {
		
		// start of keywords
		keywordSet.add("wildcard");
		// Adding a word that is already present leaves a HashSet unchanged, so the order of these
		// calls does not affect any lookup.
		keywordSet.add("join");
		keywordSet.add("enqueue");
		keywordSet.add("rstream");
		keywordSet.add("unmatched");
		keywordSet.add("dictionary");
		keywordSet.add("partition");
		keywordSet.add("default");
		keywordSet.add("select");
		keywordSet.add("monitor");
		keywordSet.add("completed");
		keywordSet.add("having");
		keywordSet.add("decimal");
		keywordSet.add("switch");
		keywordSet.add("in");
		keywordSet.add("to");
		keywordSet.add("print");
		keywordSet.add("wait");
		keywordSet.add("using");
		keywordSet.add("equals");
		keywordSet.add("or");
		keywordSet.add("spawn");
		keywordSet.add("new");
		keywordSet.add("else");
		keywordSet.add("stream");
		keywordSet.add("currentTime");
		keywordSet.add("die");
		keywordSet.add("return");
		keywordSet.add("case");
		keywordSet.add("not");
		keywordSet.add("then");
		keywordSet.add("unique");
		keywordSet.add("persistent");
		keywordSet.add("static");
		keywordSet.add("for");
		keywordSet.add("integer");
		keywordSet.add("if");
		keywordSet.add("group");
		keywordSet.add("constant");
		keywordSet.add("within");
		keywordSet.add("send");
		keywordSet.add("string");
		keywordSet.add("route");
		keywordSet.add("aggregate");
		keywordSet.add("any");
		keywordSet.add("try");
		keywordSet.add("sequence");
		keywordSet.add("at");
		keywordSet.add("bounded");
		keywordSet.add("unbounded");
		keywordSet.add("ifpresent");
		keywordSet.add("on");
		keywordSet.add("and");
		keywordSet.add("every");
		keywordSet.add("where");
		keywordSet.add("optional");
		keywordSet.add("from");
		keywordSet.add("retain");
		keywordSet.add("boolean");
		keywordSet.add("returns");
		keywordSet.add("as");
		keywordSet.add("log");
		keywordSet.add("by");
		keywordSet.add("emit");
		keywordSet.add("while");
		keywordSet.add("float");
		keywordSet.add("package");
		keywordSet.add("catch");
		keywordSet.add("false");
		keywordSet.add("event");
		keywordSet.add("throw");
		keywordSet.add("all");
		keywordSet.add("continue");
		keywordSet.add("import");
		keywordSet.add("with");
		keywordSet.add("true");
		keywordSet.add("break");
		keywordSet.add("xor");
		keywordSet.add("action");
		// end of keywords

		// start of reserved

		reservedWordSet.add("SELECT");	
		// Upper-case entries make those exact spellings match too: isKeywordOrReserved("SELECT")
		// is true through this set and "select" through keywordSet, while "Select" matches neither
		// set.
		reservedWordSet.add("null");	
		reservedWordSet.add("WITHIN");	
		reservedWordSet.add("largest");	
		reservedWordSet.add("interface");	
		reservedWordSet.add("finally");	
		reservedWordSet.add("smallest");	
		reservedWordSet.add("except");	
		reservedWordSet.add("table");	
		reservedWordSet.add("HAVING");	
		reservedWordSet.add("SMALLEST");	
		reservedWordSet.add("streamsource");	
		reservedWordSet.add("join");	
		reservedWordSet.add("GROUP");	
		reservedWordSet.add("UNIQUE");	
		reservedWordSet.add("assert");	
		reservedWordSet.add("RETAIN");	
		reservedWordSet.add("WHERE");	
		reservedWordSet.add("sync");	
		reservedWordSet.add("LARGEST");	
		reservedWordSet.add("byte");	
		reservedWordSet.add("EQUALS");	
		reservedWordSet.add("public");	
		reservedWordSet.add("window");	
		reservedWordSet.add("otherwise");	
		reservedWordSet.add("AND");	
		reservedWordSet.add("NOT");	
		reservedWordSet.add("SYNC");	
		reservedWordSet.add("abstract");	
		reservedWordSet.add("WITH");	
		reservedWordSet.add("monitor");	
		reservedWordSet.add("implements");	
		reservedWordSet.add("throws");	
		reservedWordSet.add("volatile");	
		reservedWordSet.add("ALL");	
		reservedWordSet.add("enum");	
		reservedWordSet.add("native");	
		reservedWordSet.add("super");	
		reservedWordSet.add("OR");	
		reservedWordSet.add("char");	
		reservedWordSet.add("eval");	
		reservedWordSet.add("EVERY");	
		reservedWordSet.add("FALSE");	
		reservedWordSet.add("FROM");	
		reservedWordSet.add("runtime");	
		reservedWordSet.add("immutable");	
		reservedWordSet.add("private");	
		reservedWordSet.add("TRUE");	
		reservedWordSet.add("sortedsequence");	
		reservedWordSet.add("PARTITION");	
		reservedWordSet.add("bignum");	
		reservedWordSet.add("transient");	
		reservedWordSet.add("JOIN");	
		reservedWordSet.add("class");	
		reservedWordSet.add("extends");	
		reservedWordSet.add("protected");	
		reservedWordSet.add("synchronized");	
		reservedWordSet.add("void");	
		reservedWordSet.add("RSTREAM");	
		reservedWordSet.add("IN");	
		reservedWordSet.add("BY");	
		reservedWordSet.add("instanceof");	
		// end of reserved
	}

	/**
	 * Private, so the class is used only through its static members.
	 */
	private MonitorScriptKeywords() { }
	
	/**
	 * Checks keywordSet first and reservedWordSet only when that misses; a null argument gives
	 * false, because a HashSet lookup accepts null and neither set holds it.
	 */
	static boolean isKeywordOrReserved(String s) { 
		return keywordSet.contains(s) || reservedWordSet.contains(s);
	}
		
	// prints the keywords, one per line
	public static void main(String[] args) {
		// Only keywordSet is printed, not the reserved words, and the lines come in HashSet
		// iteration order rather than the order the words were added.
		for(String s:keywordSet) {
			System.out.println(s);
		}
	}
}
