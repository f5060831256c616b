/*
 * Runs the main screen as a three-page ViewPager (friends, talks, settings) under a custom tab bar
 * and title bar, whose icons and buttons are swapped to match the selected page. onCreate builds
 * the views and the pager adapter, but the page-change listener is attached only in adpter(),
 * which onBackendConnected calls once the XMPP service is bound. Before that first call,
 * onBackendConnected copies matching roster contacts into the local database with a default avatar
 * and a dash-free phone number. Service callbacks then rebuild the contact and conference lists
 * and refresh the conversation list and the talk-page buttons on the UI thread. A "noti" intent
 * extra skips the lock screen and opens the talks page.
 */
package kr.peldalio.conversations.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.Bookmark;
import kr.peldalio.conversations.entities.Contact;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.entities.ListItem;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.preference.AmData;
import kr.peldalio.conversations.services.XmppConnectionService;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MessangerMainActivity extends XmppActivity implements
		XmppConnectionService.OnRosterUpdate, XmppConnectionService.OnAccountUpdate,
		XmppConnectionService.OnConversationUpdate {

	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Zero until adpter() has run; while it is zero, onBackendConnected performs the
	 * roster-to-database registration.
	 */
	int firstNum = 0;

	XmppActivity activity;
	private AmData mAmData;
	private DatabaseBackend databaseBackend;
	View mainView;
	/**
	 * Page indices shared by the click listener, onPageSelected and SectionsPagerAdapter; they
	 * must match the order in which getItem builds the fragments.
	 */
	public static final int FRIEND_PAGE = 0;
	public static final int TALK_PAGE = 1;
	public static final int SETTING_PAGE = 2;
	/***************************
	 * ACTION BAR
	 *****************************/
	ImageView menu_btn, search_btn, search_btn2;
	TextView friend_num, edit_btn, page_title;
	LinearLayout friend_tab_layout, talk_tab_layout, setting_tab_layout;
	ImageView friend_tab_image, talk_tab_image, setting_tab_image;

	ActionBar actionBar;

	/***************************
	 * SETTING PAGER
	 *****************************/
	public SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;

	/**
	 * Receives back presses and, in onAccountUpdate, the current contacts and account; getItem
	 * creates its own FriendList instances.
	 */
	private FriendList mFriendFragment = new FriendList();
	private Account myInfo;
	/**
	 * Cleared and refilled by filterContacts; the same list object is passed to FriendList in
	 * getItem and in onAccountUpdate.
	 */
	private List<ListItem> contacts = new ArrayList<>();

	private TalkList mTalkFragment = new TalkList();
	private List<ListItem> conferences = new ArrayList<>();

	/**
	 * True when the activity was started with the "noti" extra; it skips the lock screen and makes
	 * adpter() open the talks page.
	 */
	Boolean noti = false;

	private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			// The listener removes itself on the first layout pass, so it runs only once.
			mainView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			Log.d(TAG, "OnGlobalLayoutListener********");
		}

	};

	View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only selects the page; tab icons and title-bar state are changed by the
			// onPageSelected listener set in adpter().
			switch (v.getId()) {
				case R.id.friend_tab_layout:
					mViewPager.setCurrentItem(FRIEND_PAGE);
					break;
				case R.id.talk_tab_layout:
					mViewPager.setCurrentItem(TALK_PAGE);
					break;
				case R.id.setting_tab_layout:
					mViewPager.setCurrentItem(SETTING_PAGE);
					break;
			}
		}
	};
	/******************************************************************/
	/*************************
	 * SETTING MAIN PAGE
	 *******************************/
	/******************************************************************/
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, "\n===========\n" + "ONCREATE" + "\n===========");
		actionBar = getActionBar();
		// The layout supplies its own title bar and tab bar, so the platform action bar is hidden.
		actionBar.hide();

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated by hand and kept in mainView because this root view is handed to the fragments.
		mainView = inflater.inflate(R.layout.activity_messanger_main, null);
		setContentView(mainView);
		mainView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

		activity = this;
		mAmData = AmData.getInstance(getApplicationContext());
		databaseBackend = DatabaseBackend.getInstance(getApplicationContext());

		// Clears the launcher icon badge and resets the stored count, but only when the stored
		// count is nonzero.
		if(mAmData.getNotiNum()!=0){
			ShortcutBadger.with(getApplicationContext())
					.remove();

			mAmData.setNotiNum(0);
		}

		page_title = (TextView) findViewById(R.id.page_title);
		friend_num = (TextView) findViewById(R.id.friend_num);
		menu_btn = (ImageView) this.findViewById(R.id.menu_btn);
		search_btn = (ImageView) this.findViewById(R.id.search_btn);
		search_btn2 = (ImageView) this.findViewById(R.id.search_btn2);
		edit_btn = (TextView) this.findViewById(R.id.edit_btn);
		friend_tab_layout = (LinearLayout) this.findViewById(R.id.friend_tab_layout);
		talk_tab_layout = (LinearLayout) this.findViewById(R.id.talk_tab_layout);
		setting_tab_layout = (LinearLayout) this.findViewById(R.id.setting_tab_layout);

		friend_tab_image = (ImageView) this.findViewById(R.id.friend_tab_image);
		talk_tab_image = (ImageView) this.findViewById(R.id.talk_tab_image);
		setting_tab_image = (ImageView) this.findViewById(R.id.setting_tab_image);

		friend_tab_layout.setOnClickListener(mClickListener);
		talk_tab_layout.setOnClickListener(mClickListener);
		setting_tab_layout.setOnClickListener(mClickListener);

		// The initial state matches the FRIEND_PAGE branch of onPageSelected, since the pager
		// starts on page 0.
		friend_tab_image.setImageDrawable(getResources().getDrawable(R.drawable.common_menu_friends_act));
		talk_tab_image.setImageDrawable(getResources().getDrawable(R.drawable.common_menu_chat_def));
		setting_tab_image.setImageDrawable(getResources().getDrawable(R.drawable.common_menu_setting_def));

		menu_btn.setVisibility(View.VISIBLE);
		search_btn.setVisibility(View.VISIBLE);
		search_btn2.setVisibility(View.GONE);
		edit_btn.setVisibility(View.GONE);
		page_title.setText(getResources().getString(R.string.friend_list_title));
		friend_num.setVisibility(View.VISIBLE);

		/*채팅 리스트에서 접근인지 확인*/
		noti = getIntent().getBooleanExtra("noti",false);
		// With the extra removed, the later read in onRestart returns false for this same intent.
		getIntent().removeExtra("noti");

		// The lock screen opens when the lock preference is "Y", unless the activity was reached
		// with the "noti" extra.
		if(mAmData.getLockPass().equals("Y") && !noti){
			startActivity(new Intent(this, lockScreenActivity.class));
		}

		Log.d(TAG, "\n===========\n" + "ONCREATE==END" + "\n===========");

		// Create the adapter that will return a fragment for each of the three
		// primary sections of the app.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());


		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// No page-change listener is set here; adpter() adds it after the service connects.
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}


	/**
	 * Called at the end of every onBackendConnected. When noti is set it jumps to the talks page
	 * and sets the talk-page icons and buttons directly, because setCurrentItem runs before the
	 * listener below is attached and so does not trigger onPageSelected.
	 */
	public void adpter() {
		Log.d(TAG, "=======\n" + "adapter" + "\n=======");
		if(noti){
			mViewPager.setCurrentItem(TALK_PAGE);
			friend_tab_image.setImageDrawable(getResources().getDrawable(R.drawable.common_menu_friends_def));
			talk_tab_image.setImageDrawable(getResources().getDrawable(R.drawable.common_menu_chat_act));
			setting_tab_image.setImageDrawable(getResources().getDrawable(R.drawable.common_menu_setting_def));

			menu_btn.setVisibility(View.GONE);
			search_btn.setVisibility(View.GONE);
			search_btn2.setVisibility(View.VISIBLE);
			edit_btn.setVisibility(View.VISIBLE);
			page_title.setText(getResources().getString(R.string.talk_list_title));
			friend_num.setVisibility(View.GONE);
		}

		// Turns off the edge glow when swiping past the first or last page.
		mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

					@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
					@Override
					public void onPageSelected(int position) {
						Log.d(TAG, "changeViewed==" + position);

						// Each branch sets all three tab icons, the four title-bar controls and
						// the title text, so the bar state never depends on the page shown before.
						switch (position) {
							case FRIEND_PAGE:

								friend_tab_image.setImageDrawable(getResources().getDrawable(R.drawable.common_menu_friends_act));
								talk_tab_image.setImageDrawable(getResources().getDrawable(R.drawable.common_menu_chat_def));
								setting_tab_image.setImageDrawable(getResources().getDrawable(R.drawable.common_menu_setting_def));

								menu_btn.setVisibility(View.VISIBLE);
								search_btn.setVisibility(View.VISIBLE);
								search_btn2.setVisibility(View.GONE);
								edit_btn.setVisibility(View.GONE);
								page_title.setText(getResources().getString(R.string.friend_list_title));
								friend_num.setVisibility(View.VISIBLE);

								break;
							case TALK_PAGE:
								friend_tab_image.setImageDrawable(getResources().getDrawable(R.drawable.common_menu_friends_def));
								talk_tab_image.setImageDrawable(getResources().getDrawable(R.drawable.common_menu_chat_act));
								setting_tab_image.setImageDrawable(getResources().getDrawable(R.drawable.common_menu_setting_def));

								menu_btn.setVisibility(View.GONE);
								search_btn.setVisibility(View.GONE);
								search_btn2.setVisibility(View.VISIBLE);
								edit_btn.setVisibility(View.VISIBLE);
								page_title.setText(getResources().getString(R.string.talk_list_title));
								friend_num.setVisibility(View.GONE);
								break;
							case SETTING_PAGE:
								friend_tab_image.setImageDrawable(getResources().getDrawable(R.drawable.common_menu_friends_def));
								talk_tab_image.setImageDrawable(getResources().getDrawable(R.drawable.common_menu_chat_def));
								setting_tab_image.setImageDrawable(getResources().getDrawable(R.drawable.common_menu_setting_setting));

								menu_btn.setVisibility(View.GONE);
								search_btn.setVisibility(View.GONE);
								search_btn2.setVisibility(View.GONE);
								edit_btn.setVisibility(View.GONE);
								page_title.setText(getResources().getString(R.string.setting_list_title));
								friend_num.setVisibility(View.GONE);

								break;
						}
					}

					// Scroll progress is ignored; only the final selection changes the bars.
					public void onPageScrolled(int position,
											   float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
						Log.d(TAG, "changeViewstated = " + state);
					}
				});

		// Marks the one-time registration in onBackendConnected as done.
		if (firstNum == 0) {
			firstNum = 1;
		}
	}

	@Override
	public void onBackPressed() {
		// Counts the fragments that consumed the back press; a consuming TalkList also resets the
		// edit button text to the edit label.
		int cnt = 0;

		if (this.mFriendFragment.onBackPressed()) {
			cnt++;
		}
		if (this.mTalkFragment.onBackPressed()) {
			edit_btn.setText(getResources().getString(R.string.edit));
			cnt++;
		}
		// When neither fragment consumed it, the task moves to the background, the activity
		// finishes and the app process is killed.
		if (cnt == 0) {
			this.moveTaskToBack(true);
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}

	}

	@Override
	protected void onBackendConnected() {
		Log.d(TAG, "onBackendConnected===================");
		// Tells the notification service that an activity is in the foreground.
		xmppConnectionService.getNotificationService().setIsInForeground(true);

		// Registration runs only while the stored login-contact flag is false and adpter() has not
		// yet run.
		if (!mAmData.getLoginContact() && firstNum == 0) {
			// myInfo ends up as the last account in iteration order whose status is not DISABLED.
			for (Account account : xmppConnectionService.getAccounts()) {
				if (account.getStatus() == Account.State.DISABLED) {

				} else {
					this.myInfo = account;
				}
			}// for

			// domain[1] is the segment after the first '@'; for example, "user@host" gives "host".
			String[] domain = Common.pc_name.split("@");

			/*기본 프로필 이미지 설정*/
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// The default avatar is blank_profile, compressed to JPEG at quality 80 and
			// Base64-encoded with DEFAULT flags, which include line breaks.
			Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(
					R.drawable.blank_profile)).getBitmap();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
			byte[] byteArray = byteArrayOutputStream.toByteArray();

			String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

				/*유저 등록*/
			for(int i=0;i<myInfo.getRoster().getContacts().size();i++){
				if(!this.myInfo.getRoster().getContacts().get(i)
						.getJid()
						.getDomainpart()
						.equals(Common.pc_group_name) && this.myInfo.getRoster().getContacts().get(i)
						.getJid().toString() != null && this.myInfo.getRoster().getContacts().get(i)
						.getJid()
						.getDomainpart()
						.equals(domain[1])){
					// The default avatar is applied only to contacts that have none.
					if(this.myInfo.getRoster().getContacts().get(i).getAvatar()==null){
						this.myInfo.getRoster().getContacts().get(i).setAvatar(encoded);
					}

					String[] phoneNum = this.myInfo.getRoster().getContacts().get(i).getPhone().split("-");
					// Only a number with exactly two dashes is joined, e.g. "010-1234-5678"
					// becomes "01012345678"; other forms are stored unchanged.
					if(phoneNum.length==3){
						this.myInfo.getRoster().getContacts().get(i).setPhone(phoneNum[0]+phoneNum[1]+phoneNum[2]);
						Log.d(TAG,"phone num : "+phoneNum[0]+phoneNum[1]+phoneNum[2]);
					}
					databaseBackend.createContact(this.myInfo.getRoster().getContacts().get(i));
				}
			}
		}
		adpter();
	}

	@Override
	public void onRosterUpdate() {

		// Posted to the UI thread so the list rebuild and the fragment update run on the main
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An empty needle rebuilds both the contact and the conference lists.
				filter("");

				Log.d(TAG, "===onRosterUpdate====");
				mTalkFragment.updateConversationList(xmppConnectionService);
			}
		});

	}

	protected void filter(String needle) {
		// While the service is unbound, both lists keep their previous contents.
		if (xmppConnectionServiceBound) {
			filterContacts(needle);
			filterConferences(needle);
		}
	}

	/**
	 * The needle is not applied here. The full database contact list is added once when an
	 * account is not DISABLED.
	 */
	protected void filterContacts(String needle) {
		this.contacts.clear();
		for (Account account : xmppConnectionService.getAccounts()) {
			if (account.getStatus() == Account.State.DISABLED) {

			} else {
				for (Contact contact : databaseBackend.getContacts()) {
					this.contacts.add(contact);
				}
				break;
			}

		}

		// Sorts by ListItem's natural ordering.
		Collections.sort(this.contacts);
	}

	protected void filterConferences(String needle) {
		this.conferences.clear();
		// Unlike filterContacts, this collects bookmarks from every non-disabled account and
		// applies match(needle) to each one.
		for (Account account : xmppConnectionService.getAccounts()) {
			if (account.getStatus() == Account.State.DISABLED) {

			} else {
				for (Bookmark bookmark : account.getBookmarks()) {
					if (bookmark.match(needle)) {
						this.conferences.add(bookmark);
					}
				}
			}

		}

		Collections.sort(this.conferences);
	}

	@Override
	public void onStart() {
		super.onStart();

		// 액티비티가 스타트 되었을 때
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// 한번 멈추었다가 다시 스타트 되었을 때

		noti = getIntent().getBooleanExtra("noti",false);

			// Refreshes the friend and conversation views on return, with the same callbacks the
			// service uses.
			onAccountUpdate();
		onConversationUpdate();
	}


	/******************************************************************/
	/*************************
	 * SET Fragment
	 *******************************/
	/******************************************************************/
	private class SectionsPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Must equal the number of page constants handled in getItem.
		 */
		public int NUM_PAGES = 3;
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			Log.d(TAG, "*******"+"\n"+"pager"+"\n"+"*******");
		}

		@Override
		public Fragment getItem(int position) {

			// getItem is called to instantiate the fragment for the given page.
			Fragment fragment = null;
			switch (position) {
				case FRIEND_PAGE:
					FriendList list = new FriendList();
					list.setActivity(activity, contacts, myInfo, mainView,xmppConnectionService);
					fragment = list;
					break;
				case TALK_PAGE:
					TalkList tl = new TalkList();
					tl.setActivity(activity,xmppConnectionService,mainView);
					fragment = tl;
					break;
				case SETTING_PAGE:

					fragment = new SettingList();
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are upper-cased with the device's default locale.
			Locale l = Locale.getDefault();
			String s = null;
			switch (position) {
				case FRIEND_PAGE:
					s = getString(R.string.friend_list_title).toUpperCase(l);
					break;
				case TALK_PAGE:
					s = getString(R.string.talk_list_title).toUpperCase(l);
					break;
				case SETTING_PAGE:
					s = getString(R.string.setting_list_title).toUpperCase(l);
					break;
			}
			return s;
		}
	}

	@Override
	public void onAccountUpdate() {
		// On the UI thread, hands the current contacts list, myInfo and service to
		// mFriendFragment.
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "onAccountUpdate");
				TalkList tl = new TalkList();
				tl.updateConversationList(xmppConnectionService);


				mFriendFragment.setActivity(activity, contacts, myInfo, mainView,xmppConnectionService);
			}
		});
	}

	@Override
	public void onConversationUpdate() {

		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG,
						"updateConversationList"
								+ xmppConnectionService.getConversations()
								.size());
				TalkList tl = new TalkList();
				tl.updateConversationList(xmppConnectionService);

				mTalkFragment.updateConversationList(xmppConnectionService);

				// The talks tab's views exist only once the pager has laid it out, and TalkList sets
				// them from its list when they are created.
				if (findViewById(R.id.chat_btn) == null) {
					return;
				}

				// With no conversations, the edit bar and chat button are hidden, the empty-chat
				// image is shown and the edit text is reset; otherwise the edit bar and chat
				// button are shown and the image is hidden.
				if (xmppConnectionService.getConversations().size() == 0) {
					LinearLayout edit_btn_layer = (LinearLayout) findViewById(R.id.edit_btn_layer);
					ImageView nochat = (ImageView) findViewById(R.id.nochat);
					TextView edit_btn = (TextView) findViewById(R.id.edit_btn);
					ImageButton chat_btn = (ImageButton) findViewById(R.id.chat_btn);

					edit_btn_layer.setVisibility(View.GONE);
					chat_btn.setVisibility(View.GONE);
					nochat.setVisibility(View.VISIBLE);

					edit_btn.setText(getResources().getString(R.string.edit));
				} else {
					LinearLayout edit_btn_layer = (LinearLayout) findViewById(R.id.edit_btn_layer);
					ImageButton chat_btn = (ImageButton) findViewById(R.id.chat_btn);

					edit_btn_layer.setVisibility(View.VISIBLE);
					chat_btn.setVisibility(View.VISIBLE);

					ImageView nochat = (ImageView) findViewById(R.id.nochat);
					nochat.setVisibility(View.GONE);
				}
				;
			}

		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent intent) {
		// Only RESULT_OK results are handled here; the superclass still receives every result.
		if (resultCode == RESULT_OK) {
			// Only successful results with request code 258 update group members, keyed by the
			// selected conversation's JID; with no conversation selected there is none to update.
			if (requestCode == REQUEST_INVITE_TO_CONVERSATION && getSelectedConversation() != null) {
				databaseBackend.updateGroupMembers(getMucConversationList(),getSelectedConversation().getJid().toString());
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Read by onActivityResult; while it is null, no group members are updated.
	 */
	private Conversation mSelectedConversation = null;

	public Conversation getSelectedConversation() {
		return this.mSelectedConversation;
	}

}
