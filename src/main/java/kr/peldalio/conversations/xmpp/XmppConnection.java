package kr.peldalio.conversations.xmpp;

import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.ui.Common;
import kr.peldalio.conversations.xml.Element;
import kr.peldalio.conversations.xml.XmlReader;

/**
 * One XMPP stream over a plain TCP socket (no TLS): stream header, SASL PLAIN or in-band
 * registration, stream restart, bind, session and the roster request. run() blocks in the read
 * loop on its own thread and hands stanzas to the service there. Stanzas are written by a writer
 * thread of the stream, so sendPacket may be called from any thread (also the main thread);
 * without a stream it drops them.
 */
public class XmppConnection implements Runnable {

	private final String TAG = getClass().getSimpleName();

	private static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
	private static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
	private static final String NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session";
	private static final String NS_REGISTER = "jabber:iq:register";
	private static final String NS_ROSTER = "jabber:iq:roster";
	private static final String NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
	private static final String RESOURCE = "mobile";
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int IMPORT_TIMEOUT = 5000;

	// Profile keys of setRegistration, in the order they are sent.
	private static final String[] PROFILE_KEYS = { "name", "group", "team", "position", "phone",
			"tel", "email" };

	private final Account account;
	private final XmppConnectionService service;
	private final Map<String, OnIqPacketReceived> iqCallbacks = new ConcurrentHashMap<>();
	private HashMap<String, String> registration = null;
	private Socket socket;
	private Writer out;
	private volatile ExecutorService writer = null;
	private XmlReader reader;
	private boolean authenticated = false;
	private volatile boolean closing = false;
	private int packetId = 0;

	public XmppConnection(final Account account, final XmppConnectionService service) {
		this.account = account;
		this.service = service;
	}

	// This run registers the account with the profile (keys in PROFILE_KEYS) instead of logging
	// in, then closes the stream.
	public void setRegistration(final HashMap<String, String> profile) {
		this.registration = profile;
	}

	// One stream per call; the service may run the same connection again later.
	@Override
	public void run() {
		authenticated = false;
		closing = false;
		iqCallbacks.clear();
		changeStatus(Account.State.CONNECTING);
		final SharedPreferences preferences = service.getPreferences();
		final String host = preferences.getString("server_host", Common.ip_address.replace("@", ""));
		try {
			final int port = Integer.parseInt(preferences.getString("server_port", "5222"));
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
		} catch (final IOException | IllegalArgumentException e) {
			Log.d(TAG, account.getJid() + ": no server at " + host + ": " + e);
			close();
			changeStatus(Account.State.SERVER_NOT_FOUND);
			return;
		}
		try {
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			writer = Executors.newSingleThreadExecutor();
			reader = new XmlReader(socket.getInputStream());
			sendStreamHeader();
			Element packet;
			while (!closing && (packet = reader.readElement()) != null) {
				processPacket(packet);
			}
		} catch (final IOException e) {
			if (!closing) {
				Log.d(TAG, account.getJid() + ": stream broken: " + e);
			}
		} finally {
			close();
		}
		// A registration or login result stays as the last status, and so does the status of a
		// newer connection that the service has given the account meanwhile.
		final Account.State status = account.getStatus();
		final XmppConnection current = account.getXmppConnection();
		if ((status == Account.State.CONNECTING || status == Account.State.ONLINE)
				&& (current == null || current == this)) {
			changeStatus(Account.State.OFFLINE);
		}
	}

	private void processPacket(final Element packet) throws IOException {
		final String name = packet.getName();
		if (name.equals("stream:features")) {
			processFeatures(packet);
		} else if (name.equals("success")) {
			// SASL done: a new stream on the same socket.
			authenticated = true;
			reader.reset();
			sendStreamHeader();
		} else if (name.equals("failure")) {
			changeStatus(Account.State.UNAUTHORIZED);
			disconnect();
		} else if (name.equals("iq")) {
			processIq(packet);
		} else if (name.equals("message")) {
			service.onMessagePacketReceived(account, packet);
		} else if (name.equals("presence")) {
			service.onPresencePacketReceived(account, packet);
		} else if (name.equals("stream:error")) {
			Log.d(TAG, account.getJid() + ": stream error " + packet);
		}
	}

	private void processFeatures(final Element features) {
		if (registration != null) {
			if (features.findChild("register", "http://jabber.org/features/iq-register") != null) {
				sendRegistration();
			} else {
				changeStatus(Account.State.REGISTRATION_FAILED);
				disconnect();
			}
		} else if (!authenticated) {
			if (features.findChild("mechanisms", NS_SASL) != null) {
				final String plain = "\u0000" + account.getUsername() + "\u0000" + account.getPassword();
				final Element auth = new Element("auth").setAttribute("xmlns", NS_SASL)
						.setAttribute("mechanism", "PLAIN");
				auth.setContent(Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8),
						Base64.NO_WRAP));
				sendPacket(auth);
			} else {
				changeStatus(Account.State.UNAUTHORIZED);
				disconnect();
			}
		} else if (features.findChild("bind", NS_BIND) != null) {
			sendBind(features.findChild("session", NS_SESSION) != null);
		}
	}

	private void sendRegistration() {
		final Element iq = new Element("iq").setAttribute("type", "set");
		final Element query = iq.addChild("query", NS_REGISTER);
		query.addChild("username").setContent(account.getUsername());
		query.addChild("password").setContent(account.getPassword());
		for (final String key : PROFILE_KEYS) {
			if (registration.get(key) != null) {
				query.addChild(key).setContent(registration.get(key));
			}
		}
		sendIqPacket(iq, new OnIqPacketReceived() {
			@Override
			public void onIqPacketReceived(final Account account, final Element packet) {
				if ("result".equals(packet.getAttribute("type"))) {
					changeStatus(Account.State.REGISTRATION_SUCCESSFUL);
				} else {
					final Element error = packet.findChild("error");
					if (error != null && error.findChild("conflict", NS_STANZAS) != null) {
						changeStatus(Account.State.REGISTRATION_CONFLICT);
					} else {
						changeStatus(Account.State.REGISTRATION_FAILED);
					}
				}
				disconnect();
			}
		});
	}

	private void sendBind(final boolean session) {
		final Element iq = new Element("iq").setAttribute("type", "set");
		iq.addChild("bind", NS_BIND).addChild("resource").setContent(RESOURCE);
		sendIqPacket(iq, new OnIqPacketReceived() {
			@Override
			public void onIqPacketReceived(final Account account, final Element packet) {
				if (!"result".equals(packet.getAttribute("type"))) {
					Log.d(TAG, account.getJid() + ": bind failed " + packet);
					disconnect();
				} else if (session) {
					final Element iq = new Element("iq").setAttribute("type", "set");
					iq.addChild("session", NS_SESSION);
					sendIqPacket(iq, new OnIqPacketReceived() {
						@Override
						public void onIqPacketReceived(final Account account, final Element packet) {
							onSessionStarted();
						}
					});
				} else {
					onSessionStarted();
				}
			}
		});
	}

	// The initial presence follows the roster request: only then does the server deliver
	// messages to this session, first the ones it stored while the user was offline.
	private void onSessionStarted() {
		sendRosterRequest(null);
		sendPacket(new Element("presence"));
		changeStatus(Account.State.ONLINE);
	}

	// done (may be null) runs when the roster and its vCards are stored, or when the request fails.
	private void sendRosterRequest(final Runnable done) {
		final Element iq = new Element("iq").setAttribute("type", "get");
		iq.addChild("query", NS_ROSTER);
		sendIqPacket(iq, new OnIqPacketReceived() {
			@Override
			public void onIqPacketReceived(final Account account, final Element packet) {
				final Element query = packet.findChild("query", NS_ROSTER);
				if ("result".equals(packet.getAttribute("type")) && query != null) {
					service.onRosterReceived(account, query, done);
				} else if (done != null) {
					done.run();
				}
			}
		});
	}

	private void processIq(final Element packet) {
		final String type = packet.getAttribute("type");
		final String id = packet.getAttribute("id");
		final boolean answer = "result".equals(type) || "error".equals(type);
		final OnIqPacketReceived callback = answer && id != null ? iqCallbacks.remove(id) : null;
		final Element roster = packet.findChild("query", NS_ROSTER);
		if (callback != null) {
			callback.onIqPacketReceived(account, packet);
		} else if ("set".equals(type) && roster != null && packet.getAttribute("from") == null) {
			// Roster push from the server.
			service.onRosterReceived(account, roster);
			final Element result = new Element("iq").setAttribute("type", "result");
			sendPacket(result.setAttribute("id", id));
		}
		// Any other iq is dropped: an answer nobody waits for (the chat server sends no other request).
	}

	// Gives the iq an id when it has none; the callback gets the result or error with that id.
	public void sendIqPacket(final Element iq, final OnIqPacketReceived callback) {
		if (iq.getAttribute("id") == null) {
			iq.setAttribute("id", nextId());
		}
		if (callback != null) {
			iqCallbacks.put(iq.getAttribute("id"), callback);
		}
		sendPacket(iq);
	}

	public void sendPacket(final Element packet) {
		write(packet.toString(), null);
	}

	// written runs (on the writer thread) once the stanza is out; not when it is dropped.
	public void sendPacket(final Element packet, final Runnable written) {
		write(packet.toString(), written);
	}

	// ProfileActivity calls this on the connection that createConnection has just made for its
	// database copy of the account, and reads the contacts table right after. So the roster and
	// the vCards go through the connection that is logged in for that address (the service's, or
	// this one), and this returns once they are stored, or after IMPORT_TIMEOUT. Without a
	// logged-in connection the stored contacts stay as they are.
	public void contactImport(final Account account) {
		final Account live = account.getJid() == null ? null : service.findAccountByJid(account.getJid());
		final XmppConnection connection = live == null || live.getXmppConnection() == null ? this
				: live.getXmppConnection();
		if (connection.writer == null || !connection.account.isOnlineAndConnected()) {
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		connection.sendRosterRequest(new Runnable() {
			@Override
			public void run() {
				done.countDown();
			}
		});
		try {
			done.await(IMPORT_TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// Ends the stream. Called on the connection's thread, run() stops at once; from another
	// thread, run() stops when the server answers </stream:stream> and closes.
	public void disconnect() {
		closing = true;
		write("</stream:stream>");
	}

	private synchronized String nextId() {
		return "c" + (++packetId);
	}

	private void sendStreamHeader() {
		write("<?xml version='1.0'?><stream:stream to='" + account.getServer()
				+ "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
				+ " version='1.0'>");
	}

	private void write(final String xml) {
		write(xml, null);
	}

	private void write(final String xml, final Runnable written) {
		final ExecutorService writer = this.writer;
		if (writer == null) {
			Log.d(TAG, account.getJid() + ": not connected, dropped " + xml);
			return;
		}
		try {
			writer.execute(new Runnable() {
				@Override
				public void run() {
					try {
						out.write(xml);
						out.flush();
					} catch (final IOException e) {
						Log.d(TAG, account.getJid() + ": write failed: " + e);
						closeSocket();
						return;
					}
					if (written != null) {
						written.run();
					}
				}
			});
		} catch (final RejectedExecutionException e) {
			Log.d(TAG, account.getJid() + ": closed, dropped " + xml);
		}
	}

	// Writes what is still queued, then closes the socket.
	private void close() {
		final ExecutorService writer = this.writer;
		if (writer != null) {
			writer.shutdown();
			try {
				writer.awaitTermination(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			this.writer = null;
		}
		closeSocket();
	}

	// Also ends a read that blocks in run().
	private void closeSocket() {
		if (socket != null) {
			try {
				socket.close();
			} catch (final IOException e) {
				// Closed already.
			}
		}
	}

	private void changeStatus(final Account.State status) {
		account.setStatus(status);
		service.onAccountStatusChanged(account);
	}
}
