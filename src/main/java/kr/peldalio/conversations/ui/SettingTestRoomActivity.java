package kr.peldalio.conversations.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.xmpp.jid.InvalidJidException;
import kr.peldalio.conversations.xmpp.jid.Jid;

/**
 * Settings → test room: joins the room "test" on the conference server and opens it in the chat
 * screen, like a conversation of the talk list.
 */
public class SettingTestRoomActivity extends XmppActivity {

	public static final String TEST_ROOM = "test" + Common.pc_group_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setPadding(32, 32, 32, 32);
		text.setText("테스트 대화방을 여는 중입니다…");
		setContentView(text);
		if (getActionBar() != null) {
			getActionBar().setTitle("테스트 대화방");
		}
	}

	@Override
	void onBackendConnected() {
		if (isFinishing() || xmppConnectionService.getAccounts().isEmpty()) {
			return;
		}
		Account account = xmppConnectionService.getAccounts().get(0);
		Jid jid;
		try {
			jid = Jid.fromString(TEST_ROOM);
		} catch (InvalidJidException e) {
			finish();
			return;
		}
		Conversation conversation = xmppConnectionService.findOrCreateConversation(account, jid, true);
		xmppConnectionService.joinMuc(conversation);

		// MessageActivity는 정렬된 대화 목록의 위치로 대화방을 고른다
		Intent intent = new Intent(this, MessageActivity.class);
		intent.setAction(TalkList.ACTION_VIEW_MUC);
		intent.putExtra("Parcelable", orderedPosition(conversation));
		intent.putExtra("titleName", "테스트 대화방");
		startActivity(intent);
		finish();
	}
}
