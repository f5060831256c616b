package kr.peldalio.conversations.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kr.peldalio.conversations.xmpp.jid.Jid;

// A chat room an account keeps a bookmark for (Account.getBookmarks). It is listed beside
// contacts, so it answers the ListItem getters; a room has no phone, mail or profile, so those
// give "".
public class Bookmark implements ListItem {

	private final Jid jid;
	private final String name;

	public Bookmark(final Jid jid, final String name) {
		this.jid = jid;
		this.name = name;
	}

	// The room name, else the room address's local part.
	@Override
	public String getDisplayName() {
		if (name != null && !name.isEmpty()) {
			return name;
		}
		return jid.getLocalpart().isEmpty() ? jid.toString() : jid.getLocalpart();
	}

	@Override
	public String getName() {
		return getDisplayName();
	}

	@Override
	public Jid getJid() {
		return jid;
	}

	@Override
	public String getPhone() {
		return "";
	}

	@Override
	public String getEmail() {
		return "";
	}

	@Override
	public String getTel() {
		return "";
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public String getAvatar() {
		return "";
	}

	@Override
	public String getUserStatus() {
		return "";
	}

	@Override
	public String getPosition() {
		return "";
	}

	@Override
	public String getTeam() {
		return "";
	}

	@Override
	public String getBgcolor() {
		return "";
	}

	@Override
	public String getGroup() {
		return "";
	}

	@Override
	public List<Tag> getTags() {
		return new ArrayList<>();
	}

	// Case-insensitive substring match on the name or the room address; "" matches all.
	@Override
	public boolean match(final String needle) {
		if (needle == null || needle.isEmpty()) {
			return true;
		}
		final String lower = needle.toLowerCase(Locale.getDefault());
		return getDisplayName().toLowerCase(Locale.getDefault()).contains(lower)
				|| jid.toString().toLowerCase(Locale.getDefault()).contains(lower);
	}

	@Override
	public int compareTo(final ListItem another) {
		return getDisplayName().compareToIgnoreCase(another.getDisplayName());
	}
}
