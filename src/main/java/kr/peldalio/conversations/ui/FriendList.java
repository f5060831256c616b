/*
 * Shows the user's own profile, their favourites and their colleagues in one expandable list, with
 * the profile and favourites inside the list header. setActivity hands over the host, the account
 * and the service, and onCreateView builds the header and wires the clicks. refresh rebuilds
 * everything: it reads accounts and contacts from DatabaseBackend, adds roster contacts not yet
 * stored, separates the own contact from the colleagues, groups the colleagues for UsersAdapter,
 * and builds the favourite rows through favoriteAdapter. onResume calls refresh and registers for
 * roster updates, which also call refresh; onPause unregisters. The static shown and favorite_num
 * are shared by every instance, so a hidden instance can pass its calls on to the visible one.
 */
package kr.peldalio.conversations.ui;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.Contact;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.entities.ListItem;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.preference.AmData;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.ui.adapter.ConversationAdapter;
import kr.peldalio.conversations.ui.adapter.UsersAdapter;
import kr.peldalio.conversations.ui.adapter.favoriteAdapter;
import kr.peldalio.conversations.xmpp.jid.InvalidJidException;
import kr.peldalio.conversations.xmpp.jid.Jid;

import static kr.peldalio.conversations.ui.adapter.ConversationAdapter.isSet;

/**
 * Friends tab (page 0 of MessangerMainActivity): the own profile, the favourites (contacts and
 * conversations, through favoriteAdapter) and the colleagues grouped by department or by name
 * initial (through UsersAdapter). The header's search button opens the friend search and its
 * menu button switches the grouping.
 */
public class FriendList extends Fragment implements XmppConnectionService.OnRosterUpdate {
	private final String TAG = getClass().getSimpleName();
	/**
	 * The fragment on screen. MessangerMainActivity also keeps a FriendList that is never shown;
	 * its setActivity and onBackPressed are passed on to this one.
	 */
	private static FriendList shown = null;
	/**
	 * Static so that the static setNoti can reach it; onCreateView points it at the latest header,
	 * and onDestroyView clears it only when the instance being destroyed is the one in shown.
	 */
	private static TextView favorite_num = null;
	/**
	 * Department mode: the own department first, then the company's departments in this order
	 * (as UserInviteActivity lists them), then any other by name.
	 */
	private static final List<String> GROUP_ORDER = Arrays.asList("\uacbd\uc601\uc9c0\uc6d0\ud300",
			"\ucee8\uc124\ud305\uadf8\ub8f9", "\ud06c\ub9ac\uc5d0\uc774\ud2f0\ube0c\uadf8\ub8f9", "UI/UX \uadf8\ub8f9",
			"\ud14c\ud06c\ub2c8\uceec\uadf8\ub8f9", "SM\ud300", "\ud488\uc9c8\ud601\uc2e0\uc5f0\uad6c\uc18c", "ITO");

	/**
	 * May be set by setActivity before onCreate runs; onCreate falls back to the host activity
	 * only when it is still null.
	 */
	private XmppActivity activity;
	private List<ListItem> contacts = new ArrayList<>();
	/**
	 * Own account; when it is null, refresh takes the first account stored in the database.
	 */
	private Account myInfo;
	private View friend_actionbar;
	/**
	 * Stays null until setActivity passes a service or service() copies the host's service.
	 */
	private XmppConnectionService xmppConnectionService;

	private DatabaseBackend databaseBackend;
	private AmData mAmData;
	private ExpandableListView m_listView;
	private UsersAdapter mUsersAdapter;
	private favoriteAdapter mFavoriteAdapter;
	/**
	 * Paired with mChildList by index: group i is shown over the rows in mChildList.get(i);
	 * makeGroups replaces both lists together.
	 */
	private ArrayList<String> mGroupList = new ArrayList<>();
	private ArrayList<ArrayList<ListItem>> mChildList = new ArrayList<>();
	private ArrayList<ListItem> favorites = new ArrayList<>();
	/**
	 * Conversations in the service's order; openConversation sends an index into this list, so its
	 * order has to match the one MessageActivity selects by.
	 */
	private List<Conversation> conversationList = new ArrayList<>();
	/**
	 * While true, taps on favourite rows do nothing, the drag handles are active and Back ends the
	 * editing.
	 */
	private boolean favoriteEdit = false;
	/**
	 * Bare JID of the own account, or "" until refresh finds one; the profile header ignores taps
	 * while it is "".
	 */
	private String myJid = "";
	/**
	 * refresh registers for roster updates only while this is true, so a paused fragment does not
	 * keep listening.
	 */
	private boolean resumed = false;
	// 명단이 바뀌면 다시 그리도록 등록한 서비스
	private XmppConnectionService listening = null;

	private LinearLayout friend_my_profile;
	private ImageView friend_my_picture;
	private TextView friend_my_name;
	private TextView friend_my_status;
	private TextView friend_my_description;
	private LinearLayout friend_favorite_layer;
	private LinearLayout friend_favorite_list;
	private TextView friend_favorite_edit;
	private TextView friend_favorite_edit_help;
	private TextView friend_all_num;
	private PopupWindow popup;

	/**
	 * Rebuilds the favourite rows whenever the current favoriteAdapter reports a change, for
	 * example after setFavoriteEdit calls notifyDataSetChanged.
	 */
	private DataSetObserver favoriteObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			showFavorites();
		}
	};

	/**
	 * A null argument keeps the value stored earlier. With a view this refreshes at once; without
	 * one, a hidden instance passes the same arguments, nulls included, on to the visible one.
	 */
	public void setActivity(XmppActivity activity, List<ListItem> contacts, Account myInfo, View mainView,
			XmppConnectionService xmppConnectionService) {
		this.activity = activity;
		if (contacts != null) {
			this.contacts = contacts;
		}
		if (myInfo != null) {
			this.myInfo = myInfo;
		}
		this.friend_actionbar = mainView;
		if (xmppConnectionService != null) {
			this.xmppConnectionService = xmppConnectionService;
		}
		if (m_listView != null) {
			refresh();
		} else if (forwards()) {
			shown.setActivity(activity, contacts, myInfo, mainView, xmppConnectionService);
		}
	}

	// 보이지 않는 FriendList는 같은 화면에 보이는 FriendList에 넘긴다
	private boolean forwards() {
		// True only for an instance other than the visible one whose activity is unset or is the
		// visible one's, so calls from a different host are not passed on.
		return shown != null && shown != this && (activity == null || shown.activity == activity);
	}

	/**
	 * Shows the favourites count (called by favoriteAdapter after a delete).
	 */
	public static void setNoti(String count) {
		if (favorite_num != null) {
			favorite_num.setText(count);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the host activity to be an XmppActivity.
		if (activity == null) {
			activity = (XmppActivity) getActivity();
		}
		databaseBackend = DatabaseBackend.getInstance(activity.getApplicationContext());
		mAmData = AmData.getInstance(activity.getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.friend_list, container, false);
		m_listView = (ExpandableListView) view.findViewById(R.id.friend_list_view);
		// Inflated with the list as parent only for its layout parameters; as a header view, the
		// profile and favourites scroll together with the groups.
		View top = inflater.inflate(R.layout.friend_list_top, m_listView, false);
		m_listView.addHeaderView(top);

		friend_my_profile = (LinearLayout) top.findViewById(R.id.friend_my_profile);
		friend_my_picture = (ImageView) top.findViewById(R.id.friend_my_picture);
		friend_my_name = (TextView) top.findViewById(R.id.friend_my_name);
		friend_my_status = (TextView) top.findViewById(R.id.friend_my_status);
		friend_my_description = (TextView) top.findViewById(R.id.friend_my_description);
		friend_favorite_layer = (LinearLayout) top.findViewById(R.id.friend_favorite_layer);
		friend_favorite_list = (LinearLayout) top.findViewById(R.id.friend_favorite_list);
		friend_favorite_edit = (TextView) top.findViewById(R.id.friend_favorite_edit);
		friend_favorite_edit_help = (TextView) top.findViewById(R.id.friend_favorite_edit_help);
		friend_all_num = (TextView) top.findViewById(R.id.friend_all_num);
		// From here on the static setNoti writes into this header.
		favorite_num = (TextView) top.findViewById(R.id.friend_favorite_num);

		friend_my_profile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored before the first refresh has set myJid or when no account exists.
				if (myJid.equals("")) {
					return;
				}
				// 내 프로필 보기 ("my"): 편집 버튼으로 고친다
				Intent intent = new Intent(activity, ProfileActivity.class);
				intent.setAction("view_contact");
				intent.putExtra("account", myJid);
				intent.putExtra("contact", myJid);
				intent.putExtra("myaccount", "my");
				startActivity(intent);
				activity.overridePendingTransition(R.anim.anim_next_in, R.anim.anim_next_out);
			}
		});
		friend_favorite_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFavoriteEdit(!favoriteEdit);
			}
		});
		m_listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// openProfile ignores a null child or one without a JID.
				openProfile(mUsersAdapter.getChild(groupPosition, childPosition));
				return true;
			}
		});

		// The search and sort buttons are wired only if setActivity gave a main view before the
		// view was created.
		if (friend_actionbar != null) {
			View search_btn = friend_actionbar.findViewById(R.id.search_btn);
			View menu_btn = friend_actionbar.findViewById(R.id.menu_btn);
			search_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(activity, SearchActivity.class));
				}
			});
			menu_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSortMenu(v);
				}
			});
		}
		// Marks this instance as the target of forwarded setActivity and onBackPressed calls.
		shown = this;
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set before refresh so that this refresh registers the roster listener.
		resumed = true;
		refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
		// Unregisters the same service that refresh registered with; clearing it lets the next
		// resume register again.
		if (listening != null) {
			listening.unregisterListener(this);
			listening = null;
		}
	}

	@Override
	public void onRosterUpdate() {
		// Roster callbacks can arrive before an activity is known; the refresh is posted to the UI
		// thread because it touches views.
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	/**
	 * Copies the host's service lazily and keeps it once found; returns null while neither source
	 * has one.
	 */
	private XmppConnectionService service() {
		if (xmppConnectionService == null && activity != null) {
			xmppConnectionService = activity.xmppConnectionService;
		}
		return xmppConnectionService;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the observer so the old adapter can no longer rebuild rows in views that are
		// being released.
		if (mFavoriteAdapter != null) {
			mFavoriteAdapter.unregisterDataSetObserver(favoriteObserver);
			mFavoriteAdapter = null;
		}
		m_listView = null;
		mUsersAdapter = null;
		// Only the visible instance clears the statics; destroying another instance leaves them
		// pointing at the visible header.
		if (shown == this) {
			shown = null;
			favorite_num = null;
		}
	}

	/**
	 * Reads the profile, the favourites and the colleagues again (from the local database, which
	 * the roster import fills) and shows them.
	 */
	public void refresh() {
		if (m_listView == null || activity == null) {
			return;
		}
		// Registers at most once per resume; the service is remembered so onPause can unregister
		// from it.
		if (resumed && listening == null && service() != null) {
			listening = service();
			listening.registerListener(this);
		}
		List<Account> accounts = databaseBackend.getAccounts();
		if (myInfo == null && accounts.size() > 0) {
			myInfo = accounts.get(0);
		}
		// For example, a JID "kim@host/phone" gives "kim@host", the form compared against each
		// contact below.
		myJid = myInfo == null || myInfo.getJid() == null ? "" : myInfo.getJid().toBareJid().toString();

		List<Contact> all = databaseBackend.getContacts();
		addRosterContacts(all);
		List<ListItem> colleagues = new ArrayList<>();
		Contact me = null;
		// Contacts without a JID are left out of both the profile and the colleagues; if several
		// contacts match myJid, the last one is taken as the own contact.
		for (Contact contact : all) {
			if (contact.getJid() == null) {
				continue;
			}
			if (contact.getJid().toBareJid().toString().equals(myJid)) {
				me = contact;
			} else {
				colleagues.add(contact);
			}
		}
		showMyProfile(me);

		// The group placed first is the own contact's group, otherwise the account's; with
		// neither, no group is placed first.
		makeGroups(colleagues, me != null ? me.getGroup() : myInfo != null ? myInfo.getGroup() : null);
		if (mUsersAdapter == null) {
			// The adapter is created once; later refreshes hand it the new lists through setItems.
			mUsersAdapter = new UsersAdapter(activity, new ArrayList<ListItem>(colleagues), mGroupList, mChildList, accounts);
			m_listView.setAdapter(mUsersAdapter);
		} else {
			mUsersAdapter.setItems(new ArrayList<ListItem>(colleagues), mGroupList, mChildList);
			mUsersAdapter.notifyDataSetChanged();
		}
		// Every group is expanded again after each refresh, so groups the user collapsed reopen.
		for (int i = 0; i < mUsersAdapter.getGroupCount(); i++) {
			m_listView.expandGroup(i);
		}
		// The count excludes the own contact and contacts without a JID.
		friend_all_num.setText(colleagues.size() + "");
		if (friend_actionbar != null) {
			TextView friend_num = (TextView) friend_actionbar.findViewById(R.id.friend_num);
			friend_num.setText(colleagues.size() + "");
		}

		// Uses the merged list, so contacts known only from the roster can also appear as
		// favourites.
		loadFavorites(all);
	}

	// 디비에 아직 없는 명단의 친구도 보인다 (이름과 부서만 있다)
	private void addRosterContacts(List<Contact> all) {
		// Without a service only the contacts stored in the database are shown.
		if (service() == null) {
			return;
		}
		for (Account account : service().getAccounts()) {
			if (account.getStatus() == Account.State.DISABLED) {
				continue;
			}
			for (Contact contact : account.getRoster().getContacts()) {
				// Only roster entries with OPTION_IN_ROSTER set are added.
				if (contact.getJid() == null || !contact.getOption(Contact.OPTION_IN_ROSTER)) {
					continue;
				}
				boolean stored = false;
				// Compared by bare JID; because all grows inside this loop, a contact in the
				// rosters of two accounts is added once.
				for (Contact storedContact : all) {
					if (storedContact.getJid() != null && storedContact.getJid().toBareJid().equals(contact.getJid().toBareJid())) {
						stored = true;
						break;
					}
				}
				if (!stored) {
					all.add(contact);
				}
			}
		}
	}

	private void showMyProfile(Contact me) {
		// The name is taken from the own contact, then the account's name, then the account JID's
		// local part, and is "" when none is available.
		String name = me != null && isSet(me.getName()) ? me.getName() : null;
		if (name == null && myInfo != null) {
			name = isSet(myInfo.getName()) ? myInfo.getName() : myInfo.getJid() == null ? "" : myInfo.getJid().getLocalpart();
		}
		friend_my_name.setText(name == null ? "" : name);
		String position = me != null ? me.getPosition() : myInfo != null ? myInfo.getPosition() : null;
		String team = me != null ? me.getTeam() : myInfo != null ? myInfo.getTeam() : null;
		// For example, a null position and the team "Dev" show " | Dev".
		friend_my_status.setText(text(position) + " | " + text(team));
		String description = me != null ? me.getDescription() : myInfo != null ? myInfo.getDescription() : null;
		friend_my_description.setText(text(description));
		// The avatar comes only from the own contact; it is null when no stored or roster contact
		// matches myJid.
		ConversationAdapter.setAvatar(friend_my_picture, me != null ? me.getAvatar() : null);
	}

	// AmData.getFriendSort(): 1 = 이름 첫 글자별, 그 밖 = 부서별 (내 부서가 먼저)
	private void makeGroups(List<ListItem> colleagues, String myGroup) {
		mGroupList = new ArrayList<>();
		mChildList = new ArrayList<>();
		final boolean byName = mAmData.getFriendSort() == 1;
		// Sorting a copy by display name first puts the rows of each section in name order before
		// they are distributed.
		List<ListItem> sorted = new ArrayList<>(colleagues);
		Collections.sort(sorted, new Comparator<ListItem>() {
			@Override
			public int compare(ListItem lhs, ListItem rhs) {
				return lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
			}
		});
		for (ListItem item : sorted) {
			// Items whose group fails isSet all go into one fallback section.
			String section = byName ? initial(item) : (isSet(item.getGroup()) ? item.getGroup() : "기타");
			int index = mGroupList.indexOf(section);
			if (index == -1) {
				mGroupList.add(section);
				mChildList.add(new ArrayList<ListItem>());
				index = mGroupList.size() - 1;
			}
			mChildList.get(index).add(item);
		}
		// 이름순으로, 부서별이면 내 부서를 맨 앞에, 다음은 회사의 부서 차례로
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < mGroupList.size(); i++) {
			order.add(i);
		}
		final String first = byName ? null : myGroup;
		final ArrayList<String> names = mGroupList;
		Collections.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer lhs, Integer rhs) {
				String lhsName = names.get(lhs);
				String rhsName = names.get(rhs);
				// When first is null (name mode or no own group) no name equals it and this step
				// decides nothing.
				if (lhsName.equals(first) != rhsName.equals(first)) {
					return lhsName.equals(first) ? -1 : 1;
				}
				if (!byName) {
					// Departments not in GROUP_ORDER get its size as rank, so they come after
					// every listed one and sort by name among themselves; for example, the listed
					// "ITO" ranks 7 and an unlisted department ranks 8.
					int i = GROUP_ORDER.indexOf(lhsName) == -1 ? GROUP_ORDER.size() : GROUP_ORDER.indexOf(lhsName);
					int j = GROUP_ORDER.indexOf(rhsName) == -1 ? GROUP_ORDER.size() : GROUP_ORDER.indexOf(rhsName);
					if (i != j) {
						return i - j;
					}
				}
				// Remaining ties, including every pair in name mode, are ordered by name ignoring
				// case.
				return lhsName.compareToIgnoreCase(rhsName);
			}
		});
		ArrayList<String> groups = new ArrayList<>();
		ArrayList<ArrayList<ListItem>> children = new ArrayList<>();
		for (Integer i : order) {
			groups.add(mGroupList.get(i));
			children.add(mChildList.get(i));
		}
		mGroupList = groups;
		mChildList = children;
	}

	private String initial(ListItem item) {
		String name = item.getDisplayName();
		// An empty name goes to "#"; otherwise the first character is upper-cased, so "alice" goes
		// to section "A".
		return name.equals("") ? "#" : name.substring(0, 1).toUpperCase();
	}

	/**
	 * Favourites in the stored order (AmData FavoriteList): contacts by address, conversations by
	 * uuid. Favourites whose contact or conversation is gone are left out.
	 */
	private void loadFavorites(List<Contact> all) {
		// Taken from the service in its order, or from TalkList's list when no service is
		// available.
		conversationList = new ArrayList<>();
		if (service() != null) {
			service().populateWithOrderedConversations(conversationList);
		} else {
			conversationList.addAll(TalkList.getTalkList());
		}
		ArrayList<String> favoriteConversation = mAmData.getFavoriteConversation();
		favorites = new ArrayList<>();
		for (String key : mAmData.getFavoriteList()) {
			// A key listed in FavoriteConversation is matched as a conversation uuid; any other
			// key is compared to the contact's full JID string, not its bare JID.
			if (favoriteConversation.contains(key)) {
				for (Conversation conversation : conversationList) {
					if (conversation.getUuid().equals(key)) {
						ListItem item = FavoriteConversation.create(conversation);
						// create returns null when the uuid does not parse as a Jid, and that
						// favourite is skipped.
						if (item != null) {
							favorites.add(item);
						}
						break;
					}
				}
			} else {
				for (Contact contact : all) {
					if (contact.getJid() != null && contact.getJid().toString().equals(key)) {
						favorites.add(contact);
						break;
					}
				}
			}
		}
		// The previous adapter is detached before being replaced so only the current one triggers
		// showFavorites.
		if (mFavoriteAdapter != null) {
			mFavoriteAdapter.unregisterDataSetObserver(favoriteObserver);
		}
		mFavoriteAdapter = new favoriteAdapter(activity, favorites, conversationList, service(), activity);
		// Carries the edit mode over a refresh.
		mFavoriteAdapter.setEdit(favoriteEdit);
		mFavoriteAdapter.registerDataSetObserver(favoriteObserver);
		showFavorites();
	}

	// 즐겨찾기 줄을 favoriteAdapter로 다시 만든다 (목록의 머리 안이라 ListView 대신 직접 붙인다)
	private void showFavorites() {
		if (friend_favorite_list == null) {
			return;
		}
		friend_favorite_list.removeAllViews();
		// When the last favourite is gone, edit mode is turned off so the hidden section does not
		// come back still in edit mode.
		int count = mFavoriteAdapter.getCount();
		if (count == 0 && favoriteEdit) {
			favoriteEdit = false;
			mFavoriteAdapter.setEdit(false);
		}
		friend_favorite_layer.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		favorite_num.setText(count + "");
		friend_favorite_edit.setText(favoriteEdit ? "완료" : "편집");
		friend_favorite_edit_help.setVisibility(favoriteEdit ? View.VISIBLE : View.GONE);
		for (int i = 0; i < count; i++) {
			final int position = i;
			// Every row is built anew with no view to reuse, because all rows were removed above.
			View row = mFavoriteAdapter.getView(i, null, friend_favorite_list);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onFavoriteClick(position);
				}
			});
			// Both handles carry the row's position, which the drag listener reads as the index to
			// move from; each row view has to contain both handle ids.
			row.findViewById(R.id.friend_list_edit_handle).setTag(position);
			row.findViewById(R.id.friend_list_edit_handle).setOnTouchListener(dragListener);
			row.findViewById(R.id.friend_list_edit_handle_talk).setTag(position);
			row.findViewById(R.id.friend_list_edit_handle_talk).setOnTouchListener(dragListener);
			friend_favorite_list.addView(row);
		}
	}

	// 편집 중에 줄의 손잡이를 끌어다 놓으면 놓은 자리의 줄 위치로 옮긴다
	private View.OnTouchListener dragListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// 끄는 동안 목록과 페이지가 스크롤하지 않게
				v.getParent().requestDisallowInterceptTouchEvent(true);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// The handle's screen top plus the touch offset gives the finger's screen y; the
				// target is the last row whose top is at or above it, or row 0 above the first
				// row. For example, with row tops 100, 160 and 220 and the finger at 200, the
				// target is row 1.
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				float y = location[1] + event.getY();
				int to = 0;
				for (int i = 0; i < friend_favorite_list.getChildCount(); i++) {
					friend_favorite_list.getChildAt(i).getLocationOnScreen(location);
					if (y >= location[1]) {
						to = i;
					}
				}
				drop((Integer) v.getTag(), to);
			}
			// Every touch on a handle is consumed, so the row's own click never fires from it.
			return true;
		}
	};

	private void drop(int from, int to) {
		// Moves by removing and reinserting: moving 0 to 2 in [A, B, C] gives [B, C] and then [B,
		// C, A].
		if (from != to) {
			ListItem item = mFavoriteAdapter.getItem(from);
			mFavoriteAdapter.remove(item);
			mFavoriteAdapter.insert(item, to);
		}
	}

	private void onFavoriteClick(int position) {
		ListItem item = mFavoriteAdapter.getItem(position);
		// Taps do nothing while editing, so the handles can be used without opening anything.
		if (favoriteEdit) {
			return;
		}
		if (item instanceof FavoriteConversation) {
			openConversation(((FavoriteConversation) item).conversation);
		} else {
			openProfile(item);
		}
	}

	private void setFavoriteEdit(boolean edit) {
		favoriteEdit = edit;
		// Before the first refresh there is no adapter; the value is still kept and applied in
		// loadFavorites.
		if (mFavoriteAdapter != null) {
			mFavoriteAdapter.setEdit(edit);
			mFavoriteAdapter.notifyDataSetChanged();
		}
	}

	private void openProfile(ListItem user) {
		if (user == null || user.getJid() == null) {
			return;
		}
		// SearchActivity와 같이 다른 사람의 프로필로 연다
		Intent intent = new Intent(activity, ProfileActivity.class);
		intent.setAction("view_contact");
		// The own bare JID, which is "" if no refresh has found an account yet.
		intent.putExtra("account", myJid);
		intent.putExtra("contact", user.getJid().toString());
		intent.putExtra("myaccount", "other");
		startActivity(intent);
	}

	// TalkList처럼 정렬된 대화 목록의 위치로 대화방을 연다
	private void openConversation(Conversation conversation) {
		// Looked up in the list from the last refresh; a conversation no longer in it opens
		// nothing.
		int position = conversationList.indexOf(conversation);
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(activity, MessageActivity.class);
		intent.setAction(TalkList.ACTION_VIEW_MUC);
		intent.putExtra("Parcelable", position);
		intent.putExtra("titleName", conversation.getName());
		startActivity(intent);
		activity.overridePendingTransition(R.anim.anim_next_in, R.anim.anim_next_out);
	}

	// 보기 방식 고르기: 이름순 (FriendSort 1) 또는 부서별 (0)
	private void showSortMenu(View anchor) {
		View view = LayoutInflater.from(activity).inflate(R.layout.friend_list_sort, null);
		// The background drawable together with setOutsideTouchable lets a tap outside close the
		// popup.
		popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setOutsideTouchable(true);
		popup.setBackgroundDrawable(new BitmapDrawable());
		view.findViewById(R.id.friend_list_sort_name).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSort(1);
			}
		});
		view.findViewById(R.id.friend_list_sort_group).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSort(0);
			}
		});
		popup.showAsDropDown(anchor);
	}

	private void setSort(int mode) {
		// The saved mode is read by makeGroups during the refresh that follows.
		popup.dismiss();
		mAmData.setFriendSort(mode);
		refresh();
	}

	/**
	 * Back while editing the favourites ends the editing and is consumed.
	 */
	public Boolean onBackPressed() {
		if (forwards()) {
			return shown.onBackPressed();
		}
		if (favoriteEdit) {
			setFavoriteEdit(false);
			// True tells the caller that Back was consumed.
			return true;
		}
		return false;
	}

	private static String text(String value) {
		// Shows null and the literal text "null" as empty.
		return value == null || value.equals("null") ? "" : value;
	}

	/**
	 * A favourite conversation as a favoriteAdapter row: user status "-1" and the conversation's
	 * uuid as its address.
	 */
	static class FavoriteConversation implements ListItem {
		final Conversation conversation;
		private final Jid jid;

		private FavoriteConversation(Conversation conversation, Jid jid) {
			this.conversation = conversation;
			this.jid = jid;
		}

		static FavoriteConversation create(Conversation conversation) {
			try {
				// Parsing the uuid gives the row a non-null JID; an unparsable uuid gives no row
				// at all.
				return new FavoriteConversation(conversation, Jid.fromString(conversation.getUuid()));
			} catch (InvalidJidException e) {
				return null;
			}
		}

		public String getDisplayName() {
			return getName();
		}

		public String getName() {
			return conversation.getName() == null ? "" : conversation.getName();
		}

		public String getPhone() {
			return "";
		}

		public String getEmail() {
			return "";
		}

		public String getTel() {
			return "";
		}

		public String getDescription() {
			return "";
		}

		public String getAvatar() {
			return null;
		}

		public String getUserStatus() {
			return "-1";
		}

		public String getPosition() {
			return "";
		}

		public String getTeam() {
			return "";
		}

		/**
		 * Case-sensitive match on the conversation name only.
		 */
		public boolean match(String needle) {
			return getName().contains(needle);
		}

		public List<Tag> getTags() {
			return new ArrayList<>();
		}

		public Jid getJid() {
			return jid;
		}

		public String getBgcolor() {
			return "";
		}

		public String getGroup() {
			return "";
		}

		/**
		 * Orders by display name ignoring case, like the colleague sort.
		 */
		public int compareTo(ListItem another) {
			return getDisplayName().compareToIgnoreCase(another.getDisplayName());
		}
	}
}
