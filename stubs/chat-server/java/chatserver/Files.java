package chatserver;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

// Photos and videos (the app's sendImage): an iq set uploads a whole file as Base64 and gets its
// id, which the sender then puts in its message's fileId; an iq get with the id gives the file back.
final class Files {

	private record StoredFile(String id, String name, String extension, String type, String sender, byte[] data) {
	}

	private final Map<String, StoredFile> files = new HashMap<>();
	private int nextId = 1;

	// <file xmlns='urn:peldalio:chat'>: set uploads (name, extension, type, Base64 text), get
	// downloads (id).
	synchronized void file(Session s, Node iq, Node file) {
		if ("get".equals(iq.attr("type"))) {
			StoredFile stored = file.attr("id") == null ? null : files.get(file.attr("id"));
			if (stored == null) {
				s.send(Dispatcher.error(iq, null, "cancel", "item-not-found"));
				return;
			}
			Node result = Dispatcher.result(iq);
			result.child("file", Dispatcher.NS_CHAT).attr("id", stored.id()).attr("name", stored.name())
					.attr("extension", stored.extension()).attr("type", stored.type())
					.attr("size", String.valueOf(stored.data().length)).attr("sender", stored.sender())
					.text(Base64.getEncoder().encodeToString(stored.data()));
			s.send(result);
			return;
		}
		String name = file.attr("name");
		byte[] data;
		try {
			data = Base64.getMimeDecoder().decode(file.text().trim());
		} catch (IllegalArgumentException e) {
			data = new byte[0];
		}
		if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || data.length == 0) {
			s.send(Dispatcher.error(iq, null, "modify", "bad-request"));
			return;
		}
		String extension = file.attr("extension") != null ? file.attr("extension")
				: name.substring(name.lastIndexOf('.') + 1);
		String type = file.attr("type") != null ? file.attr("type") : "image";
		StoredFile stored = new StoredFile("f" + nextId++, name, extension, type, s.user.jid(), data);
		files.put(stored.id(), stored);
		Node result = Dispatcher.result(iq);
		result.child("file", Dispatcher.NS_CHAT).attr("id", stored.id()).attr("size", String.valueOf(data.length));
		s.send(result);
	}
}
