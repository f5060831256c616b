package kr.peldalio.conversations.entities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.peldalio.conversations.xmpp.jid.Jid;

// The contacts of one account, one per bare address, in the order they were added, together
// with the server's roster version.
public class Roster {

	private final Account account;
	private final Map<String, Contact> contacts = new LinkedHashMap<>();
	private String version = null;

	public Roster(final Account account) {
		this.account = account;
	}

	public Account getAccount() {
		return account;
	}

	// Adds a contact read from the database; a later one with the same address replaces it. A
	// row without a valid address is skipped.
	public synchronized void initContact(final Contact contact) {
		if (contact.getJid() == null) {
			return;
		}
		contact.setAccount(account);
		contacts.put(contact.getJid().toBareJid().toString(), contact);
	}

	// Returns the contact for the bare address, adding a new one when there is none.
	public synchronized Contact getContact(final Jid jid) {
		final String key = jid.toBareJid().toString();
		Contact contact = contacts.get(key);
		if (contact == null) {
			contact = new Contact(jid.toBareJid());
			contact.setAccount(account);
			contacts.put(key, contact);
		}
		return contact;
	}

	// A copy, so callers may iterate while the roster changes.
	public synchronized List<Contact> getContacts() {
		return new ArrayList<>(contacts.values());
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(final String version) {
		this.version = version;
	}
}
