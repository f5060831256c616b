package chatserver;

import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

// The protocol: one method per stanza kind (rooms, files and votes in Rooms, Files and Votes), called
// on the sending session's reader thread. Stanzas for users go through deliver (stored while offline).
final class Dispatcher {

	static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
	static final String NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
	static final String NS_REGISTER = "jabber:iq:register";
	static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
	static final String NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session";
	static final String NS_ROSTER = "jabber:iq:roster";
	static final String NS_VCARD = "vcard-temp";
	static final String NS_DELAY = "urn:xmpp:delay";
	// The product's own extensions: the message's extra fields, read counts, files and votes.
	static final String NS_CHAT = "urn:peldalio:chat";

	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	private final ChatServer server;
	private final Random random = new Random();
	private final AtomicLong pushIds = new AtomicLong();
	// Held while a stanza is delivered or stored, and while a session becomes available and gets
	// what was stored, so that nothing is stored for a session that is just coming online.
	private final Object deliveryLock = new Object();
	final Rooms rooms;
	final Files files = new Files();
	final Votes votes;

	Dispatcher(ChatServer server) {
		this.server = server;
		this.rooms = new Rooms(this);
		this.votes = new Votes(this);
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
		if (s.resource == null && !ns.equals(NS_BIND)) {
			s.send(error(iq, null, "cancel", "not-allowed"));
			return;
		}
		switch (ns) {
		case NS_BIND: bind(s, iq, child); break;
		case NS_SESSION: s.send(result(iq)); break;
		case NS_ROSTER: roster(s, iq); break;
		case NS_VCARD: vcard(s, iq, child); break;
		case NS_REGISTER: passwordChange(s, iq, child); break;
		case Rooms.NS_MUC_OWNER: rooms.configure(s, iq, child); break;
		case Rooms.NS_MUC_ADMIN: rooms.admin(s, iq, child); break;
		case Rooms.NS_DISCO_INFO: rooms.info(s, iq); break;
		case NS_CHAT:
			if (child.name.equals("file")) {
				files.file(s, iq, child);
			} else if (child.name.equals("vote")) {
				votes.vote(s, iq, child);
			} else {
				s.send(error(iq, null, "cancel", "feature-not-implemented"));
			}
			break;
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

	// XEP-0077 password change on a logged-in stream: the username, if given, must be the session's.
	void passwordChange(Session s, Node iq, Node query) {
		if (!"set".equals(iq.attr("type"))) {
			s.send(error(iq, null, "cancel", "feature-not-implemented"));
			return;
		}
		String username = query.findText("username");
		String password = query.findText("password");
		if (username != null && !username.equals(s.user.username)) {
			s.send(error(iq, null, "cancel", "not-allowed"));
			return;
		}
		if (password == null || password.isEmpty()) {
			s.send(error(iq, null, "modify", "not-acceptable"));
			return;
		}
		s.user.password = password;
		s.send(result(iq));
	}

	// Presence: to a room (join or leave), or the session's own (no 'to'). Directed presence to
	// users and subscription requests are ignored: everybody is in everybody's roster.
	void presence(Session s, Node presence) {
		if (s.resource == null) {
			return;
		}
		String to = presence.attr("to");
		String type = presence.attr("type");
		if (to != null) {
			if (isRoom(to)) {
				rooms.presence(s, presence);
			}
		} else if (type == null) {
			available(s, presence);
		} else if (type.equals("unavailable")) {
			unavailable(s);
		}
	}

	// An available presence: broadcast to every other available session. The first one also
	// brings the others' presence and the stanzas stored while the user was offline.
	private void available(Session s, Node presence) {
		Node own = new Node("presence").attr("from", s.fullJid());
		own.children.addAll(presence.children);
		synchronized (deliveryLock) {
			s.presence = own;
			for (Session other : server.boundSessions()) {
				if (other != s && other.available) {
					other.send(own.copy().attr("to", other.fullJid()));
				}
			}
			if (s.available) {
				return;
			}
			for (Session other : server.boundSessions()) {
				if (other != s && other.available) {
					s.send(other.presence.copy().attr("to", s.fullJid()));
				}
			}
			s.available = true;
			for (String stanza : server.takeOffline(s.user.username)) {
				s.send(stanza);
			}
		}
	}

	private void unavailable(Session s) {
		synchronized (deliveryLock) {
			if (!s.available) {
				return;
			}
			s.available = false;
			for (Session other : server.boundSessions()) {
				if (other != s && other.available) {
					other.send(new Node("presence").attr("type", "unavailable").attr("from", s.fullJid())
							.attr("to", other.fullJid()));
				}
			}
		}
	}

	// Called once on the session's reader thread after it closed.
	void sessionEnded(Session s) {
		if (s.user != null && s.resource != null) {
			unavailable(s);
		}
	}

	// Messages: to a room (room messages, private messages, invitations) or to a user (chat, read counts).
	void message(Session s, Node message) {
		if (s.resource == null || message.attr("to") == null || "error".equals(message.attr("type"))) {
			return;
		}
		if (isRoom(message.attr("to"))) {
			rooms.message(s, message);
		} else {
			chat(s, message);
		}
	}

	// A message to a user goes to the user's available sessions, else it is stored.
	void chat(Session s, Node message) {
		User target = userOf(message.attr("to"));
		if (target == null) {
			s.send(messageError(message, "cancel", "service-unavailable"));
			return;
		}
		message.attr("from", s.fullJid());
		deliver(target, message);
	}

	// Sends the stanza (its 'to' set to the user's bare JID) to every available session of the
	// user; with none, it is stored with a delay stamp and sent after the user's next available
	// presence. The stanza is written out before this returns, so the caller may change it later.
	void deliver(User user, Node stanza) {
		stanza.attr("to", user.jid());
		synchronized (deliveryLock) {
			List<Session> sessions = availableSessions(user);
			if (sessions.isEmpty()) {
				Node stored = stanza.copy();
				stored.child("delay", NS_DELAY).attr("from", ChatServer.DOMAIN)
						.attr("stamp", ZonedDateTime.now(ZoneOffset.UTC).format(STAMP));
				server.storeOffline(user.username, stored.toString());
			}
			for (Session session : sessions) {
				session.send(stanza);
			}
		}
	}

	// Sends the stanza (its 'to' set to each session's full JID) to the user's available sessions
	// only: presence is never stored.
	void sendToAvailable(User user, Node stanza) {
		for (Session session : availableSessions(user)) {
			session.send(stanza.attr("to", session.fullJid()));
		}
	}

	private List<Session> availableSessions(User user) {
		List<Session> sessions = new ArrayList<>();
		for (Session session : server.sessionsByBareJid(user.jid())) {
			if (session.available) {
				sessions.add(session);
			}
		}
		return sessions;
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
	User userOf(String jid) {
		int slash = jid.indexOf('/');
		String bare = slash < 0 ? jid : jid.substring(0, slash);
		int at = bare.indexOf('@');
		if (at < 0 || !bare.substring(at + 1).equals(ChatServer.DOMAIN)) {
			return null;
		}
		return server.user(bare.substring(0, at));
	}

	// A user by username, or null.
	User user(String username) {
		return server.user(username);
	}

	static boolean isRoom(String jid) {
		int at = jid.indexOf('@');
		int slash = jid.indexOf('/');
		return at > 0 && (slash < 0 ? jid.substring(at + 1) : jid.substring(at + 1, slash))
				.equals(ChatServer.CONFERENCE_DOMAIN);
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

	// The message back to its sender as type error, with the condition.
	static Node messageError(Node message, String type, String condition) {
		Node reply = new Node("message").attr("type", "error").attr("id", message.attr("id"))
				.attr("from", message.attr("to"));
		reply.child("error").attr("type", type).child(condition, NS_STANZAS);
		return reply;
	}
}
