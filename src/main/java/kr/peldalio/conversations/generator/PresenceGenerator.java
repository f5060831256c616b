/*
 * Each of the four public methods wraps one subscription presence type around a contact through
 * the shared subscription helper; the stanzas carry no id and no child element.
 */
package kr.peldalio.conversations.generator;

import kr.peldalio.conversations.entities.Contact;
import kr.peldalio.conversations.xml.Element;

// Builds the presence stanzas of a subscription, e.g.
// <presence type="subscribe" to="lee@openfire.chat.example"/>.
public class PresenceGenerator {

	/**
	 * Dropping the resource addresses the contact's account rather than one device.
	 */
	private Element subscription(final String type, final Contact contact) {
		return new Element("presence").setAttribute("type", type)
				.setAttribute("to", contact.getJid().toBareJid().toString());
	}

	/**
	 * Subscribe and unsubscribe concern the contact's presence reaching us.
	 */
	public Element requestPresenceUpdatesFrom(final Contact contact) {
		return subscription("subscribe", contact);
	}

	public Element stopPresenceUpdatesFrom(final Contact contact) {
		return subscription("unsubscribe", contact);
	}

	/**
	 * The past-tense types answer the contact: they grant or withdraw our presence.
	 */
	public Element stopPresenceUpdatesTo(final Contact contact) {
		return subscription("unsubscribed", contact);
	}

	public Element sendPresenceUpdatesTo(final Contact contact) {
		return subscription("subscribed", contact);
	}
}
