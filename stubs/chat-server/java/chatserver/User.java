package chatserver;

import java.util.HashMap;
import java.util.Map;

// A registered user: username, password and the profile, kept under the registration keys
// (name, group, team, position, phone, tel, email) and the vCard-only keys
// (userstatus, bgcolor, description, phototype, photo).
final class User {

	static final String[] PROFILE_KEYS = { "name", "group", "team", "position", "phone", "tel", "email" };

	final String username;
	volatile String password;
	private final Map<String, String> fields = new HashMap<>();

	User(String username, String password) {
		this.username = username;
		this.password = password;
	}

	String jid() {
		return username + "@" + ChatServer.DOMAIN;
	}

	// The field's value, "" when unset.
	synchronized String get(String key) {
		String value = fields.get(key);
		return value == null ? "" : value;
	}

	synchronized void set(String key, String value) {
		if (value != null) {
			fields.put(key, value);
		}
	}

	// <vCard xmlns='vcard-temp'> with every field, empty elements for the unset ones.
	Node toVCard() {
		Node vcard = new Node("vCard").attr("xmlns", "vcard-temp");
		vcard.child("FN").text(get("name"));
		Node org = vcard.child("ORG");
		org.child("ORGNAME").text(get("group"));
		org.child("ORGUNIT").text(get("team"));
		vcard.child("TITLE").text(get("position"));
		Node cell = vcard.child("TEL");
		cell.child("CELL");
		cell.child("NUMBER").text(get("phone"));
		Node work = vcard.child("TEL");
		work.child("WORK");
		work.child("NUMBER").text(get("tel"));
		vcard.child("EMAIL").child("USERID").text(get("email"));
		vcard.child("USERSTATUS").text(get("userstatus"));
		vcard.child("BGCOLOR").text(get("bgcolor"));
		vcard.child("DESCRIPTION").text(get("description"));
		Node photo = vcard.child("PHOTO");
		photo.child("TYPE").text(get("phototype"));
		photo.child("BINVAL").text(get("photo"));
		return vcard;
	}

	// Takes the fields a vCard set gives; the ones it leaves out keep their values.
	// Returns true when the name or group (what the roster shows) changed.
	synchronized boolean applyVCard(Node vcard) {
		String name = get("name");
		String group = get("group");
		set("name", vcard.findText("FN"));
		Node org = vcard.find("ORG");
		if (org != null) {
			set("group", org.findText("ORGNAME"));
			set("team", org.findText("ORGUNIT"));
		}
		set("position", vcard.findText("TITLE"));
		for (Node tel : vcard.children) {
			if (tel.name.equals("TEL")) {
				set(tel.find("WORK") != null ? "tel" : "phone", tel.findText("NUMBER"));
			}
		}
		Node email = vcard.find("EMAIL");
		if (email != null) {
			set("email", email.findText("USERID"));
		}
		set("userstatus", vcard.findText("USERSTATUS"));
		set("bgcolor", vcard.findText("BGCOLOR"));
		set("description", vcard.findText("DESCRIPTION"));
		Node photo = vcard.find("PHOTO");
		if (photo != null) {
			set("phototype", photo.findText("TYPE"));
			set("photo", photo.findText("BINVAL"));
		}
		return !name.equals(get("name")) || !group.equals(get("group"));
	}
}
