/*
 * Builds XML elements for output only: add_tag appends a tag whose handle is its index and links
 * it under its parent, attributes keep insertion order, and encode_to_string writes a handle's
 * subtree recursively.
 */
package com.pridebex.androidilib;

import java.util.ArrayList;

// Builds small XML elements addressed by int handles; the first tag gets handle 0 and parent
// 0xFFFF means top level.
public class XmlIo {

	private static class Tag {
		String name;
		ArrayList<String[]> attribs = new ArrayList<String[]>();
		ArrayList<Integer> children = new ArrayList<Integer>();
	}

	private final ArrayList<Tag> tags = new ArrayList<Tag>();

	public int add_tag(int parent, String name) {
		Tag t = new Tag();
		t.name = name;
		tags.add(t);
		int h = tags.size() - 1;
		// The parent must already exist, since tags.get throws otherwise; with 0xFFFF the tag is
		// linked nowhere and is written only when passed to encode_to_string itself.
		if (parent != 0xFFFF) tags.get(parent).children.add(h);
		return h;
	}

	public void add_attrib(int tag, String name, String value) {
		tags.get(tag).attribs.add(new String[] { name, value });
	}

	public void add_attrib_bool(int tag, String name, boolean value) {
		add_attrib(tag, name, value ? "true" : "false");
	}

	// Appends the element and its subtree, e.g. <callback num="123" hw="dev1"/>.
	public void encode_to_string(int tag, StringBuilder out) {
		Tag t = tags.get(tag);
		out.append('<').append(t.name);
		for (String[] a : t.attribs) {
			out.append(' ').append(a[0]).append("=\"");
			// Only values are escaped; tag and attribute names are written as given.
			String v = a[1] == null ? "" : a[1];
			for (int i = 0; i < v.length(); i++) {
				char c = v.charAt(i);
				switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
				}
			}
			out.append('"');
		}
		if (t.children.isEmpty()) {
			out.append("/>");
			return;
		}
		out.append('>');
		for (int c : t.children) encode_to_string(c, out);
		out.append("</").append(t.name).append('>');
	}
}
