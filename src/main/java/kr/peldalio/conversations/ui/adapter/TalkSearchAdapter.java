package kr.peldalio.conversations.ui.adapter;

import java.util.List;

import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.ui.XmppActivity;

/**
 * Rows of the talk search results (same rows as the talk list).
 */
public class TalkSearchAdapter extends ConversationAdapter {

	public TalkSearchAdapter(XmppActivity activity, List<Conversation> conversations,
			XmppConnectionService xmppConnectionService) {
		super(activity, conversations);
	}
}
