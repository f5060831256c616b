package kr.peldalio.conversations.entities;

import kr.peldalio.conversations.xmpp.jid.Jid;

// Something a block list entry can name.
public interface Blockable {

	Account getAccount();

	Jid getJid();
}
