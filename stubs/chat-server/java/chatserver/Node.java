package chatserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// An XML element of a stanza: name (with its prefix, e.g. "stream:features"), attributes in order,
// child elements and text. toString() gives the escaped XML.
final class Node {

	final String name;
	final Map<String, String> attributes = new LinkedHashMap<>();
	final List<Node> children = new ArrayList<>();
	final StringBuilder text = new StringBuilder();

	Node(String name) {
		this.name = name;
	}

	// Sets an attribute (a null value is left out) and returns this node.
	Node attr(String key, String value) {
		if (value != null) {
			attributes.put(key, value);
		}
		return this;
	}

	String attr(String key) {
		return attributes.get(key);
	}

	// Adds and returns a new child element.
	Node child(String name) {
		Node child = new Node(name);
		children.add(child);
		return child;
	}

	Node child(String name, String xmlns) {
		return child(name).attr("xmlns", xmlns);
	}

	// Appends text (null is left out) and returns this node.
	Node text(String value) {
		if (value != null) {
			text.append(value);
		}
		return this;
	}

	String text() {
		return text.toString();
	}

	// The first child with this name, or null.
	Node find(String name) {
		for (Node child : children) {
			if (child.name.equals(name)) {
				return child;
			}
		}
		return null;
	}

	// The text of the first child with this name, or null when there is no such child.
	String findText(String name) {
		Node child = find(name);
		return child == null ? null : child.text();
	}

	String xmlns() {
		return attr("xmlns");
	}

	// A copy with its own attributes and child list (the children themselves are shared).
	Node copy() {
		Node copy = new Node(name);
		copy.attributes.putAll(attributes);
		copy.children.addAll(children);
		copy.text.append(text);
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		write(out);
		return out.toString();
	}

	private void write(StringBuilder out) {
		out.append('<').append(name);
		for (Map.Entry<String, String> a : attributes.entrySet()) {
			out.append(' ').append(a.getKey()).append("='").append(escape(a.getValue())).append('\'');
		}
		if (children.isEmpty() && text.length() == 0) {
			out.append("/>");
			return;
		}
		out.append('>').append(escape(text.toString()));
		for (Node child : children) {
			child.write(out);
		}
		out.append("</").append(name).append('>');
	}

	static String escape(String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '\'': out.append("&apos;"); break;
			case '"': out.append("&quot;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
