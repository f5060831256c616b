package chatserver;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

// One client connection: its reader thread hands each stream header and stanza to the Dispatcher;
// send() may be called from any thread. user is set by SASL, resource by bind; available and
// presence by the session's presence (messages go only to available sessions).
final class Session implements Runnable {

	private final ChatServer server;
	private final Socket socket;
	private final Writer out;
	private volatile boolean closed;

	volatile User user;
	volatile String resource;
	volatile boolean rosterRequested;
	volatile boolean available;
	volatile Node presence;

	Session(ChatServer server, Socket socket) throws IOException {
		this.server = server;
		this.socket = socket;
		this.out = new OutputStreamWriter(new BufferedOutputStream(socket.getOutputStream()), StandardCharsets.UTF_8);
	}

	String bareJid() {
		return user.jid();
	}

	String fullJid() {
		return user.jid() + "/" + resource;
	}

	@Override
	public void run() {
		try {
			XmlReader reader = new XmlReader(socket.getInputStream());
			while (!closed) {
				Node node = reader.next();
				if (ChatServer.LOG) {
					System.out.println("C: " + (node == XmlReader.STREAM_END ? "</stream:stream>" : node));
				}
				if (node == XmlReader.STREAM_END) {
					send("</stream:stream>");
					break;
				} else if (node.name.equals(XmlReader.STREAM)) {
					server.dispatcher.streamOpened(this, node);
				} else {
					server.dispatcher.stanza(this, node);
				}
			}
		} catch (XmlReader.MalformedException e) {
			streamError("not-well-formed");
		} catch (EOFException e) {
			// the client went away
		} catch (IOException e) {
			// closed from another thread, or the connection broke
		} catch (RuntimeException e) {
			e.printStackTrace();
			streamError("internal-server-error");
		} finally {
			close();
			server.dispatcher.sessionEnded(this);
		}
	}

	void send(Node stanza) {
		send(stanza.toString());
	}

	void send(String xml) {
		if (ChatServer.LOG) {
			System.out.println("S: " + xml);
		}
		synchronized (out) {
			try {
				out.write(xml);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}
	}

	// Sends <stream:error> with this condition, ends the stream and closes.
	void streamError(String condition) {
		send("<stream:error><" + condition + " xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
		close();
	}

	synchronized void close() {
		if (closed) {
			return;
		}
		closed = true;
		server.remove(this);
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
