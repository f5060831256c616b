/*
 * Shows the conversation list from XmppConnectionService in a ListView, with an edit toggle, a
 * search button and a new-chat button, each of which acts on the list or starts another activity.
 * The host calls setActivity first, because onCreate hands the stored activity to the database and
 * onCreateView looks up buttons inside the stored action bar view. The list is a static field
 * shared with the static adapter; updateConversationList and onStart refill it in place from the
 * service and tell the adapter to redraw. A notification text can open a conversation:
 * notiConversationOpen stores it, and a second later notiOpen opens the conversation whose latest
 * message body equals it, retrying each second while the list is empty.
 */
package kr.peldalio.conversations.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.services.XmppConnectionService;

public class TalkList extends Fragment {
	public static final String ACTION_VIEW_MUC = "view_muc";
	protected static final int REQUEST_INVITE_TO_CONVERSATION = 0x0102;
	/**
	 * Static, so each onStart replaces it for every instance; updateConversationList skips its
	 * adapter calls while it is still null.
	 */
	public static TalkListAdapter m_adapter = null;
	/**
	 * One shared instance that the code here only refills or clears, so the adapter, getTalkList
	 * and the search screen all see the same list.
	 */
	public static List<Conversation> conversationList = new ArrayList<Conversation>();
	private XmppActivity activity;
	public XmppConnectionService xmppConnectionService;
	private final String TAG = getClass().getSimpleName();
	public ListView m_listView = null;
	private Conversation mSelectedConversation = null;
	List<Conversation> conver;
	ImageButton chat_btn;
	public TextView edit_btn;
	ImageView search_btn, nochat;
	protected Conversation conversation;
	private List<Account> accounts;
	private DatabaseBackend databaseBackend;
	public View talk_actionbar;
	LinearLayout edit_btn_layer;
	/**
	 * Notification text waiting to be matched; an empty value makes notiOpen do nothing once the
	 * list has entries.
	 */
	private String notiMessage = "";
	/**
	 * Edit flag "Y" or "N" given to the adapter when onStart builds it; the edit button later sets
	 * the adapter's editable field directly.
	 */
	String edit = "N";
	int conversationNum = 0;
	Handler handler;

	/**
	 * Posted by notiHandler and by notiOpen's own retry, so notiOpen runs on the Looper thread of
	 * the current handler.
	 */
	Runnable irun = new Runnable() {
		public void run() {
			notiOpen();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Relies on setActivity having stored the activity; the accounts are read once here.
		databaseBackend = DatabaseBackend.getInstance(activity);
		accounts = databaseBackend.getAccounts();
	}

	//대화종료시 해당 아카이브 표시
	public void endConversation(Conversation conversation) {
		xmppConnectionService.archiveConversation(conversation);
		// After archiving, the selection falls back to the first entry of the shared list, or to
		// null when the list is empty.
		if (conversationList.size() > 0) {
			setSelectedConversation(conversationList.get(0));
		} else {
			setSelectedConversation(null);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RelativeLayout talklistview = (RelativeLayout) inflater.inflate(
				R.layout.talk_list, container, false);
		m_listView = (ListView) talklistview.findViewById(R.id.talk_list);
		// These views come from the action bar passed to setActivity, not from the layout inflated
		// above.
		edit_btn_layer = (LinearLayout) talk_actionbar
				.findViewById(R.id.edit_btn_layer);
		edit_btn = (TextView) talk_actionbar.findViewById(R.id.edit_btn);
		search_btn = (ImageView) talk_actionbar.findViewById(R.id.search_btn2);
		chat_btn = (ImageButton) talklistview.findViewById(R.id.chat_btn);
		nochat = (ImageView) talklistview.findViewById(R.id.nochat);
		search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent search = new Intent(activity, TalkSearchActivity.class);
				// The search screen gets the shared list through a static setter rather than
				// through the intent.
				XmppActivity.setConversationList(conversationList);
				startActivity(search);
			}
		});
		chat_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, MessageActivity.class);
				intent.setAction(ACTION_VIEW_MUC);
				intent.putExtra("Parcelable", 0);
				intent.putExtra("titleName", "talklist");
				// Replaces the ACTION_VIEW_MUC set above, so the started activity receives
				// ACTION_VIEW with the type "viewConversation" and position 0.
				intent.setAction(Intent.ACTION_VIEW);
				intent.setType("viewConversation");
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.anim_next_in,
						R.anim.anim_next_out);
			}
		});
		return talklistview;
	}

	public Conversation getSelectedConversation() {
		return this.mSelectedConversation;
	}

	public void setSelectedConversation(Conversation conversation) {
		this.mSelectedConversation = conversation;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public void setActivity(XmppActivity activity,
			XmppConnectionService xmppConnectionService, View actionbar) {
		this.activity = activity;
		this.xmppConnectionService = xmppConnectionService;
		this.talk_actionbar = actionbar;
		Log.d(TAG, "service==" + xmppConnectionService);
	}

	/**
	 * Refills the shared list from the service in order and redraws the adapter; the argument must
	 * not be null, because getConversations is called on it without a check.
	 */
	public void updateConversationList(XmppConnectionService xmppConnectionService) {
		Log.d(TAG, "conversationList/////////// " + conversationList.size());
		if (conversationList != null && xmppConnectionService != null) {
			xmppConnectionService.populateWithOrderedConversations(conversationList);
			if (m_adapter != null) {
				m_adapter.list(conversationList, xmppConnectionService);
				m_adapter.notifyDataSetChanged();
			}
		}
		if (xmppConnectionService.getConversations().size() >= 1) {
			xmppConnectionService.populateWithOrderedConversations(conversationList);
			if (m_adapter != null) {
				Message msg = Message.obtain();
				msg.what = 0;
				m_adapter.notifyDataSetChanged();
			}
		} else if (m_adapter != null) {
			// With no conversations left in the service, the list is emptied and the adapter
			// leaves edit mode, so an empty screen never stays in editing.
			conversationList.clear();
			m_adapter.editable = "N";
			m_adapter.notifyDataSetChanged();
		}
	}

	public void notiConversationOpen(String message) {
		Log.d(TAG, "noti ininin : " + message);
		notiMessage = message;
		notiHandler();
	}

	public void notiHandler() {
		// new Handler() binds to the calling thread's Looper, so this must be called on a thread
		// that has one. Each call replaces the handler that notiOpen later uses, and drops the run
		// that the one before still had pending.
		if (handler != null) {
			handler.removeCallbacks(irun);
		}
		handler = new Handler();
		handler.postDelayed(irun, 1000);
	}

	public void notiOpen() {
		// Matching is by exact body text and the first match in list order wins; for bodies ["hi",
		// "ok"] and a notification "ok", i is 1, passed as the "Parcelable" extra just as a tap on
		// row 1 would.
		if (!notiMessage.equals("") && conversationList.size() > 0) {
			Log.d(TAG,"convesrationlist : "+ conversationList.get(0).getLatestMessage());
			Log.d(TAG,"convesrationlist : "+ conversationList.get(0).getLatestMessage().getBody() + "   " + notiMessage);
			for (int i = 0; i < conversationList.size(); i++) {
				if (conversationList.get(i).getLatestMessage().getBody().toString().equals(notiMessage)) {
					Log.d(TAG, "noti gogogo : " + i);
					m_adapter.setMessageinitialization(i);
					Intent intent = new Intent(activity, MessageActivity.class);
					intent.setAction(ACTION_VIEW_MUC);
					intent.putExtra("Parcelable", i);
					intent.putExtra("titleName", m_adapter.titleName);
					startActivity(intent);
					activity.overridePendingTransition(R.anim.anim_next_in, R.anim.anim_next_out);
					handler.removeMessages(0);
					break;
				}
			}
		} else {
			// list not loaded yet: retry later
			if (conversationList.size() == 0 || conversationList == null) {
				// Uses the handler made by notiHandler, so this retry only works after notiHandler
				// has run at least once.
				handler.postDelayed(irun, 1000);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	Handler recentHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				try {
					Log.d(TAG, "updateConversationList==conversationList");
					m_adapter.notifyDataSetChanged();
				} catch (Exception e) {
					try {
						e.printStackTrace();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// A new adapter on each start, built on the shared list with the current edit flag and
		// service.
		m_adapter = new TalkListAdapter(activity, conversationList, edit,xmppConnectionService);
		if (conversationList.size() > 1) {
			String roomMembers = databaseBackend.getRoomMembers(conversationList.get(0).getJid().toString());
			Log.d(TAG, "///" + roomMembers);
		}
		m_listView.setAdapter(m_adapter);
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// The row position indexes the shared list the adapter was built on, so it is sent
				// as the "Parcelable" extra together with the adapter's title.
				m_adapter.setMessageinitialization(position);
				Intent intent = new Intent(activity, MessageActivity.class);
				intent.setAction(ACTION_VIEW_MUC);
				intent.putExtra("Parcelable", position);
				intent.putExtra("titleName", m_adapter.titleName);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.anim_next_in,
						R.anim.anim_next_out);
			}
		});
		Log.d(TAG, "conversationList = " + conversationList);
		if (conversationList != null && xmppConnectionService != null) {
			xmppConnectionService.populateWithOrderedConversations(conversationList);
		}
		m_adapter.list(conversationList, xmppConnectionService);
		m_adapter.notifyDataSetChanged();

		edit_btn_layer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle reads the button's own label: while it shows the edit string, edit
				// mode turns on and the label becomes complete; any other label turns edit mode
				// off.
				if (edit_btn.getText().equals(activity.getResources().getString(R.string.edit))) {
					m_adapter.editable = "Y";
					edit_btn.setText(activity.getResources().getString(R.string.complete));
				} else {
					m_adapter.editable = "N";
					edit_btn.setText(activity.getResources().getString(R.string.edit));
				}
				m_adapter.list(conversationList, xmppConnectionService);
				m_adapter.notifyDataSetChanged();

			}
		});
		// An empty adapter forces edit mode off and puts the label back to edit, so a list emptied
		// while editing returns to normal.
		if(m_adapter.getCount() == 0){
			m_adapter.editable = "N";
			edit_btn.setText(activity.getResources().getString(R.string.edit));
			m_adapter.list(conversationList, xmppConnectionService);
			m_adapter.notifyDataSetChanged();
		}
		// An empty list hides the new-chat and edit controls and shows the empty-state image
		// instead; otherwise the reverse.
		if (conversationList.size() < 1) {
			chat_btn.setVisibility(View.GONE);
			edit_btn_layer.setVisibility(View.GONE);
			nochat.setVisibility(View.VISIBLE);
		} else {
			chat_btn.setVisibility(View.VISIBLE);
			edit_btn_layer.setVisibility(View.VISIBLE);
			nochat.setVisibility(View.GONE);
		}
	}

	public static List<Conversation> getTalkList() {
		return conversationList;
	}
	/**
	 * Returns whatever the adapter's onBackPressed reports, as a Boolean.
	 */
	public Boolean onBackPressed(){
		if(m_adapter.onBackPressed()){
		
			return true;
		}else{
			return false;
		}
	}
}
