package kr.peldalio.conversations.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// A plain XML element: a name, attributes in insertion order, child elements and text content.
// toString() gives the escaped XML text, e.g. <select><choiceNum>1</choiceNum></select>.
public class Element {

	private final String name;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final List<Element> children = new ArrayList<>();
	private String content;

	public Element(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Element addChild(Element child) {
		children.add(child);
		return child;
	}

	// Adds and returns a new child, e.g. iq.addChild("query", "jabber:iq:roster").
	public Element addChild(String name) {
		return addChild(new Element(name));
	}

	public Element addChild(String name, String namespace) {
		return addChild(new Element(name)).setAttribute("xmlns", namespace);
	}

	public List<Element> getChildren() {
		return children;
	}

	// Returns the first child with this name, or null.
	public Element findChild(String name) {
		for (Element child : children) {
			if (child.name.equals(name)) {
				return child;
			}
		}
		return null;
	}

	// Returns the first child with this name and xmlns attribute, or null.
	public Element findChild(String name, String namespace) {
		for (Element child : children) {
			if (child.name.equals(name) && namespace.equals(child.getAttribute("xmlns"))) {
				return child;
			}
		}
		return null;
	}

	// The text of the first child with this name, "" when the child or its text is missing.
	public String findChildContent(String name) {
		final Element child = findChild(name);
		return child == null || child.content == null ? "" : child.content;
	}

	public Element setContent(String content) {
		this.content = content;
		return this;
	}

	public String getContent() {
		return content;
	}

	public Element setAttribute(String name, String value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
		return this;
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public String toString() {
		final StringBuilder xml = new StringBuilder();
		xml.append('<').append(name);
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			xml.append(' ').append(attribute.getKey()).append("=\"")
					.append(escape(attribute.getValue())).append('"');
		}
		if (content == null && children.isEmpty()) {
			return xml.append("/>").toString();
		}
		xml.append('>');
		// Text comes before the children; an element of this protocol has one or the other.
		if (content != null) {
			xml.append(escape(content));
		}
		for (Element child : children) {
			xml.append(child.toString());
		}
		return xml.append("</").append(name).append('>').toString();
	}

	private static String escape(String text) {
		final StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			switch (c) {
				case '&':
					escaped.append("&amp;");
					break;
				case '<':
					escaped.append("&lt;");
					break;
				case '>':
					escaped.append("&gt;");
					break;
				case '"':
					escaped.append("&quot;");
					break;
				case '\'':
					escaped.append("&apos;");
					break;
				default:
					escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
