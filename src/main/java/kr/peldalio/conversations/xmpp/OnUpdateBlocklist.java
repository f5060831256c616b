package kr.peldalio.conversations.xmpp;

// Told when the account's block list changes.
public interface OnUpdateBlocklist {

	enum Status {
		BLOCKED,
		UNBLOCKED
	}

	void OnUpdateBlocklist(Status status);
}
