package kr.peldalio.conversations.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Contact;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.preference.AmData;
import kr.peldalio.conversations.services.AvatarService;
import kr.peldalio.conversations.services.XmppConnectionService;

// Base of the app's screens. onStart binds XmppConnectionService, registers the screen for the
// service callbacks it implements and calls onBackendConnected(); onStop undoes it. The bound
// service is also kept in a static field, so a screen created after the first bind has
// xmppConnectionService already in onCreate (MessageActivity and VoteActivity use it there).
public abstract class XmppActivity extends FragmentActivity {

	// The request code of the invite picker (UserInviteActivity).
	public static final int REQUEST_INVITE_TO_CONVERSATION = 0x0102;

	private static XmppConnectionService boundService = null;

	// Shared between the invite picker and the screen that started it.
	private static List<Contact> mucConversationList = new ArrayList<>();
	private static boolean inviteCheck = false;
	protected static boolean chatInvite = false;

	// The talk list as TalkList last showed it, for the talk search.
	private static List<Conversation> conversationList = new ArrayList<>();

	public XmppConnectionService xmppConnectionService = boundService;
	public boolean xmppConnectionServiceBound = false;
	private boolean mBindRequested = false;

	protected AmData mAmData;
	protected int mTheme;
	protected boolean mUsingEnterKey = false;

	// The conversation whose room inviteUser() invites to.
	protected Conversation mConversation = null;
	protected List<Contact> invites = new ArrayList<>();

	protected ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			if (!(service instanceof XmppConnectionService.LocalBinder)) {
				return;
			}
			boundService = ((XmppConnectionService.LocalBinder) service).getService();
			xmppConnectionService = boundService;
			xmppConnectionServiceBound = true;
			xmppConnectionService.registerListener(XmppActivity.this);
			onBackendConnected();
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			xmppConnectionServiceBound = false;
		}
	};

	abstract void onBackendConnected();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAmData = AmData.getInstance(getApplicationContext());
		mTheme = findTheme();
		mUsingEnterKey = usingEnterKey();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!mBindRequested) {
			mBindRequested = true;
			// Started as well as bound, so that messages keep arriving while no screen is open.
			startService(new Intent(this, XmppConnectionService.class));
			bindService(new Intent(this, XmppConnectionService.class), mConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	// The notification service needs to know whether a screen of the app is in front.
	@Override
	protected void onResume() {
		super.onResume();
		if (xmppConnectionService != null) {
			xmppConnectionService.getNotificationService().setIsInForeground(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (xmppConnectionService != null) {
			xmppConnectionService.getNotificationService().setIsInForeground(false);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mBindRequested) {
			if (xmppConnectionServiceBound) {
				xmppConnectionService.unregisterListener(this);
			}
			unbindService(mConnection);
			mBindRequested = false;
			xmppConnectionServiceBound = false;
		}
	}

	protected String getShareableUri() {
		return null;
	}

	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}

	protected int findTheme() {
		return R.style.AppTheme;
	}

	protected boolean usingEnterKey() {
		return getPreferences().getBoolean("enter_is_send", false);
	}

	public AvatarService avatarService() {
		return xmppConnectionService.getAvatarService();
	}

	public boolean hasPgp() {
		return xmppConnectionService.getPgpEngine() != null;
	}

	// Offers to install OpenKeychain, the OpenPGP provider app.
	public void showInstallPgpDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("OpenKeychain 필요");
		builder.setMessage("암호화된 메시지를 보내려면 OpenKeychain 앱이 필요합니다.");
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton("설치", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=org.sufficientlysecure.keychain")));
				} catch (final ActivityNotFoundException e) {
					// No store app: nothing to open.
				}
			}
		});
		builder.create().show();
	}

	public void displayErrorDialog(final int errorCode) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("오류");
		builder.setMessage(errorCode);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
	}

	public boolean copyTextToClipboard(final String text, final int labelResId) {
		final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		if (clipboard == null || text == null) {
			return false;
		}
		clipboard.setPrimaryClip(ClipData.newPlainText(getString(labelResId), text));
		return true;
	}

	// Asks for a password, e.g. a room's.
	public void quickPasswordEdit(final String previousValue, final OnValueEdited callback) {
		final EditText editor = new EditText(this);
		editor.setText(previousValue);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("비밀번호");
		builder.setView(editor);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				callback.onValueEdited(editor.getText().toString());
			}
		});
		builder.create().show();
	}

	// A message goes to the conversation's address; there is no resource to choose.
	public void selectPresence(final Conversation conversation, final OnPresenceSelected listener) {
		listener.onPresenceSelected();
	}

	// Opens the conversation in MessageActivity, at its place in the ordered list.
	public void switchToConversation(final Conversation conversation) {
		final Intent intent = new Intent(this, MessageActivity.class);
		intent.setType(MessageActivity.VIEW_CONVERSATION);
		intent.putExtra(MessageActivity.CONVERSATION, conversation.getUuid());
		intent.putExtra("Parcelable", orderedPosition(conversation));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	// The conversation's place in the ordered conversation list (MessageActivity's "Parcelable"),
	// 0 when it is not there.
	public int orderedPosition(final Conversation conversation) {
		final List<Conversation> ordered = new ArrayList<>();
		if (xmppConnectionService != null) {
			xmppConnectionService.populateWithOrderedConversations(ordered);
		}
		return Math.max(0, ordered.indexOf(conversation));
	}

	public void setConversation(final Conversation conversation) {
		this.mConversation = conversation;
	}

	// The invite picker: from a one-to-one chat with its partner, from a room with its members
	// ("a@h|b@h"), or for a new room ("abcd").
	public void inviteToConversation(final Conversation conversation, final String member) {
		final Intent intent = new Intent(this, UserInviteActivity.class);
		intent.putExtra("member", member);
		intent.putExtra("conversation", conversation.getUuid());
		startActivityForResult(intent, REQUEST_INVITE_TO_CONVERSATION);
	}

	public void inviteToConversation(final Conversation conversation, final String members,
			final boolean room) {
		final Intent intent = new Intent(this, UserInviteActivity.class);
		intent.putExtra("members", members);
		intent.putExtra("conversation", conversation.getUuid());
		startActivityForResult(intent, REQUEST_INVITE_TO_CONVERSATION);
	}

	public void inviteToConversation() {
		final Intent intent = new Intent(this, UserInviteActivity.class);
		intent.putExtra("member", "abcd");
		startActivityForResult(intent, REQUEST_INVITE_TO_CONVERSATION);
	}

	// Invites the picked members (getMucConversationList) to the room of setConversation, else to
	// the room the screen shows.
	public void inviteUser() {
		final Conversation conversation = mConversation != null ? mConversation : getSelectedConversation();
		invites = getMucConversationList();
		if (conversation != null && xmppConnectionService != null) {
			xmppConnectionService.invite(conversation, invites);
		}
	}

	// The conversation the screen shows (MessageActivity keeps its own).
	public Conversation getSelectedConversation() {
		return mConversation;
	}

	// A copy: a screen that clears its own list keeps the picked people for the others.
	public static List<Contact> getMucConversationList() {
		return new ArrayList<>(mucConversationList);
	}

	public static void setMucConversationList(final List<Contact> list) {
		mucConversationList = list;
	}

	public static boolean getInviteCheck() {
		return inviteCheck;
	}

	public static void setInviteCheck(final boolean check) {
		inviteCheck = check;
	}

	public static List<Conversation> getConversationList() {
		return conversationList;
	}

	public static void setConversationList(final List<Conversation> list) {
		conversationList = list;
	}
}
