/*
 * Adapts the shared conversation rows for the talk list by adding a per-row delete mark. The mark
 * shows only while editable is "Y". Tapping it archives the conversation, drops it from the list
 * and redraws the rows. onBackPressed lets the hosting screen leave edit mode before the back key
 * does anything else.
 */
package kr.peldalio.conversations.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.ui.adapter.ConversationAdapter;

/**
 * Rows of the talk list. With editable "Y" each row shows a delete mark that leaves (archives)
 * the conversation.
 */
public class TalkListAdapter extends ConversationAdapter {

	/**
	 * Edit mode flag: only "Y" turns it on, and any other value counts as off.
	 */
	public String editable = "N";

	public TalkListAdapter(XmppActivity activity, List<Conversation> conversations, String editable,
			XmppConnectionService xmppConnectionService) {
		super(activity, conversations);
		this.editable = editable;
		this.xmppConnectionService = xmppConnectionService;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// super.getView always hides talk_row_delete, so showing the mark has to happen after that
		// call.
		View view = super.getView(position, convertView, parent);
		ImageView delete = (ImageView) view.findViewById(R.id.talk_row_delete);
		if ("Y".equals(editable)) {
			final Conversation conversation = getItem(position);
			delete.setVisibility(View.VISIBLE);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					endConversation(conversation);
				}
			});
		} else {
			delete.setVisibility(View.GONE);
			// Rows are recycled, so the click listener from an earlier edit-mode binding is
			// cleared here as well.
			delete.setOnClickListener(null);
		}
		return view;
	}

	// 대화방 나가기
	private void endConversation(Conversation conversation) {
		// Without a bound service, nothing is archived, but the row is still removed from the
		// shown list.
		if (xmppConnectionService != null) {
			xmppConnectionService.archiveConversation(conversation);
		}
		mConversations.remove(conversation);
		// Once the last row is gone, edit mode ends so that the next rows appear without delete
		// marks.
		if (mConversations.size() == 0) {
			editable = "N";
		}
		notifyDataSetChanged();
	}

	/**
	 * Back in edit mode ends edit mode and is consumed.
	 */
	public boolean onBackPressed() {
		// Returns true only when it consumed the back press by leaving edit mode.
		if ("Y".equals(editable)) {
			editable = "N";
			notifyDataSetChanged();
			return true;
		}
		return false;
	}
}
