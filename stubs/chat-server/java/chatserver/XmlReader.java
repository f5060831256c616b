package chatserver;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

// Reads an XMPP stream from a socket, one top-level item at a time: the stream header, each whole
// stanza, the stream end. It reads only what the peer has sent (never waits for more than the current
// stanza), skips XML declarations (a restarted stream sends one again) and decodes the five named
// entities and character references. Comments, CDATA and DTDs are not XMPP and count as malformed.
final class XmlReader {

	// Returned by next() for </stream:stream>.
	static final Node STREAM_END = new Node("/stream:stream");
	static final String STREAM = "stream:stream";

	// Thrown for input that is not well-formed XML.
	static final class MalformedException extends IOException {
		private static final long serialVersionUID = 1L;

		MalformedException(String message) {
			super(message);
		}
	}

	private final Reader in;
	private final char[] buffer = new char[8192];
	private int position;
	private int length;

	XmlReader(InputStream in) {
		this.in = new InputStreamReader(in, StandardCharsets.UTF_8);
	}

	// The next top-level item: a stream header (a Node named "stream:stream" with its attributes),
	// a whole stanza, or STREAM_END. Throws EOFException when the peer closes the connection.
	Node next() throws IOException {
		while (true) {
			int c = read();
			if (c != '<') {
				continue; // whitespace between stanzas (keepalives)
			}
			c = peek();
			if (c == '?') {
				skipDeclaration();
			} else if (c == '/') {
				read();
				String name = readName();
				expectEnd();
				if (!name.equals(STREAM)) {
					throw new MalformedException("unexpected </" + name + ">");
				}
				return STREAM_END;
			} else {
				Node node = new Node(readName());
				boolean empty = readAttributes(node);
				if (!empty && !node.name.equals(STREAM)) {
					readContent(node);
				}
				return node;
			}
		}
	}

	// Reads text and children up to and including the end tag of this node.
	private void readContent(Node node) throws IOException {
		while (true) {
			int c = read();
			if (c == '&') {
				node.text.append(readEntity());
			} else if (c != '<') {
				node.text.append((char) c);
			} else if (peek() == '/') {
				read();
				String name = readName();
				expectEnd();
				if (!name.equals(node.name)) {
					throw new MalformedException("</" + name + "> closes <" + node.name + ">");
				}
				return;
			} else if (peek() == '?') {
				skipDeclaration();
			} else {
				Node child = new Node(readName());
				node.children.add(child);
				if (!readAttributes(child)) {
					readContent(child);
				}
			}
		}
	}

	// Reads the attributes after a start tag's name up to '>' or '/>'; true for an empty element.
	private boolean readAttributes(Node node) throws IOException {
		while (true) {
			skipSpace();
			int c = peek();
			if (c == '>') {
				read();
				return false;
			}
			if (c == '/') {
				read();
				expectEnd();
				return true;
			}
			String key = readName();
			skipSpace();
			if (read() != '=') {
				throw new MalformedException("no '=' after " + key);
			}
			skipSpace();
			int quote = read();
			if (quote != '\'' && quote != '"') {
				throw new MalformedException("unquoted value of " + key);
			}
			StringBuilder value = new StringBuilder();
			for (c = read(); c != quote; c = read()) {
				if (c == '<') {
					throw new MalformedException("'<' in value of " + key);
				}
				if (c == '&') {
					value.append(readEntity());
				} else {
					value.append((char) c);
				}
			}
			node.attributes.put(key, value.toString());
		}
	}

	private String readName() throws IOException {
		StringBuilder name = new StringBuilder();
		while (true) {
			int c = peek();
			if (c == '>' || c == '/' || c == '=' || c == '<' || c == '&' || c == '\'' || c == '"'
					|| Character.isWhitespace(c)) {
				break;
			}
			if (c == '!') {
				throw new MalformedException("comments, CDATA and DTDs are not allowed");
			}
			name.append((char) read());
		}
		if (name.length() == 0) {
			throw new MalformedException("missing name");
		}
		return name.toString();
	}

	// After '&': reads up to ';' and returns the character(s).
	private String readEntity() throws IOException {
		StringBuilder entity = new StringBuilder();
		for (int c = read(); c != ';'; c = read()) {
			if (entity.length() > 10) {
				throw new MalformedException("bad entity &" + entity);
			}
			entity.append((char) c);
		}
		String e = entity.toString();
		switch (e) {
		case "lt": return "<";
		case "gt": return ">";
		case "amp": return "&";
		case "quot": return "\"";
		case "apos": return "'";
		default:
			try {
				if (e.startsWith("#x")) {
					return new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
				}
				if (e.startsWith("#")) {
					return new String(Character.toChars(Integer.parseInt(e.substring(1))));
				}
			} catch (IllegalArgumentException ex) {
				// falls through to the error below
			}
			throw new MalformedException("unknown entity &" + e + ";");
		}
	}

	// After '<', with '?' next: skips through "?>".
	private void skipDeclaration() throws IOException {
		int previous = 0;
		for (int c = read(); !(previous == '?' && c == '>'); c = read()) {
			previous = c;
		}
	}

	private void expectEnd() throws IOException {
		skipSpace();
		if (read() != '>') {
			throw new MalformedException("expected '>'");
		}
	}

	private void skipSpace() throws IOException {
		while (Character.isWhitespace(peek())) {
			read();
		}
	}

	private int peek() throws IOException {
		if (position == length) {
			length = in.read(buffer); // blocks only until the peer has sent something
			position = 0;
			if (length <= 0) {
				length = 0;
				throw new EOFException();
			}
		}
		return buffer[position];
	}

	private int read() throws IOException {
		int c = peek();
		position++;
		return c;
	}
}
