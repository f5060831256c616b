package kr.peldalio.conversations.ui;

// ContactsAdapter asks a ConversationActivity whether its conversation overview can be hidden.
// The conversation screen of this app is MessageActivity, which has no overview pane and is no
// ConversationActivity, so the adapter's rows keep their own background.
public abstract class ConversationActivity extends XmppActivity {

	public boolean isConversationsOverviewHideable() {
		return false;
	}
}
