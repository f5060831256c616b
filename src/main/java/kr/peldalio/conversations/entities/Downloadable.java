package kr.peldalio.conversations.entities;

// A file transfer attached to a message.
public interface Downloadable {

	int STATUS_DELETED = 0x205;

	int getStatus();

	void cancel();
}
