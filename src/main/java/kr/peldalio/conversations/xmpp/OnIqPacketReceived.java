package kr.peldalio.conversations.xmpp;

import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.xml.Element;

// Called on the connection's thread with the result or error iq that answers a sent iq.
public interface OnIqPacketReceived {
	void onIqPacketReceived(Account account, Element packet);
}
