package com.raldemex.util;

import java.text.ParseException;

/**
 * Utilities for handling things that generate MonitorScript, as well as
 * escaping/unescaping MonitorScript strings and turning substrings into strings.
 */
public final class MonitorScriptUtils {

    /**
     * Hide utility class constructor.
     */
    private MonitorScriptUtils() {
    }

    /**
     * Escape a string so it may be put in double quotes for MonitorScript. This
     * will convert tabs to \t, newlines to \n, " to \", and \ to \\.
     * 
     * @param original The string to escape, or <code>null</code>.
     * @return The escaped string, or <code>null</code>.
     */
    public static String getEscapedString(String original) {
        if (null == original) {
            return null;
        }
        int original_length = original.length();
        // Doubling the capacity covers the worst case where every character needs a two-character
        // escape.
        StringBuilder buf = new StringBuilder(original_length * 2); // * 2 in case
        // we need to escape
        // a lot
        buildEscapedString(buf, original);
        return buf.toString();
    }

    /**
     * Escapes a string into the given buffer.
     * 
     * @see #getEscapedString(String)
     * @param sb The target buffer.
     * @param original The string to escape.
     */
    public static void buildEscapedString(StringBuilder sb, String original) {

        // Carriage returns are copied unchanged here, even though the unescape methods accept \r;
        // only quote, newline, tab and backslash are escaped.
        for (int i = 0; i < original.length(); i++) {
            char ch = original.charAt(i);
            switch (ch) {
                case '\"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                default:
                    sb.append(ch);
            }

        }

    }

    /**
     * Unescapes a double quoted string from MonitorScript into a normal string.
     * This will unescape special expressions like escapes for tabs, newlines, quotes
     * and reverse solidus.
     * 
     * @param original The string to unescape, or <code>null</code>.
     * @return The unescaped string, or <code>null</code>.
     * @throws ParseException if an invalid escape sequence is found.
     */
    public static String getUnescapedString(String original) throws ParseException {
        if (null == original) {
            return null;
        }

        // Short circuit on most common case
        if (-1 == original.indexOf('\\')) {
            return original;
        }

        int original_length = original.length();
        char[] originalChars = original.toCharArray();
        StringBuilder buf = new StringBuilder(original_length);

        for (int i = 0; i < original_length; i++) {
            char ch = originalChars[i];
            switch (ch) {
                case '\\':
                    // The index advances past the escape character inside the condition, so the
                    // loop's own increment then skips the escaped character too.
                    if (++i < original_length) {
                        char esc = originalChars[i];
                        switch (esc) {
                            case '\\':
                                buf.append('\\');
                                break;
                            case 'n':
                                buf.append('\n');
                                break;
                            case 't':
                                buf.append('\t');
                                break;
                            case 'r':
                                buf.append('\r');
                                break;
                            case '\"':
                                buf.append('\"');
                                break;
                            default:
                                // The offset reported is the index of the character after the
                                // backslash, counted within this string.
                                throw new ParseException("Unknown Escape sequence", i);
                        }
                    } else {
                        // A single trailing backslash with nothing after it is kept as a literal
                        // backslash instead of failing.
                        buf.append(ch);
                    }
                    break;
                default:
                    buf.append(ch);
            }
        }

        return buf.toString();

    }

    /**
     * Unescapes a double quoted string from MonitorScript into a normal string.
     * This will unescape special expressions like escapes for tabs, newlines, quotes
     * and reverse solidus.
     * 
     * @param original The substring to unescape, or <code>null</code>.
     * @return The unescaped string, or <code>null</code>.
     * @throws ParseException if an invalid escape sequence is found.
     */
    public static String getUnescapedString(Substring original) throws ParseException {
        if (null == original) {
            return null;
        }

        // Short circuit on most common case
        if (-1 == original.indexOf('\\')) {
            return original.toString();
        }

        // Follows the same rules as the String overload, reading through the Substring's own
        // indices, which start at zero.
        int original_length = original.length();
        StringBuilder buf = new StringBuilder(original_length);

        for (int i = 0; i < original_length; i++) {
            char ch = original.charAt(i);
            switch (ch) {
                case '\\':
                    if (++i < original_length) {
                        char esc = original.charAt(i);
                        switch (esc) {
                            case '\\':
                                buf.append('\\');
                                break;
                            case 'n':
                                buf.append('\n');
                                break;
                            case 't':
                                buf.append('\t');
                                break;
                            case 'r':
                                buf.append('\r');
                                break;
                            case '\"':
                                buf.append('\"');
                                break;
                            default:
                                // As in the String overload, the offset is relative to the start
                                // of the Substring.
                                throw new ParseException("Unknown Escape sequence", i);
                        }
                    } else {
                        buf.append(ch);
                    }
                    break;
                default:
                    buf.append(ch);
            }
        }

        return buf.toString();

    }

    /**
     * Get the first (escaped MonitorScript) string Substring in the substring passed
     * in, including its enclosing quotes.
     * 
     * @param eventString The substring, starting with an opening quote.
     * @return The quoted string token, or the whole substring if no closing quote
     * is found.
     */
    public static Substring getNextStringTokenFrom(Substring eventString) {
        // Scanning starts at index 1 because index 0 is taken to be the opening quote and is never
        // checked.
        int pos = 0;

        char prevChar = (char) 0;
        char thisChar = (char) 0;
        boolean outstandingSlash = false;

        int eventString_length = eventString.length();
        // assume already a " at start
        pos++;

        for (; pos < eventString_length; pos++) {
            thisChar = eventString.charAt(pos);
            if (thisChar == '\\') {
                // A second backslash cancels an outstanding one
                if (prevChar == '\\' && outstandingSlash) {
                    outstandingSlash = false;
                } else {
                    outstandingSlash = true;
                }
            } else if (thisChar == '\"') {
                if ((outstandingSlash == false) || (prevChar != '\\')) {
                    // The returned token includes both quotes, e.g. for "ab" followed by more
                    // text, positions 0 to 3 are returned.
                    return eventString.substring(0, pos + 1);
                }
            }
            prevChar = thisChar;
        }

        // reach end so return event string
        return eventString;
    }

    /**
     * Get a given string inside a comment in MonitorScript, which allows it to be
     * inserted into a script or monitor file, but ignored by the compiler.
     * 
     * @param original The original string, or <code>null</code>.
     * @return String The commented string, wrapped in comment delimiters.
     */
    public static String getCommentedString(String original) {
        if (null == original) {
            return null;
        }

        // Replace each comment terminator with *//* so the rest stays commented
        return "/*\n\n" + original.replaceAll("[*][/]", "*//*") + "\n\n*/";
    }

    static final String SCENARIO_SERVICE_DATA_CHANNEL_SUFFIX = "Data";
    static final String SCENARIO_SERVICE_RAW_DATA_CHANNEL_SUFFIX = "Data.Raw";
    static final String SCENARIO_SERVICE_CONTROL_CHANNEL_SUFFIX = "Control";
    static final String SCENARIO_SERVICE_PACKAGE = "com.raldemex.scenario";

    /**
     * Returns true if the string is a valid identifier (does not contain whitespace,
     * is not a keyword).
     * 
     * @param s the string to check
     * @return <code>true</code> if the string matches the MonitorScript identifier
     * rules
     */
    public static boolean isValidMonitorScriptIdentifier(String s) {
        // Null and the empty string are never valid identifiers.
        if (s == null || s.length() == 0)
            return false;

        // Valid MonitorScript identifiers are [a-zA-Z$_][a-zA-Z$_0-9]*
        // optionally prefixed by #, which also allows keywords
        boolean hashed = false;
        if (s.charAt(0) == '#') {
            // A lone "#" has no name after it, so it is rejected.
            if (s.length() == 1) {
                return false;
            }

            s = s.substring(1);
            hashed = true;
        }

        // A keyword is valid only when written with "#"; the keyword check runs before the
        // character check, so "#select" passes.
        if (isKeywordOrReserved(s))
            return hashed;

        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // A digit is allowed anywhere except the first position, e.g. "a1" passes and "1a"
            // fails.
            if ( !( (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') ||
                    (ch >= '0' && ch <= '9' && i != 0) || ch == '_' || ch == '$')) {
                return false;
            }
        }

        return true;
    }

    /**
     * Helper method for making into valid monitorscript identifier.
     * 
     * @param s the string to convert
     * @param isScenario <code>true</code> if the string is the name of a scenario
     * @return the converted string
     */
    private static String makeIntoValidMonitorScriptIdentifier(String s, boolean isScenario) {
        StringBuilder buf = new StringBuilder();

        // Only ASCII letters are kept as they are, so accented or other non-ASCII letters are
        // encoded.
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);

            if ( (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') ||
                    (ch >= '0' && ch <= '9' && i != 0)) {
                buf.append(ch);
            } else if (ch == ' ') {
                buf.append('_');
            } else if (ch == '_') {
                // replace underscore with $_
                if (isScenario) {
                    buf.append("$_");
                } else {
                    buf.append(ch);
                }
            } else {
                // Encode as $ followed by the char code padded to four hex digits
                String hex = Integer.toHexString(ch);
                while (hex.length() < 4)
                    hex = '0' + hex;
                buf.append("$" + hex);
            }
        }

        String result = buf.toString();

        // If the result is a keyword, prefixing "$" makes it a plain identifier, e.g. "select"
        // becomes "$select".
        if (isKeywordOrReserved(result)) {
            return "$" + result;
        }

        return result;
    }

    /**
     * Converts string into a valid monitorscript identifier.
     * 
     * @param s the string to convert
     * @return the converted string
     */
    public static String makeIntoValidMonitorScriptIdentifier(String s) {
        // The public form always uses scenario mode, so underscores are always rewritten as "$_".
        return makeIntoValidMonitorScriptIdentifier(s, true);
    }

    /**
     * Checks whether the string is a MonitorScript keyword or reserved word.
     * 
     * @param s the string to check
     * @return <code>true</code> if the string is a keyword or reserved word
     */
    public static boolean isKeywordOrReserved(String s) {
        return MonitorScriptKeywords.isKeywordOrReserved(s);
    }

    /**
     * Get the MonitorScript package associated with a scenario.
     * 
     * @param scenarioName The name of the scenario.
     * @return The name of the package associated with the scenario.
     */
    public static String getScenarioPackage(String scenarioName) {
        // For example "My Scenario" becomes "Scenario_My_Scenario".
        return "Scenario_" + makeIntoValidMonitorScriptIdentifier(scenarioName);
    }

    /**
     * Get the MonitorScript channel associated with the control channel for a
     * scenario.
     * 
     * @param scenarioName The name of the scenario.
     * @return The name of the control channel associated with the scenario.
     */
    public static String getScenarioControlChannel(String scenarioName) {
        // For example "My Scenario" gives "Scenario_My_Scenario.Control".
        return getScenarioPackage(scenarioName) + "." + SCENARIO_SERVICE_CONTROL_CHANNEL_SUFFIX;
    }

    /**
     * Get the MonitorScript channel associated with the data channel for a scenario.
     * 
     * @param scenarioName The name of the scenario.
     * @return The name of the data channel associated with the scenario.
     */
    public static String getScenarioDataChannel(String scenarioName) {
        return getScenarioPackage(scenarioName) + "." + SCENARIO_SERVICE_DATA_CHANNEL_SUFFIX;
    }

    /**
     * Get the MonitorScript channel associated with the raw data channel for a
     * scenario.
     * 
     * @param scenarioName The name of the scenario.
     * @return The name of the raw data channel associated with the scenario.
     */
    public static String getScenarioRawDataChannel(String scenarioName) {
        return getScenarioPackage(scenarioName) + "." + SCENARIO_SERVICE_RAW_DATA_CHANNEL_SUFFIX;
    }

    /**
     * Get the MonitorScript channel name associated with the common channel for the
     * scenario service. (Currently this is the package name).
     * 
     * @return The name of the common channel for the scenario service.
     */
    public static String getScenarioServiceCommonChannel() {
        return SCENARIO_SERVICE_PACKAGE;
    }

    /**
     * Get the MonitorScript package name associated with the scenario service.
     * 
     * @return The name of the package associated with the scenario service.
     */
    public static String getScenarioServicePackage() {
        return SCENARIO_SERVICE_PACKAGE;
    }

    /**
     * The suffix added to the end of the scenario service package to generate the
     * control channel.
     * 
     * @return The suffix added to the end of the package to create the control
     * channel.
     */
    public static String getScenarioServiceControlChannelSuffix() {
        return SCENARIO_SERVICE_CONTROL_CHANNEL_SUFFIX;
    }

    /**
     * The suffix added to the end of the scenario service package to generate the
     * data channel.
     * 
     * @return The suffix added to the end of the package to create the data channel.
     */
    public static String getScenarioServiceDataChannelSuffix() {
        return SCENARIO_SERVICE_DATA_CHANNEL_SUFFIX;
    }

    /**
     * The suffix added to the end of the scenario service package to generate the
     * raw data channel.
     * 
     * @return The suffix added to the end of the package to create the raw data
     * channel.
     */
    public static String getScenarioServiceRawDataChannelSuffix() {
        return SCENARIO_SERVICE_RAW_DATA_CHANNEL_SUFFIX;
    }

    /**
     * Escape the given original string so it can be used in a value in a MonitorScript
     * query. This should ONLY be called on values, fields (strings that have normal
     * MonitorScript rules applied) should use the other functions in this class.
     * 
     * @param original String to escape, if null this method returns null.
     * @return the escaped String with all double quotes and backslashes escaped.
     */
    public static String queryEscapeValue(String original) {
        // Unlike getEscapedString, newlines and tabs are copied unchanged; only quotes and
        // backslashes are escaped.
        if ( (original == null)) {
            return null;
        }

        int original_length = original.length();
        char[] originalChars = original.toCharArray();
        StringBuilder buf = new StringBuilder(original_length * 2);

        for (int i = 0; i < original_length; i++) {
            char ch = originalChars[i];
            switch (ch) {
                case '\"':
                    buf.append("\\\"");
                    break;
                case '\\':
                    buf.append("\\\\");
                    break;
                default:
                    buf.append(ch);
            }
        }

        return buf.toString();
    }
}
