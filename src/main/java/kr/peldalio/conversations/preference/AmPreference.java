package kr.peldalio.conversations.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

// Typed access to one SharedPreferences file. Subclasses may point mContext and
// mSharedPreferences elsewhere after the constructor, so every method reads the fields.
// Absent keys give false, 0, "" or an empty list, never null.
public class AmPreference {

	protected Context mContext;
	protected SharedPreferences mSharedPreferences;

	public AmPreference(Context context) {
		mContext = context;
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void putBoolean(String key, Boolean value) {
		// A null value is stored as false.
		mSharedPreferences.edit().putBoolean(key, value != null && value).apply();
	}

	public Boolean getBoolean(String key) {
		return mSharedPreferences.getBoolean(key, false);
	}

	public void putInt(String key, int value) {
		mSharedPreferences.edit().putInt(key, value).apply();
	}

	public int getInt(String key) {
		return getInt(key, 0);
	}

	public int getInt(String key, int defaultValue) {
		return mSharedPreferences.getInt(key, defaultValue);
	}

	public void putString(String key, String value) {
		// SharedPreferences removes the key for null, so a null reads back as "".
		mSharedPreferences.edit().putString(key, value).apply();
	}

	public String getString(String key) {
		return mSharedPreferences.getString(key, "");
	}

	public void putLong(String key, long value) {
		mSharedPreferences.edit().putLong(key, value).apply();
	}

	public long getLong(String key) {
		return mSharedPreferences.getLong(key, 0);
	}

	// The list is kept in order as the text of a JSON array, e.g. ["a","b"]. A null list removes
	// the key.
	public void putList(String key, ArrayList<String> list) {
		if (list == null) {
			mSharedPreferences.edit().remove(key).apply();
			return;
		}
		final JSONArray array = new JSONArray();
		for (Object item : list) {
			// AmData.setVoteSeq passes a raw ArrayList, so items are turned into text here.
			array.put(String.valueOf(item));
		}
		mSharedPreferences.edit().putString(key, array.toString()).apply();
	}

	public ArrayList<String> getList(String key) {
		final ArrayList<String> list = new ArrayList<>();
		final String stored = mSharedPreferences.getString(key, "");
		if (stored.isEmpty()) {
			return list;
		}
		try {
			final JSONArray array = new JSONArray(stored);
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		} catch (JSONException e) {
			// A value that is not a JSON array reads as an empty list.
			list.clear();
		}
		return list;
	}
}
