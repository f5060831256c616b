/*
 * Keeps the app's settings in the private shared-preferences file "pref.setting", with a setter
 * and a getter per key that delegate to the put and get helpers inherited from AmPreference. One
 * instance is shared, created by whichever of initializeInstance or getInstance runs first. Most
 * keys are fixed. The read-count, notice, notice-time and vote keys append a conversation or item
 * Uuid to a prefix, so each id gets its own entry.
 */
package kr.peldalio.conversations.preference;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.ArrayList;

import kr.peldalio.conversations.R;

@SuppressLint({"NewApi", "SdCardPath"})
public class AmData extends AmPreference {

	private final String TAG = AmData.class.getSimpleName();

	// The shared instance keeps the context from whichever call created it, and contexts passed
	// later are ignored.
	private static AmData mInstance;

	private final String PREF_MAIN = "pref.setting";

	private final String PREF_MAIN_MAIN_NOTI = "MainNoti";
	private final String PREF_MAIN_NOTI_SOUND = "NotiSound";
	private final String PREF_MAIN_NOTI_VIBRATION = "NotiVibration";
	private final String PREF_FRIEND_SORT = "FriendSort";
	private final String PREF_FAVORITE = "Favorite";
	private final String PREF_FAVORITE_CONVERSATION = "FavoriteConversation";
	private final String PREF_FAVORITE_LIST = "FavoriteList";
	private final String PREF_PROFILE_DESCRIPTION = "FrofileDescription";
	private final String PREF_SETTING_LOCK = "SettingLock";
	private final String PREF_SETTING_LOCK_PASS = "SettingLockPass";
	private final String PREF_ACT_NAME = "ActName";
	private final String PREF_LOGIN = "Login";
	private final String PREF_LOGINCONTACT = "LoginContact";
	private final String PREF_PROFILE_COLOR = "color";
	private final String PREF_NOTI = "noti";
	private final String PREF_NOTI_NUM = "noti_num";
	private final String PREF_READ_CONVERSATION = "ReadConversation";
	public final String PREF_NOTI_CONVERSATION = "NoticeConversation";
	public final String PREF_NOTI_CONVERSATION_TIME = "NoticeConversationtime";
	public final String PREF_VOTE_SEQ = "VoteSeq";
	

	public AmData(Context appContext) {
		super(appContext);

		// Sets the inherited context and preferences fields to the private "pref.setting" file
		// that every accessor below works on.
		mContext = appContext;
		mSharedPreferences = mContext.getSharedPreferences(PREF_MAIN,
				Context.MODE_PRIVATE);
	}

	// Creates the shared instance only when none exists, so repeated calls neither rebuild it nor
	// swap its context.
	public static synchronized void initializeInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AmData(context);
		}
	}

	// The method is static and synchronized, so two threads cannot both create an instance. It
	// also creates one lazily if initializeInstance was never called.
	public static synchronized AmData getInstance(Context context) {
		if (mInstance == null) {
			synchronized (AmData.class) {
				mInstance = new AmData(context);
			}
		}

		return mInstance;
	}

	public void setMainNoti(Boolean bool) {
		putBoolean(PREF_MAIN_MAIN_NOTI, bool);
	}

	public Boolean getMainNoti() {
		return getBoolean(PREF_MAIN_MAIN_NOTI);
	}

	public void setNotiSound(Boolean bool) {
		putBoolean(PREF_MAIN_NOTI_SOUND, bool);
	}

	public Boolean getNotiSound() {
		return getBoolean(PREF_MAIN_NOTI_SOUND);
	}

	public void setNotiVibration(Boolean bool) {
		putBoolean(PREF_MAIN_NOTI_VIBRATION, bool);
	}

	public Boolean getNotiVibration() {
		return getBoolean(PREF_MAIN_NOTI_VIBRATION);
	}
	
	public void setFrofileColor(int profileColor) {
		putInt(PREF_PROFILE_COLOR, profileColor);
	}
	
	public int getFrofileColor() {
		// Falls back to the profile_3eacd5 color resource when no color has been stored.
		return getInt(PREF_PROFILE_COLOR, mContext.getResources().getColor(R.color.profile_3eacd5) );
	}
	
	public void setNoti(Boolean noti) {
		putBoolean(PREF_NOTI, noti);
	}

	public Boolean getNoti() {
		return getBoolean(PREF_NOTI);
	}

	public void setFriendSort(int mode) {
		putInt(PREF_FRIEND_SORT, mode);
	}

	public int getFriendSort() {
		return getInt(PREF_FRIEND_SORT);
	}
	
	public void setFavorite(ArrayList<String> favorites) {
		putList(PREF_FAVORITE, favorites);
	}

	public ArrayList<String> getFavorite() {
		return getList(PREF_FAVORITE);
	}

	public void setFavoriteConversation(ArrayList<String> favorites) {
		putList(PREF_FAVORITE_CONVERSATION, favorites);
	}

	public ArrayList<String> getFavoriteConversation() {
		return getList(PREF_FAVORITE_CONVERSATION);
	}
	
	public void setFavoriteList(ArrayList<String> favorites) {
		putList(PREF_FAVORITE_LIST, favorites);
	}

	public ArrayList<String> getFavoriteList() {
		return getList(PREF_FAVORITE_LIST);
	}
	
	public void setDescription(String description) {
		putString(PREF_PROFILE_DESCRIPTION, description);
	}

	public String getDescription() {
		return getString(PREF_PROFILE_DESCRIPTION);
	}
	
	// The password is stored under the "SettingLock" key, while setLockPass below uses
	// "SettingLockPass". Each value must be read back with its own matching getter.
	public void setLockPassword(String password) {
		putString(PREF_SETTING_LOCK, password);
	}

	public String getLockPassword() {
		return getString(PREF_SETTING_LOCK);
	}
	
	public void setLockPass(String lockState) {
		putString(PREF_SETTING_LOCK_PASS, lockState);
	}

	public String getLockPass() {
		return getString(PREF_SETTING_LOCK_PASS);
	}
	
	public void setActivityName(String activityName) {
		putString(PREF_ACT_NAME, activityName);
	}

	public String getActivityName() {
		return getString(PREF_ACT_NAME);
	}

	public void setLoginStatus(String loginStatus) {
		putString(PREF_LOGIN, loginStatus);
	}

	public String getLoginStatus() {
		return getString(PREF_LOGIN);
	}
	
	public void setLoginContact(Boolean loginContact) {
		putBoolean(PREF_LOGINCONTACT, loginContact);
	}

	public Boolean getLoginContact() {
		return getBoolean(PREF_LOGINCONTACT);
	}
	
	public void setCounting(String ConversationUuid, long counting) {
		// The key is the prefix joined directly to the id. For example, Uuid "abc" gives
		// "ReadConversationabc", one entry per conversation.
		putLong(PREF_READ_CONVERSATION+ConversationUuid, counting);
	}

	public long getCounting(String ConversationUuid) {
		return getLong(PREF_READ_CONVERSATION+ConversationUuid);
	}
	
	// Uses the same prefix-plus-id keying, so each conversation keeps only the last message Uuid
	// stored for it.
	public void setNotiConversation(String ConversationUuid, String messageUuid) {
		putString(PREF_NOTI_CONVERSATION+ConversationUuid, messageUuid);
	}

	public String getNotiConversation(String ConversationUuid) {
		return getString(PREF_NOTI_CONVERSATION+ConversationUuid);
	}
	
	public void setNotiConversationTime(String ConversationUuid, String time) {
		putString(PREF_NOTI_CONVERSATION_TIME+ConversationUuid, time);
	}

	public String getNotiConversationTime(String ConversationUuid) {
		return getString(PREF_NOTI_CONVERSATION_TIME+ConversationUuid);
	}
	
	public void setVoteSeq(String Uuid, ArrayList choices) {
		putList(PREF_VOTE_SEQ+Uuid, choices);
	}

	public String getVoteSeq(String Uuid) {
		return getString(PREF_VOTE_SEQ+Uuid);
	}
	
	public void setNotiNum(int num) {
		putInt(PREF_NOTI_NUM, num);
	}

	// Returns 0 when no count has been stored.
	public int getNotiNum() {
		return getInt(PREF_NOTI_NUM, 0);
	}
}
