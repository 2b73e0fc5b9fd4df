package com.raldemex.net.httpserver.management;

import java.io.BufferedOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes JSON: the root map or list loses its name; inside a map, properties, maps and lists are
 * keyed by their names; inside a list, a property is written as its bare value and maps and lists
 * without names. All values are strings (null is written as "").
 */
public class JSONFormatter implements OutputFormatter
{
	private final Writer out;

	/** One entry per open map (true) or list (false), innermost first. */
	private final Deque<Boolean> inMap = new ArrayDeque<>();
	/** Whether the innermost open map or list already has an item, in step with inMap. */
	private final Deque<Boolean> hasItems = new ArrayDeque<>();

	public JSONFormatter(BufferedOutputStream os)
	{
		// Text is buffered in this writer and reaches os only when done() flushes; os is never
		// closed here.
		this.out = new OutputStreamWriter(os, StandardCharsets.UTF_8);
	}

	/** Writes the separator and, inside a map, the key of the next item. */
	private void startItem(String key) throws Exception
	{
		if (inMap.isEmpty()) return; // the root item
		// Writes a comma only before the second and later items, then marks the innermost
		// container as non-empty.
		if (hasItems.peek()) out.write(',');
		hasItems.pop();
		hasItems.push(true);
		// Inside a list the key is dropped, which is why supportsPropertyKeyInList() returns
		// false.
		if (inMap.peek()) {
			writeString(key);
			out.write(':');
		}
	}

	private void writeString(String s) throws Exception
	{
		if (s == null) s = "";
		out.write('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': out.write("\\\""); break;
			case '\\': out.write("\\\\"); break;
			case '\n': out.write("\\n"); break;
			case '\r': out.write("\\r"); break;
			case '\t': out.write("\\t"); break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029') out.write(String.format("\\u%04x", (int) c));
				else out.write(c);
			}
		}
		out.write('"');
	}

	private void open(String name, boolean map) throws Exception
	{
		startItem(name);
		out.write(map ? '{' : '[');
		// Pushed only after startItem, so the new map or list counts as an item of the enclosing
		// one, not of itself.
		inMap.push(map);
		hasItems.push(false);
	}

	private void close() throws Exception
	{
		// Every startMap or startList needs a matching end call; an extra end pops an empty deque,
		// which throws.
		boolean map = inMap.pop();
		hasItems.pop();
		out.write(map ? '}' : ']');
	}

	@Override
	public void appendProperty(String key, String value) throws Exception
	{
		startItem(key);
		writeString(value);
	}

	@Override
	public void startMap(String type) throws Exception
	{
		open(type, true);
	}

	@Override
	public void endMap() throws Exception
	{
		close();
	}

	@Override
	public void startList(String type) throws Exception
	{
		open(type, false);
	}

	@Override
	public void endList() throws Exception
	{
		close();
	}

	@Override
	public void done() throws Exception
	{
		out.flush();
	}

	@Override
	public boolean supportsPropertyKeyInList()
	{
		return false;
	}
}
