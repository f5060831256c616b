package kr.peldalio.conversations;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// A second user of the chat server stand-in for the tests: a raw socket client, no Android.
// Peer.join(port, "lee", "이영희") registers lee (password "pw"; kept when taken already), logs in
// and sends the initial presence. send("kim", "안녕", "emoji", "e01.png", "seq", "3") sends a chat
// message with extra fields (a JID without '@' gets the server's domain); sendRead sends a read
// count, vote a vote request, upload/download a photo or video. waitForMessage() gives the oldest <message> not taken yet as a map:
// its attributes (from, to, id, type), body and each extra field by name, before/after of a read
// count, stamp of a delay, error (the condition) and xml (the stanza).
public final class Peer implements Closeable {

	public static final String DOMAIN = "openfire.chat.example";

	private final Socket socket;
	private final Writer out;
	// Received and not taken yet by next (guarded by itself).
	private final List<String> pending = new LinkedList<>();
	// Every stanza received, in order.
	public final List<String> received = new CopyOnWriteArrayList<>();
	private int ids = 0;
	private String user;

	private Peer(final int port) throws IOException {
		socket = new Socket("127.0.0.1", port);
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		final Thread reader = new Thread(this::read);
		reader.setDaemon(true);
		reader.start();
	}

	public static Peer join(final int port, final String id, final String name) throws Exception {
		final Peer peer = new Peer(port);
		peer.user = id;
		peer.header();
		peer.raw("<iq type='set' id='r1'><query xmlns='jabber:iq:register'><username>" + id
				+ "</username><password>pw</password><name>" + escape(name) + "</name></query></iq>");
		peer.next("<iq");
		peer.raw("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + Base64.getEncoder()
				.encodeToString(("\0" + id + "\0pw").getBytes(StandardCharsets.UTF_8)) + "</auth>");
		if (!peer.next("<").startsWith("<success")) {
			throw new IOException(id + ": login refused");
		}
		peer.header();
		peer.raw("<iq type='set' id='b1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>mobile</resource></bind></iq>");
		peer.next("<iq");
		peer.raw("<presence/>");
		return peer;
	}

	public void send(final String to, final String body, final String... extras) throws IOException {
		final StringBuilder extra = new StringBuilder();
		for (int i = 0; i + 1 < extras.length; i += 2) {
			extra.append('<').append(extras[i]).append('>').append(escape(extras[i + 1])).append("</").append(extras[i]).append('>');
		}
		raw("<message type='chat' id='p" + (++ids) + "' to='" + jid(to) + "'><body>" + escape(body)
				+ "</body><extra xmlns='urn:peldalio:chat'>" + extra + "</extra></message>");
	}

	public void sendRead(final String to, final long before, final long after) throws IOException {
		raw("<message type='chat' to='" + jid(to) + "'><read xmlns='urn:peldalio:chat' before='" + before
				+ "' after='" + after + "'/></message>");
	}

	// A vote request (action create, get, detail, choice or delete; seq may be null) with the
	// inner elements; returns the server's answer (the next iq).
	public String vote(final String action, final String seq, final String inner) throws Exception {
		final String type = action.equals("get") || action.equals("detail") ? "get" : "set";
		raw("<iq type='" + type + "' id='v" + (++ids) + "'><vote xmlns='urn:peldalio:chat' action='" + action + "'"
				+ (seq == null ? "" : " seq='" + seq + "'") + ">" + inner + "</vote></iq>");
		return next("<iq");
	}

	// A photo or video uploaded as the app's sendImage does (type image or video); its file id.
	public String upload(final String name, final String type, final byte[] data) throws Exception {
		raw("<iq type='set' id='f" + (++ids) + "'><file xmlns='urn:peldalio:chat' name='" + escape(name)
				+ "' type='" + type + "'>" + Base64.getEncoder().encodeToString(data) + "</file></iq>");
		final Matcher id = Pattern.compile("<file [^>]*\\bid=['\"]([^'\"]+)").matcher(next("<iq"));
		return id.find() ? id.group(1) : null;
	}

	// The bytes of the file with the id, as a receiver fetches them.
	public byte[] download(final String id) throws Exception {
		raw("<iq type='get' id='f" + (++ids) + "'><file xmlns='urn:peldalio:chat' id='" + id + "'/></iq>");
		final Matcher data = Pattern.compile("<file [^>]*>([^<]*)</file>").matcher(next("<iq"));
		return data.find() ? Base64.getMimeDecoder().decode(data.group(1)) : null;
	}

	// Rooms (members need no join): members asks the room for its members' JIDs, a room message
	// is of type groupchat, leaving is presence unavailable.
	public List<String> members(final String room) throws Exception {
		raw("<iq type='get' id='m" + (++ids) + "' to='" + room
				+ "'><query xmlns='http://jabber.org/protocol/muc#admin'/></iq>");
		final List<String> members = new LinkedList<>();
		final Matcher jid = Pattern.compile("jid='([^']+)'").matcher(next("<iq"));
		while (jid.find()) {
			members.add(jid.group(1));
		}
		return members;
	}

	public void sendRoom(final String room, final String body, final long seq) throws IOException {
		raw("<message type='groupchat' id='p" + (++ids) + "' to='" + room + "'><body>" + escape(body)
				+ "</body><extra xmlns='urn:peldalio:chat'><seq>" + seq + "</seq></extra></message>");
	}

	public void leaveRoom(final String room) throws IOException {
		raw("<presence type='unavailable' to='" + room + "/" + user + "'/>");
	}

	public synchronized void raw(final String xml) throws IOException {
		out.write(xml);
		out.flush();
	}

	// The oldest <message> not taken yet, waiting up to 10 s; fails without one.
	public Map<String, String> waitForMessage() throws Exception {
		final String xml = next("<message");
		final Map<String, String> map = new HashMap<>();
		map.put("xml", xml);
		attributes(xml.substring(0, xml.indexOf('>')), map);
		// then the fields and the attributes of <read> and <delay> that the message has not
		final Matcher field = Pattern.compile("<(\\w+)(?: [^>]*)?>([^<]*)</\\1>|<(\\w+)()/>").matcher(xml);
		while (field.find()) {
			map.putIfAbsent(field.group(1) != null ? field.group(1) : field.group(3),
					unescape(field.group(1) != null ? field.group(2) : ""));
		}
		final Matcher tag = Pattern.compile("<(read|delay) [^>]*>").matcher(xml);
		while (tag.find()) {
			attributes(tag.group(), map);
		}
		final Matcher error = Pattern.compile("<error[^>]*><([\\w-]+)").matcher(xml);
		if (error.find()) {
			map.put("error", error.group(1));
		}
		return map;
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}

	private void header() throws Exception {
		raw("<?xml version='1.0'?><stream:stream to='" + DOMAIN + "' xmlns='jabber:client'"
				+ " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
		next("<stream:features");
	}

	// Takes the oldest stanza not taken yet that starts with the prefix, waiting up to 10 s; the
	// others stay. Fails without one.
	public String next(final String prefix) throws Exception {
		final long end = System.currentTimeMillis() + 10000;
		synchronized (pending) {
			while (true) {
				for (final Iterator<String> i = pending.iterator(); i.hasNext();) {
					final String stanza = i.next();
					if (stanza.startsWith(prefix)) {
						i.remove();
						return stanza;
					}
				}
				if (System.currentTimeMillis() >= end) {
					throw new AssertionError("no " + prefix + " in 10 s; received " + received);
				}
				pending.wait(Math.max(1, end - System.currentTimeMillis()));
			}
		}
	}

	// Cuts the stream into its top-level elements (the server escapes '>' in text and attributes).
	private void read() {
		try {
			final Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
			final StringBuilder stanza = new StringBuilder();
			int depth = 0;
			int c;
			while ((c = in.read()) != -1) {
				if (c != '<') {
					stanza.append(depth > 0 ? String.valueOf((char) c) : "");
					continue;
				}
				final StringBuilder tag = new StringBuilder("<");
				while ((c = in.read()) != -1 && c != '>') {
					tag.append((char) c);
				}
				final String t = tag.append('>').toString();
				if (t.startsWith("<?") || t.startsWith("<stream:stream") || t.startsWith("</stream:stream")) {
					continue;
				}
				stanza.append(t);
				depth += t.startsWith("</") ? -1 : t.endsWith("/>") ? 0 : 1;
				if (depth == 0) {
					received.add(stanza.toString());
					synchronized (pending) {
						pending.add(stanza.toString());
						pending.notifyAll();
					}
					stanza.setLength(0);
				}
			}
		} catch (final IOException e) {
			// closed
		}
	}

	private static void attributes(final String tag, final Map<String, String> map) {
		final Matcher attribute = Pattern.compile("(\\w+)=['\"]([^'\"]*)['\"]").matcher(tag);
		while (attribute.find()) {
			map.putIfAbsent(attribute.group(1), unescape(attribute.group(2)));
		}
	}

	private static String jid(final String id) {
		return id.contains("@") ? id : id + "@" + DOMAIN;
	}

	private static String escape(final String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String unescape(final String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'")
				.replace("&quot;", "\"").replace("&amp;", "&");
	}
}
