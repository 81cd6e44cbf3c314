/*
 * Holds JSON as a flat list of nodes, where a handle is a node's index and each container lists
 * its children's handles in insertion order. decode fills the list through the recursive
 * parseValue, the add_ methods build it under a parent handle, and the get_ methods look members
 * up through find. encode writes only the first top-level node, and handles stay valid until the
 * next decode clears the list.
 */
package com.pridebex.androidilib;

import java.util.ArrayList;

// A small JSON document whose nodes are addressed by int handles. 0xFFFF as a parent means the
// top level, and as a result it means "not present".
public class JsonIo {

	private static final int NONE = 0xFFFF;
	private static final int OBJECT = 0, ARRAY = 1, STRING = 2, NUMBER = 3, BOOL = 4, NULL = 5;

	/**
	 * name is the member name inside an object, null for array elements and the root; value is the
	 * literal text of a scalar and stays null for containers and JSON null.
	 */
	private static class Node {
		int kind;
		String name;
		String value;
		ArrayList<Integer> children = new ArrayList<Integer>();
	}

	private final ArrayList<Node> nodes = new ArrayList<Node>();
	/**
	 * A successful decode leaves one handle here, and encode writes only the first.
	 */
	private final ArrayList<Integer> top = new ArrayList<Integer>();

	private String text;
	private int pos;

	// Parses text, replacing the previous content. On bad text the document stays empty.
	public boolean decode(String text) {
		nodes.clear();
		top.clear();
		this.text = text;
		pos = 0;
		// The final skipSpace must reach the end, so anything after the root value, as in "{} x",
		// fails.
		boolean ok = parseValue(NONE, null) && skipSpace() == this.text.length();
		this.text = null;
		if (!ok) {
			// A failed parse may already have added nodes for the part it read; clearing keeps
			// handles from pointing into a half-built tree.
			nodes.clear();
			top.clear();
		}
		return ok;
	}

	public int get_object(int base, String name) {
		int h = find(base, 0, name);
		return h != NONE && nodes.get(h).kind == OBJECT ? h : NONE;
	}

	public String get_string(int base, String name) {
		int h = find(base, 0, name);
		return h != NONE && nodes.get(h).kind == STRING ? nodes.get(h).value : null;
	}

	// Text of a scalar: string content, number literal, "true" or "false". With name null, the
	// element index of base.
	public String get_value(int base, int index, String name) {
		int h = find(base, index, name);
		if (h == NONE) return null;
		int kind = nodes.get(h).kind;
		// A JSON null and a missing member both give null.
		return kind == STRING || kind == NUMBER || kind == BOOL ? nodes.get(h).value : null;
	}

	// base 0xFFFF creates the top level; name is null for array elements and the top level.
	public int add_object(int base, String name) {
		return add(base, name, OBJECT, null);
	}

	public int add_array(int base, String name) {
		return add(base, name, ARRAY, null);
	}

	// A null value (e.g. an empty Cursor column) adds nothing.
	public void add_string(int base, String name, String value) {
		if (value != null) add(base, name, STRING, value);
	}

	public void add_unsigned(int base, String name, long value) {
		add(base, name, NUMBER, Long.toString(value));
	}

	public void add_bool(int base, String name, boolean value) {
		add(base, name, BOOL, value ? "true" : "false");
	}

	// Appends the top level as compact JSON, members in insertion order.
	public void encode(StringBuilder out) {
		if (!top.isEmpty()) encodeNode(top.get(0), out);
	}

	private ArrayList<Integer> children(int base) {
		if (base == NONE) return top;
		// An unknown handle gives null, so lookups and adds on it return NONE instead of throwing.
		if (base < 0 || base >= nodes.size()) return null;
		return nodes.get(base).children;
	}

	// The index-th child of base whose name matches (null matches any).
	private int find(int base, int index, String name) {
		// With duplicate names, index picks among them: in {"a":1,"a":2}, index 0 finds the first
		// and 1 the second; get_object and get_string always take the first.
		ArrayList<Integer> list = children(base);
		if (list == null) return NONE;
		for (int h : list) {
			if (name == null || name.equals(nodes.get(h).name)) {
				if (index-- == 0) return h;
			}
		}
		return NONE;
	}

	private int add(int base, String name, int kind, String value) {
		ArrayList<Integer> list = children(base);
		if (list == null) return NONE;
		Node n = new Node();
		n.kind = kind;
		n.name = name;
		n.value = value;
		nodes.add(n);
		int h = nodes.size() - 1;
		list.add(h);
		return h;
	}

	/**
	 * Numbers and booleans are written from their stored text, so "-0.5e+3" comes back unchanged.
	 */
	private void encodeNode(int h, StringBuilder out) {
		Node n = nodes.get(h);
		if (n.kind == OBJECT || n.kind == ARRAY) {
			out.append(n.kind == OBJECT ? '{' : '[');
			for (int i = 0; i < n.children.size(); i++) {
				int c = n.children.get(i);
				if (i > 0) out.append(',');
				if (n.kind == OBJECT) {
					// A null name becomes "", so a nameless child of an object is written as
					// "":value.
					encodeString(nodes.get(c).name, out);
					out.append(':');
				}
				encodeNode(c, out);
			}
			out.append(n.kind == OBJECT ? '}' : ']');
		}
		else if (n.kind == STRING) encodeString(n.value, out);
		else if (n.kind == NULL) out.append("null");
		else out.append(n.value);
	}

	private static void encodeString(String s, StringBuilder out) {
		if (s == null) s = "";
		out.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': out.append("\\\""); break;
			case '\\': out.append("\\\\"); break;
			case '\b': out.append("\\b"); break;
			case '\f': out.append("\\f"); break;
			case '\n': out.append("\\n"); break;
			case '\r': out.append("\\r"); break;
			case '\t': out.append("\\t"); break;
			default:
				if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
				else out.append(c);
			}
		}
		out.append('"');
	}

	private int skipSpace() {
		while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) pos++;
		return pos;
	}

	private boolean parseValue(int base, String name) {
		if (skipSpace() >= text.length()) return false;
		char c = text.charAt(pos);
		if (c == '{' || c == '[') {
			boolean object = c == '{';
			char end = object ? '}' : ']';
			int h = add(base, name, object ? OBJECT : ARRAY, null);
			pos++;
			// A closing bracket right away means no members; otherwise "[]" would parse "]" as a
			// value and fail.
			if (skipSpace() < text.length() && text.charAt(pos) == end) {
				pos++;
				return true;
			}
			while (true) {
				String member = null;
				if (object) {
					if (skipSpace() >= text.length() || text.charAt(pos) != '"') return false;
					member = parseString();
					if (member == null || skipSpace() >= text.length() || text.charAt(pos) != ':') return false;
					pos++;
				}
				if (!parseValue(h, member) || skipSpace() >= text.length()) return false;
				// After each member only the closing bracket or a comma may follow, so "[1 2]"
				// fails, and "[1,]" fails when "]" is parsed as a value.
				c = text.charAt(pos++);
				if (c == end) return true;
				if (c != ',') return false;
			}
		}
		if (c == '"') {
			String s = parseString();
			if (s == null) return false;
			add(base, name, STRING, s);
			return true;
		}
		// Only the prefix is matched, so "truex" adds true and then fails on the x in the caller.
		if (text.startsWith("true", pos) || text.startsWith("false", pos)) {
			String s = c == 't' ? "true" : "false";
			pos += s.length();
			add(base, name, BOOL, s);
			return true;
		}
		if (text.startsWith("null", pos)) {
			pos += 4;
			add(base, name, NULL, null);
			return true;
		}
		// "01" parses as 0 and leaves "1", which the caller rejects; "-" and ".5" fail here
		// because no digit follows.
		int start = pos;
		if (c == '-') pos++;
		// no leading zeros: a "0" ends the integer part
		if (pos < text.length() && text.charAt(pos) == '0') pos++;
		else if (digits() == 0) return false;
		if (pos < text.length() && text.charAt(pos) == '.') {
			pos++;
			if (digits() == 0) return false;
		}
		if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
			pos++;
			if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) pos++;
			if (digits() == 0) return false;
		}
		add(base, name, NUMBER, text.substring(start, pos));
		return true;
	}

	private int digits() {
		int start = pos;
		while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') pos++;
		return pos - start;
	}

	// Reads a string starting at the opening quote; null if malformed.
	private String parseString() {
		StringBuilder sb = new StringBuilder();
		pos++;
		while (pos < text.length()) {
			char c = text.charAt(pos++);
			if (c == '"') return sb.toString();
			if (c < 0x20) return null;
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			if (pos >= text.length()) return null;
			c = text.charAt(pos++);
			switch (c) {
			case '"': case '\\': case '/': sb.append(c); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'u':
				if (pos + 4 > text.length()) return null;
				int u = 0;
				for (int i = 0; i < 4; i++) {
					int d = Character.digit(text.charAt(pos++), 16);
					if (d < 0) return null;
					u = u * 16 + d;
				}
				// surrogate pairs come as two escapes and join in the String
				sb.append((char) u);
				break;
			default: return null;
			}
		}
		return null;
	}
}
