package kr.peldalio.conversations.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.peldalio.conversations.xmpp.jid.Jid;

// The state of a room conversation: its password, the members and the room's configuration.
// The members are also stored in the conversation's row (contactUuid "a@h|b@h"), which the
// screens read.
public class MucOptions {

	public enum Affiliation {
		OWNER,
		ADMIN,
		MEMBER,
		OUTCAST,
		NONE
	}

	private final List<Jid> users = new CopyOnWriteArrayList<>();
	private String password = null;
	// The room's configuration as the server reports it when the app joins (setConfiguration).
	// Until then an open, semi-anonymous room, so that a push of these values closes nothing.
	private boolean membersOnly = false;
	private boolean nonanonymous = false;
	// While a join waits for the server's member list (the own presence ends it), the members
	// told so far; null otherwise.
	private List<Jid> joinList = null;

	public String getPassword() {
		return password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	// The members, never null.
	public List<Jid> getUsers() {
		return users;
	}

	public synchronized void setUsers(final List<Jid> members) {
		users.clear();
		users.addAll(members);
	}

	public synchronized void startJoin() {
		joinList = new ArrayList<>();
	}

	public synchronized List<Jid> getJoinList() {
		return joinList;
	}

	public synchronized void endJoin() {
		joinList = null;
	}

	public boolean membersOnly() {
		return membersOnly;
	}

	public boolean nonanonymous() {
		return nonanonymous;
	}

	public synchronized void setConfiguration(final boolean membersOnly, final boolean nonanonymous) {
		this.membersOnly = membersOnly;
		this.nonanonymous = nonanonymous;
	}

	// No member uses PGP: the app never turns it on.
	public boolean pgpKeysInUse() {
		return false;
	}

	public boolean everybodyHasKeys() {
		return true;
	}
}
