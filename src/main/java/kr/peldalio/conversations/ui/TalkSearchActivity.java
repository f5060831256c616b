/*
 * Searches groups with the typed text and lists only the results that match conversations already
 * known to this screen. Each non-empty edit of the search field, and each press of the find
 * button, queries the database. Results are kept only when their JID matches a conversation
 * fetched once at creation, and the list adapter is rebuilt from them. Tapping a result looks up
 * its index in TalkList's list and opens MessageActivity with that index. Two tabs switch which of
 * two lists is visible, and the raw search results live in a static list.
 */
package kr.peldalio.conversations.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.preference.AmData;
import kr.peldalio.conversations.ui.adapter.TalkSearchAdapter;

public class TalkSearchActivity extends XmppActivity {
	private TalkSearchAdapter mSearchAdapter = null;
	private final String TAG = getClass().getSimpleName();

	public ListView m_listView = null;
	public ListView message_search_list = null;
	private List<Conversation> mMatchingConversations = new ArrayList<Conversation>();
	public static final String ACTION_VIEW_MUC = "view_muc";

	Conversation conversation;
	/**
	 * Latest raw searchGroup result, static so it outlives this activity instance;
	 * updateConversationList reads it again.
	 */
	public static List<Conversation> conversationList = new ArrayList<Conversation>();
	ImageView search_exit_btn, search_find_btn, search_text_reset_btn;
	EditText search_edit;
	private View talk_actionbar;
	private String notiMessage = "";
	/**
	 * Set by the tabs: true while the message list is shown, false while the talk list is shown.
	 */
	private Boolean findCheck = false;
	private List<Conversation> mTalkConversationList;
	/**
	 * Conversations that search results are filtered against; filled in onCreate and reordered by
	 * updateConversationList.
	 */
	private List<Conversation> mKnownConversations = new ArrayList<Conversation>();
	TextView message_tab, talk_tab;
	private List<Account> accounts;

	private DatabaseBackend databaseBackend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talk_search_list);
		getActionBar().hide();

		mAmData = AmData.getInstance(getApplicationContext());
		databaseBackend = DatabaseBackend.getInstance(getApplicationContext());
		accounts = databaseBackend.getAccounts();

		search_exit_btn = (ImageView) findViewById(R.id.search_exit_btn);
		search_find_btn = (ImageView) findViewById(R.id.search_find_btn);
		search_text_reset_btn = (ImageView) findViewById(R.id.search_text_reset_btn);
		search_edit = (EditText) findViewById(R.id.search_edit);
		message_tab = (TextView) findViewById(R.id.message_tab);
		talk_tab = (TextView) findViewById(R.id.talk_tab);
		m_listView = (ListView) findViewById(R.id.talk_search_list);
		message_search_list = (ListView) findViewById(R.id.message_search_list);
		search_edit.addTextChangedListener(textWatcher);

		talk_tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findCheck = false;
				m_listView.setVisibility(View.VISIBLE);
				message_search_list.setVisibility(View.GONE);
				talk_tab.setTextColor(getResources().getColor(R.color.chat_00bff3));
				message_tab.setTextColor(getResources().getColor(R.color.chat_ffffff));
			}
		});

		message_tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findCheck = true;
				m_listView.setVisibility(View.GONE);
				message_search_list.setVisibility(View.VISIBLE);
				talk_tab.setTextColor(getResources().getColor(R.color.chat_ffffff));
				message_tab.setTextColor(getResources().getColor(R.color.chat_00bff3));
			}
		});
		// Taken once, before any search can run, so every later filter compares against this list.
		mKnownConversations = getConversationList();
		// No tab has been clicked yet at this point, so findCheck still holds its initial false
		// and the listeners below are installed.
		if (!findCheck) {
			search_exit_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			search_find_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Reads the field as it is now, so an empty field is also passed to
					// searchGroup, unlike in the text watcher.
					conversationList = databaseBackend.searchGroup(search_edit.getText().toString());
					if (mMatchingConversations != null) {
						mMatchingConversations.clear();
					}
					Log.d(TAG, "conversationList size : " + conversationList.size() + "    " + mKnownConversations.size());
					// Adds the known conversation whose JID string equals each result's, and the
					// break adds at most one per result. For example, results A,B checked against
					// known B,C give [B], in result order.
					for (int i = 0; i < conversationList.size(); i++) {
						Log.d(TAG, "conversationList i : " + conversationList.get(i).getName());
						for (int j = 0; j < mKnownConversations.size(); j++) {
							Log.d(TAG, "conversationList j : " + mKnownConversations.get(j).getName());

							if (conversationList.get(i).getJid().toString().equals(mKnownConversations.get(j).getJid().toString())) {
								mMatchingConversations.add(mKnownConversations.get(j));
								Log.d(TAG, "conversationList : " + conversationList.get(i).getName());
								break;
							}
						}
					}
					// A new adapter is built on every search; the click listener reads the
					// mSearchAdapter field, so it sees the latest one.
					mSearchAdapter = new TalkSearchAdapter(TalkSearchActivity.this, mMatchingConversations, xmppConnectionService);
					if (mSearchAdapter != null) {
						mSearchAdapter.list(mMatchingConversations, xmppConnectionService);
						mSearchAdapter.notifyDataSetChanged();
					}
					m_listView.setAdapter(mSearchAdapter);
					m_listView.setFastScrollEnabled(true);
					m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
							// Maps the tapped row to its conversation, then to its index in
							// TalkList, which MessageActivity receives as the Parcelable extra; a
							// JID not found there yields 0.
							int pos = findConversationList(mSearchAdapter.setMessageinitialization(position));
							Intent intent = new Intent(TalkSearchActivity.this, MessageActivity.class);
							intent.setAction(ACTION_VIEW_MUC);
							intent.putExtra("Parcelable", pos);
							intent.putExtra("titleName", mSearchAdapter.titleName);
							startActivity(intent);
							overridePendingTransition(R.anim.anim_next_in, R.anim.anim_next_out);
						}
					});
				}
			});

			search_text_reset_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.d(TAG, "search_edit click");
					// Clearing the text fires the watcher with an empty string, which leaves the
					// current results shown.
					search_edit.setText(null);
				}
			});

		}
	}

	/**
	 * Reruns the search on every change to the field, repeating the find button's steps without
	 * the logging.
	 */
	TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable edit) {
			// An empty field skips the search, so the last results, adapter and click listener
			// stay in place.
			if (!edit.toString().equals("")) {

				conversationList = databaseBackend.searchGroup(search_edit.getText().toString());
				if (mMatchingConversations != null) {
					mMatchingConversations.clear();
				}
				for (int i = 0; i < conversationList.size(); i++) {
					for (int j = 0; j < mKnownConversations.size(); j++) {
						if (conversationList.get(i).getJid().toString().equals(mKnownConversations.get(j).getJid().toString())) {
							mMatchingConversations.add(mKnownConversations.get(j));
							break;
						}
					}
				}
				mSearchAdapter = new TalkSearchAdapter(TalkSearchActivity.this, mMatchingConversations, xmppConnectionService);
				if (mSearchAdapter != null) {
					mSearchAdapter.list(mMatchingConversations, xmppConnectionService);
					mSearchAdapter.notifyDataSetChanged();
				}
				m_listView.setAdapter(mSearchAdapter);
				m_listView.setFastScrollEnabled(true);

				m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
						int pos = findConversationList(mSearchAdapter.setMessageinitialization(position));
						Intent intent = new Intent(TalkSearchActivity.this, MessageActivity.class);
						intent.setAction(ACTION_VIEW_MUC);
						intent.putExtra("Parcelable", pos);
						intent.putExtra("titleName", mSearchAdapter.titleName);
						startActivity(intent);
						overridePendingTransition(R.anim.anim_next_in, R.anim.anim_next_out);
					}
				});
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	/**
	 * Linear scan of TalkList.getTalkList() comparing JID strings; returns the first matching
	 * index.
	 */
	public int findConversationList(Conversation conversation) {
		mTalkConversationList = TalkList.getTalkList();
		for (int i = 0; i < mTalkConversationList.size(); i++) {
			if (mTalkConversationList.get(i).getJid().toString().equals(conversation.getJid().toString())) {
				return i;
			}
		}
		// Falls back to the first conversation when no match is found
		return 0;
	}

	/**
	 * Does nothing without a connected service. Otherwise it reorders mKnownConversations in
	 * place, then gives the adapter the static conversationList from the last search, not the
	 * filtered matches.
	 */
	public void updateConversationList() {
		Log.d(TAG, "conversationList/////////// " + mKnownConversations.size());
		if ((mKnownConversations != null) && (xmppConnectionService != null)) {
			xmppConnectionService.populateWithOrderedConversations(mKnownConversations);
			if (mSearchAdapter != null) {
				mSearchAdapter.list(conversationList, xmppConnectionService);
				mSearchAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * No work on connection; searches read xmppConnectionService at the moment they run.
	 */
	@Override
	void onBackendConnected() {
	}
}
