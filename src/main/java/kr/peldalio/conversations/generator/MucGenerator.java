package kr.peldalio.conversations.generator;

import android.os.Bundle;

import java.util.List;

import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.Contact;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.xml.Element;

// Builds the room stanzas (XEP-0045 as the company's server uses them), e.g. the join
// <presence to="40917263@conference.openfire.chat.example/kim"><x xmlns="http://jabber.org/protocol/muc"/></presence>.
// The nick in a room is always the member's username.
public class MucGenerator {

	public static final String NS_MUC = "http://jabber.org/protocol/muc";
	public static final String NS_MUC_USER = NS_MUC + "#user";
	public static final String NS_MUC_OWNER = NS_MUC + "#owner";
	public static final String NS_MUC_ADMIN = NS_MUC + "#admin";
	public static final String NS_DISCO_INFO = "http://jabber.org/protocol/disco#info";

	private static String nick(final Conversation conversation, final Account account) {
		return conversation.getJid().toBareJid() + "/" + account.getUsername();
	}

	// Joins (and creates a missing room); the answer is the member list.
	public Element join(final Conversation conversation, final Account account) {
		final Element presence = new Element("presence").setAttribute("to", nick(conversation, account));
		final Element x = presence.addChild("x", NS_MUC);
		final String password = conversation.getMucOptions().getPassword();
		if (password != null && !password.isEmpty()) {
			x.addChild("password").setContent(password);
		}
		return presence;
	}

	// Leaves the room: the user is no member any more.
	public Element leave(final Conversation conversation, final Account account) {
		return new Element("presence").setAttribute("type", "unavailable")
				.setAttribute("to", nick(conversation, account));
	}

	// The room configuration form, one field per key, e.g. muc#roomconfig_membersonly = "1".
	public Element configure(final Conversation conversation, final Bundle options) {
		final Element iq = new Element("iq").setAttribute("type", "set")
				.setAttribute("to", conversation.getJid().toBareJid().toString());
		final Element form = iq.addChild("query", NS_MUC_OWNER).addChild("x", "jabber:x:data")
				.setAttribute("type", "submit");
		form.addChild("field").setAttribute("var", "FORM_TYPE").addChild("value")
				.setContent(NS_MUC + "#roomconfig");
		for (final String key : options.keySet()) {
			form.addChild("field").setAttribute("var", key).addChild("value")
					.setContent(options.getString(key));
		}
		return iq;
	}

	// Invites the contacts through the room (the server makes them members).
	public Element invite(final Conversation conversation, final List<Contact> contacts) {
		final Element message = new Element("message")
				.setAttribute("to", conversation.getJid().toBareJid().toString());
		final Element x = message.addChild("x", NS_MUC_USER);
		for (final Contact contact : contacts) {
			x.addChild("invite").setAttribute("to", contact.getJid().toBareJid().toString());
		}
		return message;
	}

	// Gives the contacts the affiliation ("owner", "admin", "member" or "none").
	public Element changeAffiliation(final Conversation conversation, final String affiliation,
			final List<Contact> contacts) {
		final Element iq = new Element("iq").setAttribute("type", "set")
				.setAttribute("to", conversation.getJid().toBareJid().toString());
		final Element query = iq.addChild("query", NS_MUC_ADMIN);
		for (final Contact contact : contacts) {
			query.addChild("item").setAttribute("affiliation", affiliation)
					.setAttribute("jid", contact.getJid().toBareJid().toString());
		}
		return iq;
	}

	// Asks the room for its features (disco#info), which tell its configuration.
	public Element requestInfo(final Conversation conversation) {
		final Element iq = new Element("iq").setAttribute("type", "get")
				.setAttribute("to", conversation.getJid().toBareJid().toString());
		iq.addChild("query", NS_DISCO_INFO);
		return iq;
	}

	// Asks for the members with the affiliation.
	public Element requestAffiliation(final Conversation conversation, final String affiliation) {
		final Element iq = new Element("iq").setAttribute("type", "get")
				.setAttribute("to", conversation.getJid().toBareJid().toString());
		iq.addChild("query", NS_MUC_ADMIN).addChild("item").setAttribute("affiliation", affiliation);
		return iq;
	}
}
