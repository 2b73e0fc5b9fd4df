/*
 * Keeps two fixed sets of MonitorScript words, the keywords and the reserved words, and answers
 * whether a string belongs to either of them. Both sets are filled once in the static initializer
 * and are only read afterwards. Lookups match the exact string, so case matters. The main method
 * prints only the keyword set.
 */
package com.raldemex.util;

import java.util.HashSet;

/**
 * MonitorScript keywords and reserved words.  
 */
class MonitorScriptKeywords {
	/**
	 * Keyword set: it is changed only inside the static block, so by the time isKeywordOrReserved
	 * can run, class initialisation has already finished filling it.
	 */
	private static HashSet<String> keywordSet = new HashSet<String>();
	/**
	 * Reserved words: this set also holds upper-case forms of some keywords, such as "SELECT" and
	 * "WHERE", because lookups are case-sensitive and the lower-case forms alone would not match
	 * them.
	 */
	private static HashSet<String> reservedWordSet = new HashSet<String>();
	static {
		// The order of the add calls has no effect, because lookups only test membership in a
		// HashSet.
		keywordSet.add("event");
		keywordSet.add("wait");
		keywordSet.add("join");
		keywordSet.add("dictionary");
		keywordSet.add("new");
		keywordSet.add("any");
		keywordSet.add("using");
		keywordSet.add("group");
		keywordSet.add("unique");
		keywordSet.add("die");
		keywordSet.add("and");
		keywordSet.add("select");
		keywordSet.add("print");
		keywordSet.add("in");
		keywordSet.add("every");
		keywordSet.add("for");
		keywordSet.add("static");
		keywordSet.add("then");
		keywordSet.add("spawn");
		keywordSet.add("persistent");
		keywordSet.add("emit");
		keywordSet.add("equals");
		keywordSet.add("as");
		keywordSet.add("all");
		keywordSet.add("if");
		keywordSet.add("monitor");
		keywordSet.add("rstream");
		keywordSet.add("route");
		keywordSet.add("true");
		keywordSet.add("to");
		keywordSet.add("enqueue");
		keywordSet.add("unmatched");
		keywordSet.add("break");
		keywordSet.add("ifpresent");
		keywordSet.add("within");
		keywordSet.add("try");
		keywordSet.add("default");
		keywordSet.add("constant");
		keywordSet.add("bounded");
		keywordSet.add("aggregate");
		keywordSet.add("on");
		keywordSet.add("from");
		keywordSet.add("not");
		keywordSet.add("sequence");
		keywordSet.add("log");
		keywordSet.add("retain");
		keywordSet.add("return");
		keywordSet.add("unbounded");
		keywordSet.add("integer");
		keywordSet.add("switch");
		keywordSet.add("continue");
		keywordSet.add("where");
		keywordSet.add("currentTime");
		keywordSet.add("at");
		keywordSet.add("float");
		keywordSet.add("optional");
		keywordSet.add("with");
		keywordSet.add("while");
		keywordSet.add("boolean");
		keywordSet.add("partition");
		keywordSet.add("package");
		keywordSet.add("stream");
		keywordSet.add("string");
		keywordSet.add("action");
		keywordSet.add("false");
		keywordSet.add("wildcard");
		keywordSet.add("or");
		keywordSet.add("having");
		keywordSet.add("throw");
		keywordSet.add("xor");
		keywordSet.add("by");
		keywordSet.add("returns");
		keywordSet.add("else");
		keywordSet.add("decimal");
		keywordSet.add("import");
		keywordSet.add("send");
		keywordSet.add("completed");
		keywordSet.add("case");
		keywordSet.add("catch");
	
		

		// "join" and "monitor" are added here and also to keywordSet. The overlap does not change
		// any result, because the lookup checks the union of the two sets.
		reservedWordSet.add("TRUE");
		reservedWordSet.add("eval");
		reservedWordSet.add("sortedsequence");
		reservedWordSet.add("except");
		reservedWordSet.add("implements");
		reservedWordSet.add("FALSE");
		reservedWordSet.add("interface");
		reservedWordSet.add("char");
		reservedWordSet.add("WHERE");
		reservedWordSet.add("SMALLEST");
		reservedWordSet.add("class");
		reservedWordSet.add("HAVING");
		reservedWordSet.add("window");
		reservedWordSet.add("join");
		reservedWordSet.add("public");
		reservedWordSet.add("volatile");
		reservedWordSet.add("void");
		reservedWordSet.add("IN");
		reservedWordSet.add("EVERY");
		reservedWordSet.add("super");
		reservedWordSet.add("JOIN");
		reservedWordSet.add("instanceof");
		reservedWordSet.add("EQUALS");
		reservedWordSet.add("extends");
		reservedWordSet.add("synchronized");
		reservedWordSet.add("largest");
		reservedWordSet.add("null");
		reservedWordSet.add("smallest");
		reservedWordSet.add("otherwise");
		reservedWordSet.add("bignum");
		reservedWordSet.add("immutable");
		reservedWordSet.add("private");
		reservedWordSet.add("UNIQUE");
		reservedWordSet.add("NOT");
		reservedWordSet.add("ALL");
		reservedWordSet.add("RETAIN");
		reservedWordSet.add("BY");
		reservedWordSet.add("WITH");
		reservedWordSet.add("monitor");
		reservedWordSet.add("FROM");
		reservedWordSet.add("throws");
		reservedWordSet.add("transient");
		reservedWordSet.add("await");
		reservedWordSet.add("RSTREAM");
		reservedWordSet.add("protected");
		reservedWordSet.add("PARTITION");
		reservedWordSet.add("native");
		reservedWordSet.add("SELECT");
		reservedWordSet.add("AND");
		reservedWordSet.add("GROUP");
		reservedWordSet.add("LARGEST");
		reservedWordSet.add("assert");
		reservedWordSet.add("table");
		reservedWordSet.add("abstract");
		reservedWordSet.add("finally");
		reservedWordSet.add("OR");
		reservedWordSet.add("SYNC");
		reservedWordSet.add("enum");
		reservedWordSet.add("streamsource");
		reservedWordSet.add("sync");
		reservedWordSet.add("runtime");
		reservedWordSet.add("WITHIN");
		reservedWordSet.add("byte");
	}
	
	/**
	 * The private constructor prevents instances, so all use goes through the static members.
	 */
	private MonitorScriptKeywords(){}
	
	/** Return whether the argument is a MonitorScript keyword or reserved word */
	static boolean isKeywordOrReserved(String s)
	{
		// The check is exact and case-sensitive. For example, "select" is found in keywordSet,
		// "SELECT" in reservedWordSet, and "Select" in neither, so it returns false. A null
		// argument gives false, since neither set contains null.
		return keywordSet.contains(s) || reservedWordSet.contains(s);
	}

	/**
	 * Prints one keyword per line in HashSet iteration order, which is unspecified and not the
	 * order of the add calls. Reserved words are not printed.
	 */
	public static void main(String [] args){
		for(String s:keywordSet){
			System.out.println(s);
		}
	}
}
