/*
 * Holds app-wide mutable static state. This covers the session token with its getter and setter,
 * login error texts, domain suffixes, a shared contact list, a camera URI, storage folder paths
 * and a notification number.
 */
package kr.peldalio.conversations.ui;

import android.net.Uri;
import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

import kr.peldalio.conversations.entities.ListItem;

public class Common {

	public static int color;
	public static String token = "";
	public static String errorcode = "";
	public static String wrongIdPassword = "ID나 비밀번호가 틀렸습니다.";
	public static String wrongEmailId = "이메일 형식으로 입력하셨습니다.\n아이디부분만 입력해 주십시오";
	public	static String pc_name = "@openfire.chat.example";

	public	static String pc_group_name = "@conference.openfire.chat.example";

	public static String ip_address = "@203.0.113.173";

	/**
	 * One list is shared by every class that uses Common, so a change made through any of them is
	 * seen by all.
	 */
	public static List<ListItem> contactsLists = new ArrayList<ListItem>();
	public static Uri camera_URI = null;
	/**
	 * Built once when the class loads, from the external storage root, and ends with a slash.
	 */
	public static String LocalDataFolder = Environment
			.getExternalStorageDirectory() + "/AM/emoji/";

	public static String getToken() {
		return token;
	}
	


	public static void setToken(String token) {
		Common.token = token;
	}

	/**
	 * Built once when the class loads, and ends in a dot rather than a slash.
	 */
	public static String ex_storage = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/AM/.";

	public static int noti_num = 111;
}
