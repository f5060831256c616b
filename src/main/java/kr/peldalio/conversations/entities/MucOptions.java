package kr.peldalio.conversations.entities;

import java.util.ArrayList;
import java.util.List;

import kr.peldalio.conversations.xmpp.jid.Jid;

// The state of a room conversation: its password, the members present and the room's
// configuration.
public class MucOptions {

	public enum Affiliation {
		OWNER,
		ADMIN,
		MEMBER,
		OUTCAST,
		NONE
	}

	private final Conversation conversation;
	private final List<Jid> users = new ArrayList<>();
	private String password = null;
	private boolean membersOnly = true;
	private boolean nonanonymous = true;

	public MucOptions(final Conversation conversation) {
		this.conversation = conversation;
	}

	public Conversation getConversation() {
		return conversation;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	// The members present, never null.
	public List<Jid> getUsers() {
		return users;
	}

	public boolean membersOnly() {
		return membersOnly;
	}

	public boolean nonanonymous() {
		return nonanonymous;
	}

	// No member uses PGP (GUIDE.md design 8).
	public boolean pgpKeysInUse() {
		return false;
	}

	public boolean everybodyHasKeys() {
		return true;
	}
}
