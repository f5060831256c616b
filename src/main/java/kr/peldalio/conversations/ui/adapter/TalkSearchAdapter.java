package kr.peldalio.conversations.ui.adapter;

import java.util.List;

import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.ui.XmppActivity;

/**
 * Rows of the talk search results (same rows as the talk list).
 */
public class TalkSearchAdapter extends ConversationAdapter {

	/**
	 * Name of the conversation last picked through setMessageinitialization.
	 */
	public String titleName = "";

	public TalkSearchAdapter(XmppActivity activity, List<Conversation> conversations,
			XmppConnectionService xmppConnectionService) {
		super(activity, conversations);
	}

	public void list(List<Conversation> conversations, XmppConnectionService xmppConnectionService) {
		this.mConversations = conversations;
		loadContacts();
	}

	/**
	 * The conversation of the row; titleName becomes its name.
	 */
	public Conversation setMessageinitialization(int position) {
		Conversation conversation = getItem(position);
		titleName = getConversationName(conversation);
		return conversation;
	}
}
