/*
 * A small in-memory stand-in for the company's Openfire server (domain openfire.chat.example), for
 * development and tests. Plain Java 17, no libraries. It speaks just the XMPP the app's client sends,
 * over plain TCP (no TLS), and keeps everything in memory (lost on stop): users, sessions, stored
 * offline stanzas, rooms (Rooms), files (Files) and votes (Votes).
 *
 * Stanzas it understands (one method per kind in Dispatcher, Rooms, Files, Votes):
 * - stream header <stream:stream>: answered with a header and the features (before login: SASL PLAIN and
 *   in-band registration; after login: bind and session); </stream:stream>: answered with </stream:stream>, closed.
 * - iq set jabber:iq:register before login: registers username, password and the profile fields name, group,
 *   team, position, phone, tel, email; error 409 conflict for a taken username, 406 not-acceptable for a
 *   missing username/password or a username with '@' or '/'.
 * - <auth mechanism='PLAIN'> (urn:ietf:params:xml:ns:xmpp-sasl): <success/>, or <failure><not-authorized/>
 *   and the stream is closed.
 * - iq set urn:ietf:params:xml:ns:xmpp-bind (the client's resource or a generated one; a second session with
 *   the same full JID replaces the first, which gets a conflict stream error), iq set
 *   urn:ietf:params:xml:ns:xmpp-session.
 * - iq get jabber:iq:roster: every other registered user (name, group) with a ver that changes when a user
 *   registers or changes name or group; such a change is pushed (iq set jabber:iq:roster) to the sessions
 *   that have asked for the roster.
 * - iq get vcard-temp (own without 'to', others' with to='user@openfire.chat.example'), iq set vcard-temp
 *   (own: replaces the fields given).
 * - iq set jabber:iq:register after login: password change (XEP-0077); the username, if given, must be
 *   the session's (else not-allowed), an empty password is not-acceptable.
 * - <presence/> (no 'to'): the session becomes available; broadcast to every other available session,
 *   which send theirs back; the first one also flushes the stanzas stored while the user was offline
 *   (each with <delay xmlns='urn:xmpp:delay' stamp=..>). type unavailable, or closing: broadcast as
 *   unavailable. Directed presence to users and subscription types: ignored.
 * - <message type='chat' to='user@openfire.chat.example'> (body, <extra xmlns='urn:peldalio:chat'> with
 *   the message's fields, or <read xmlns='urn:peldalio:chat' before after/>): passed to the user's
 *   available sessions with from = the sender's full JID, else stored; an unknown user gives a message
 *   error service-unavailable.
 * - rooms (XEP-0045, Rooms): presence to room@conference.openfire.chat.example/nick joins (a new room is
 *   created with the joiner as owner) and answers the member list; a members-only room refuses
 *   non-members (407 registration-required); type unavailable leaves (the members are told). Members
 *   stay members while offline. <message type='groupchat' to=room> goes to every other member (stored
 *   while offline) from room/nick; type chat to room/nick goes to that member; muc#user <invite to=..>
 *   makes the invitee a member and forwards the invitation. iq set muc#owner (owners): the room
 *   configuration form; iq set muc#admin: affiliations owner/admin/member/none; iq get muc#admin: the
 *   members with an affiliation; iq get disco#info to a room (anyone): the features muc_membersonly or
 *   muc_open and muc_nonanonymous or muc_semianonymous (whois anyone). The nick is always the username.
 * - iq <file xmlns='urn:peldalio:chat'> (Files): set uploads a Base64 file and answers its id, get
 *   downloads it.
 * - iq <vote xmlns='urn:peldalio:chat' action=create|get|detail|choice|delete> (Votes); a deleted vote
 *   is told to the users who fetched or chose it with a message <vote action='deleted' seq=..>.
 * - any other iq get/set: error feature-not-implemented; iq result/error from the client: ignored.
 *
 * Start: java chatserver.ChatServer [port] (default 5222; see README.md). -Dchatserver.log=true prints the
 * stanzas. Tests: new ChatServer(0).start(), getPort(), stop().
 */
package chatserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ChatServer {

	public static final String DOMAIN = "openfire.chat.example";
	public static final String CONFERENCE_DOMAIN = "conference." + DOMAIN;
	static final boolean LOG = Boolean.getBoolean("chatserver.log");

	private final int requestedPort;
	private ServerSocket serverSocket;
	private Thread acceptThread;
	final Dispatcher dispatcher = new Dispatcher(this);

	// Registered users by username, in the order they registered (guarded by this).
	private final Map<String, User> users = new LinkedHashMap<>();
	private int rosterVersion = 1;

	// Stanzas kept for users who had no available session, by username, oldest first (guarded by this).
	private final Map<String, List<String>> offline = new HashMap<>();

	// Every open connection, and the bound ones by full JID and by bare JID.
	private final Set<Session> connections = ConcurrentHashMap.newKeySet();
	private final Map<String, Session> sessionsByFullJid = new ConcurrentHashMap<>();
	private final Map<String, Set<Session>> sessionsByBareJid = new ConcurrentHashMap<>();

	// port 0 takes a free port (see getPort()).
	public ChatServer(int port) {
		this.requestedPort = port;
	}

	// Listens on 127.0.0.1 and accepts connections on a daemon thread.
	public void start() throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort));
		acceptThread = new Thread(this::acceptLoop, "chat-server-accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	public int getPort() {
		return serverSocket == null ? requestedPort : serverSocket.getLocalPort();
	}

	// Stops listening and closes every connection.
	public void stop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
		for (Session session : new ArrayList<>(connections)) {
			session.close();
		}
	}

	public static void main(String[] args) throws Exception {
		ChatServer server = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 5222);
		server.start();
		System.out.println("chat server listening on 127.0.0.1:" + server.getPort());
		server.acceptThread.join();
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				socket.setTcpNoDelay(true);
				Session session = new Session(this, socket);
				connections.add(session);
				Thread thread = new Thread(session, "chat-session-" + socket.getPort());
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	// Users

	synchronized User user(String username) {
		return users.get(username);
	}

	// All users in registration order.
	synchronized List<User> users() {
		return new ArrayList<>(users.values());
	}

	// Adds the user unless the username is taken; a new user changes the roster version.
	synchronized boolean addUser(User user) {
		if (users.containsKey(user.username)) {
			return false;
		}
		users.put(user.username, user);
		rosterVersion++;
		return true;
	}

	synchronized void rosterChanged() {
		rosterVersion++;
	}

	synchronized String rosterVersion() {
		return String.valueOf(rosterVersion);
	}

	synchronized void storeOffline(String username, String stanza) {
		offline.computeIfAbsent(username, k -> new ArrayList<>()).add(stanza);
	}

	// The stored stanzas of a user, oldest first; they are forgotten here.
	synchronized List<String> takeOffline(String username) {
		List<String> stanzas = offline.remove(username);
		return stanzas == null ? new ArrayList<>() : stanzas;
	}

	// Sessions

	// Registers a bound session; returns the session it replaces (same full JID), or null.
	Session bind(Session session) {
		sessionsByBareJid.computeIfAbsent(session.bareJid(), k -> ConcurrentHashMap.newKeySet()).add(session);
		Session old = sessionsByFullJid.put(session.fullJid(), session);
		return old == session ? null : old;
	}

	// Forgets a closed connection.
	void remove(Session session) {
		connections.remove(session);
		if (session.resource != null) {
			sessionsByFullJid.remove(session.fullJid(), session);
			Set<Session> sessions = sessionsByBareJid.get(session.bareJid());
			if (sessions != null) {
				sessions.remove(session);
			}
		}
	}

	Session sessionByFullJid(String fullJid) {
		return sessionsByFullJid.get(fullJid);
	}

	// The bound sessions of a user (bare JID), possibly none.
	List<Session> sessionsByBareJid(String bareJid) {
		Set<Session> sessions = sessionsByBareJid.get(bareJid);
		return sessions == null ? new ArrayList<>() : new ArrayList<>(sessions);
	}

	List<Session> boundSessions() {
		return new ArrayList<>(sessionsByFullJid.values());
	}
}
