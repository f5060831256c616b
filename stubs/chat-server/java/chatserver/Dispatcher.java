package chatserver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

// The protocol: one method per stanza kind, called on the sending session's reader thread.
final class Dispatcher {

	static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
	static final String NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
	static final String NS_REGISTER = "jabber:iq:register";
	static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
	static final String NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session";
	static final String NS_ROSTER = "jabber:iq:roster";
	static final String NS_VCARD = "vcard-temp";

	private final ChatServer server;
	private final Random random = new Random();
	private final AtomicLong pushIds = new AtomicLong();

	Dispatcher(ChatServer server) {
		this.server = server;
	}

	// A stream header: ours, and the features for where the session is (before or after login).
	void streamOpened(Session s, Node header) {
		Node features = new Node("stream:features");
		if (s.user == null) {
			features.child("mechanisms", NS_SASL).child("mechanism").text("PLAIN");
			features.child("register", "http://jabber.org/features/iq-register");
		} else {
			features.child("bind", NS_BIND);
			features.child("session", NS_SESSION);
		}
		s.send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
				+ " from='" + ChatServer.DOMAIN + "' id='" + Long.toHexString(random.nextLong()) + "' version='1.0'>"
				+ features);
	}

	void stanza(Session s, Node stanza) {
		switch (stanza.name) {
		case "auth": auth(s, stanza); break;
		case "iq": iq(s, stanza); break;
		case "presence": presence(s, stanza); break;
		case "message": message(s, stanza); break;
		default: break; // nothing else is expected
		}
	}

	// SASL PLAIN: the text is base64("authzid\0username\0password").
	void auth(Session s, Node auth) {
		if (s.user != null) {
			return;
		}
		User user = null;
		if ("PLAIN".equals(auth.attr("mechanism"))) {
			try {
				String[] parts = new String(Base64.getMimeDecoder().decode(auth.text().trim()),
						StandardCharsets.UTF_8).split("\0", -1);
				User candidate = parts.length == 3 ? server.user(parts[1]) : null;
				if (candidate != null && candidate.password.equals(parts[2])) {
					user = candidate;
				}
			} catch (IllegalArgumentException e) {
				// not base64: refused below
			}
		}
		if (user == null) {
			s.send("<failure xmlns='" + NS_SASL + "'><not-authorized/></failure></stream:stream>");
			s.close();
			return;
		}
		s.user = user;
		s.send("<success xmlns='" + NS_SASL + "'/>");
	}

	// An iq goes to the handler of its child's namespace.
	void iq(Session s, Node iq) {
		String type = iq.attr("type");
		if (!"get".equals(type) && !"set".equals(type)) {
			return; // a result or error, e.g. for a roster push: nothing waits for it
		}
		Node child = iq.children.isEmpty() ? null : iq.children.get(0);
		String ns = child == null || child.xmlns() == null ? "" : child.xmlns();
		if (s.user == null) {
			if (ns.equals(NS_REGISTER) && type.equals("set")) {
				register(s, iq, child);
			} else {
				s.send(error(iq, null, "auth", "not-authorized"));
			}
			return;
		}
		switch (ns) {
		case NS_BIND: bind(s, iq, child); break;
		case NS_SESSION: s.send(result(iq)); break;
		case NS_ROSTER: roster(s, iq); break;
		case NS_VCARD: vcard(s, iq, child); break;
		default: s.send(error(iq, null, "cancel", "feature-not-implemented"));
		}
	}

	// In-band registration (before login) of username, password and the profile fields.
	void register(Session s, Node iq, Node query) {
		String username = query.findText("username");
		String password = query.findText("password");
		if (username == null || username.isEmpty() || password == null || password.isEmpty()
				|| username.contains("@") || username.contains("/")) {
			s.send(error(iq, "406", "modify", "not-acceptable"));
			return;
		}
		User user = new User(username, password);
		for (String key : User.PROFILE_KEYS) {
			user.set(key, query.findText(key));
		}
		if (!server.addUser(user)) {
			s.send(error(iq, "409", "cancel", "conflict"));
			return;
		}
		s.send(result(iq));
		pushRoster(user);
	}

	// Resource binding: the client's resource, or a generated one. A session already bound to the
	// same full JID is replaced (it gets a conflict stream error).
	void bind(Session s, Node iq, Node bind) {
		if (s.resource != null) {
			s.send(error(iq, null, "cancel", "not-allowed"));
			return;
		}
		String resource = bind.findText("resource");
		if (resource == null || resource.isBlank()) {
			resource = "chat" + Integer.toHexString(random.nextInt());
		}
		s.resource = resource.trim();
		Session old = server.bind(s);
		if (old != null) {
			old.streamError("conflict");
		}
		Node result = result(iq);
		result.child("bind", NS_BIND).child("jid").text(s.fullJid());
		s.send(result);
	}

	// The company roster: every other registered user.
	void roster(Session s, Node iq) {
		if (!"get".equals(iq.attr("type"))) {
			s.send(error(iq, null, "cancel", "feature-not-implemented"));
			return;
		}
		s.rosterRequested = true;
		Node result = result(iq);
		Node query = result.child("query", NS_ROSTER).attr("ver", server.rosterVersion());
		for (User user : server.users()) {
			if (user != s.user) {
				query.children.add(rosterItem(user));
			}
		}
		s.send(result);
	}

	// vCard get (own without 'to', anyone's with 'to') and set (own only).
	void vcard(Session s, Node iq, Node vcard) {
		String to = iq.attr("to");
		User target = to == null ? s.user : userOf(to);
		if ("get".equals(iq.attr("type"))) {
			if (target == null) {
				s.send(error(iq, null, "cancel", "item-not-found"));
				return;
			}
			Node result = result(iq).attr("from", to);
			result.children.add(target.toVCard());
			s.send(result);
			return;
		}
		if (target != s.user) {
			s.send(error(iq, null, "auth", "forbidden"));
			return;
		}
		if (s.user.applyVCard(vcard)) {
			server.rosterChanged();
			pushRoster(s.user);
		}
		s.send(result(iq));
	}

	// Presence: later issues (broadcast to the roster, rooms).
	void presence(Session s, Node presence) {
	}

	// Messages: later issues (1:1 and room messages, offline delivery).
	void message(Session s, Node message) {
	}

	// Tells every session that has asked for the roster (except the user's own) about a new or changed user.
	private void pushRoster(User changed) {
		String ver = server.rosterVersion();
		for (Session other : server.boundSessions()) {
			if (other.rosterRequested && other.user != changed) {
				Node push = new Node("iq").attr("type", "set").attr("id", "push" + pushIds.incrementAndGet())
						.attr("to", other.fullJid());
				push.child("query", NS_ROSTER).attr("ver", ver).children.add(rosterItem(changed));
				other.send(push);
			}
		}
	}

	private static Node rosterItem(User user) {
		String name = user.get("name");
		Node item = new Node("item").attr("jid", user.jid()).attr("name", name.isEmpty() ? null : name)
				.attr("subscription", "both");
		if (!user.get("group").isEmpty()) {
			item.child("group").text(user.get("group"));
		}
		return item;
	}

	// The user of a JID on this domain (a resource is ignored), or null.
	private User userOf(String jid) {
		int slash = jid.indexOf('/');
		String bare = slash < 0 ? jid : jid.substring(0, slash);
		int at = bare.indexOf('@');
		if (at < 0 || !bare.substring(at + 1).equals(ChatServer.DOMAIN)) {
			return null;
		}
		return server.user(bare.substring(0, at));
	}

	static Node result(Node iq) {
		return new Node("iq").attr("type", "result").attr("id", iq.attr("id"));
	}

	// <iq type='error'><error code='..' type='..'><condition xmlns='...stanzas'/></error></iq>; code may be null.
	static Node error(Node iq, String code, String type, String condition) {
		Node reply = new Node("iq").attr("type", "error").attr("id", iq.attr("id"));
		reply.child("error").attr("code", code).attr("type", type).child(condition, NS_STANZAS);
		return reply;
	}
}
