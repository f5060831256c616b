package kr.peldalio.conversations.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

// Reads an XMPP stream from the socket one stanza at a time: each direct child of
// <stream:stream> comes back as a whole Element. Namespaces are not processed, so names keep
// their prefix ("stream:features") and xmlns stays an attribute, as Element writes them.
public class XmlReader {

	private static final String STREAM = "stream:stream";

	private final InputStream in;
	private XmlPullParser parser;

	public XmlReader(final InputStream in) throws IOException {
		this.in = in;
		reset();
	}

	// Starts a new parser on the same stream; needed after a stream restart (SASL success),
	// because the server's new header begins a new XML document.
	public void reset() throws IOException {
		try {
			parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (final XmlPullParserException e) {
			throw new IOException(e);
		}
	}

	// Blocks until the next stanza is complete. The stream header is skipped; returns null at
	// </stream:stream> or when the server closes the stream.
	public Element readElement() throws IOException {
		try {
			while (true) {
				final int event = parser.next();
				if (event == XmlPullParser.START_TAG) {
					if (!STREAM.equals(parser.getName())) {
						return readTree();
					}
				} else if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT) {
					return null;
				}
			}
		} catch (final XmlPullParserException e) {
			throw new IOException(e);
		}
	}

	// The parser is on a start tag: reads up to its end tag.
	private Element readTree() throws IOException, XmlPullParserException {
		final Element element = new Element(parser.getName());
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			element.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		final StringBuilder text = new StringBuilder();
		while (true) {
			final int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				element.addChild(readTree());
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.END_TAG) {
				break;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new IOException("stream ended inside <" + element.getName() + ">");
			}
		}
		// Text of an element without children; whitespace between children is dropped.
		if (text.length() > 0 && element.getChildren().isEmpty()) {
			element.setContent(text.toString());
		}
		return element;
	}
}
