/*
 * Shows the settings menu as a fragment. onCreateView inflates six rows plus labels, fills in the
 * app version, and registers the fragment itself as the click listener for every row. onResume
 * rewrites the notification and lock labels from AmData each time the fragment comes back. onClick
 * maps each row to its activity, mostly with the forward slide animation. accounts is read in
 * onCreate and mAmData in onCreateView, and the later callbacks need both, which relies on the
 * fragment lifecycle calling them in that order.
 */
package kr.peldalio.conversations.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.preference.AmData;

public class SettingList extends Fragment implements View.OnClickListener {

	LinearLayout	setting_ptofile, setting_lock, setting_noti, setting_pwchange, setting_version, setting_testroom;
	Resources res;
	TextView setting_app_lock, setting_app_noti, setting_app_version;
	private AmData mAmData;
	private DatabaseBackend databaseBackend;
	private List<Account> accounts;
	
	/**
	 * An empty public constructor lets the framework recreate the fragment after a configuration
	 * change or process restore.
	 */
	public SettingList(){
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		databaseBackend = DatabaseBackend.getInstance(getActivity().getApplicationContext());
		// Only the first account is used, for the profile row.
		accounts = databaseBackend.getAccounts();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		LinearLayout v = (LinearLayout) inflater.inflate(R.layout.setting, container, false);
		
		mAmData = AmData.getInstance(getActivity().getApplicationContext());
		res = getResources();

		setting_ptofile = (LinearLayout) v.findViewById(R.id.setting_ptofile);
		setting_lock = (LinearLayout) v.findViewById(R.id.setting_lock);
		setting_noti = (LinearLayout) v.findViewById(R.id.setting_noti);
		setting_pwchange = (LinearLayout) v.findViewById(R.id.setting_pwchange);
		setting_version = (LinearLayout) v.findViewById(R.id.setting_version);
		setting_testroom = (LinearLayout) v.findViewById(R.id.setting_testroom);
		
		setting_app_lock = (TextView) v.findViewById(R.id.setting_app_lock);
		setting_app_noti = (TextView) v.findViewById(R.id.setting_app_noti);
		setting_app_version = (TextView)v.findViewById(R.id.setting_app_version);
		// A versionName of 1.2 is shown as V.1.2; if the package lookup fails, the label keeps its
		// layout text.
		try {
			PackageInfo packageInfo = getActivity().getApplicationContext().getPackageManager().getPackageInfo(
					getActivity().getApplicationContext().getPackageName(), 0);
			String version = packageInfo.versionName;
			setting_app_version.setText("V." + version);
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		setting_ptofile.setOnClickListener(this);
		setting_lock.setOnClickListener(this);
		setting_noti.setOnClickListener(this);
		setting_pwchange.setOnClickListener(this);
		setting_version.setOnClickListener(this);
		setting_testroom.setOnClickListener(this);

		return v;
	}

	/**
	 * Running in onResume rather than onCreateView refreshes the labels after returning from the
	 * notification or lock screens.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mAmData.getMainNoti()) {
			setting_app_noti.setText(getResources().getString(R.string.setting_on));
		} else {
			setting_app_noti.setText(getResources().getString(R.string.setting_off));
		}
		
		// The lock counts as on only for the exact string Y; any other stored value, such as N,
		// shows off.
		if (mAmData.getLockPass().equals("Y")) {
			setting_app_lock.setText(res.getString(R.string.setting_on));
		} else {
			setting_app_lock.setText(res.getString(R.string.setting_off));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the user's own profile: the account and contact extras both carry the first
		// account's JID, and myaccount is mysetting.
		case R.id.setting_ptofile:
			Log.d("settingList", "my=====" + accounts.get(0).getJid().toString());
			Intent intent = new Intent(getActivity(), ProfileActivity.class);
			intent.setAction("view_contact");
	    	intent.putExtra("account", accounts.get(0).getJid().toString());
	    	intent.putExtra("contact", accounts.get(0).getJid().toString());
			intent.putExtra("myaccount", "mysetting");
	        startActivity(intent);
			getActivity().overridePendingTransition(R.anim.anim_next_in, R.anim.anim_next_out);
			break;
		case R.id.setting_lock:
			// With the lock on, lockActivity opens first and without the slide animation;
			// otherwise the lock settings screen opens directly.
			if (mAmData.getLockPass().equals("Y")) {
				startActivity(new Intent(getActivity(), lockActivity.class));
			} else {
				startActivity(new Intent(getActivity(), SettingLockActivity.class));
				getActivity().overridePendingTransition(R.anim.anim_next_in, R.anim.anim_next_out);
			}
			break;
		case R.id.setting_noti:
			startActivity(new Intent(getActivity(), SettingNotiActivity.class));
			getActivity().overridePendingTransition(R.anim.anim_next_in, R.anim.anim_next_out);
			break;
		case R.id.setting_pwchange:
			startActivity(new Intent(getActivity(), SettingPwChagneActivity.class));
			getActivity().overridePendingTransition(R.anim.anim_next_in, R.anim.anim_next_out);
			break;
		case R.id.setting_version:
			startActivity(new Intent(getActivity(), SettingVersionActivity.class));
			getActivity().overridePendingTransition(R.anim.anim_next_in, R.anim.anim_next_out);
			break;
		case R.id.setting_testroom:
			startActivity(new Intent(getActivity(), SettingTestRoomActivity.class));
			getActivity().overridePendingTransition(R.anim.anim_next_in, R.anim.anim_next_out);
			break;
		default:
			break;
		}

	}

}
