package kr.peldalio.conversations.crypto;

import kr.peldalio.conversations.entities.Contact;
import kr.peldalio.conversations.entities.Message;
import kr.peldalio.conversations.ui.UiCallback;

// OpenPGP through a provider app. When no provider app is installed there is no engine
// (XmppConnectionService.getPgpEngine() gives null), and an engine without a provider answers
// each request with the callback's error.
public class PgpEngine {

	public static final int ERROR_NO_PROVIDER = 0;

	public void decrypt(final Message message, final UiCallback<Message> callback) {
		callback.error(ERROR_NO_PROVIDER, message);
	}

	public void encrypt(final Message message, final UiCallback<Message> callback) {
		callback.error(ERROR_NO_PROVIDER, message);
	}

	public void hasKey(final Contact contact, final UiCallback<Contact> callback) {
		callback.error(ERROR_NO_PROVIDER, contact);
	}
}
