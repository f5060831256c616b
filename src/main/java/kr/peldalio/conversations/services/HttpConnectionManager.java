package kr.peldalio.conversations.services;

import kr.peldalio.conversations.entities.Message;

// Downloads of files offered as a link. Files of this app travel with sendImage, and a message
// never offers a link (Message.bodyContainsDownloadable), so nothing is downloaded here.
public class HttpConnectionManager extends AbstractConnectionManager {

	public HttpConnectionManager(final XmppConnectionService service) {
		super(service);
	}

	public void createNewConnection(final Message message) {
	}
}
