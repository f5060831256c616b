/*
 * Shows three notification switches (main, sound, vibration) and keeps them in step with flags
 * stored through AmData. onStart copies the stored flags into the toggles and hides the sound and
 * vibration rows while the main flag is off. onClick writes each toggle change back, and a change
 * of the main switch forces sound and vibration to the same value. The activity also resolves an
 * account from a "jid" intent extra once the XMPP service is bound and refreshes it on account
 * updates. The up button and the back key both close it with the same reverse slide animation.
 */
package kr.peldalio.conversations.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.util.List;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.preference.AmData;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.xmpp.jid.InvalidJidException;
import kr.peldalio.conversations.xmpp.jid.Jid;

public class SettingNotiActivity extends XmppActivity implements XmppConnectionService.OnAccountUpdate,
		View.OnClickListener {

	private final String TAG = this.getClass().getSimpleName();

	private Jid jidToEdit;
	private Account mAccount;

	LinearLayout setting_noti_message, setting_noti_sound,
			setting_noti_vibration;
	ToggleButton setting_noti_message_toogle, setting_noti_sound_toogle,
			setting_noti_vibration_toogle;
	Resources res;
	AmData mAmData;
	Handler handler;

	@Override
	public void onAccountUpdate() {
		// Account updates can arrive off the UI thread, so the menu refresh and the account
		// refresh are posted to it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				invalidateOptionsMenu();
				if ((jidToEdit == null) && (mAccount != null)) {
					if (mAccount.getStatus() == Account.State.ONLINE) {
					}
				}
				if (mAccount != null) {
					updateAccountInformation();
				}
			}
		});
	}

	@Override
	protected String getShareableUri() {
		// Before onBackendConnected has found an account, or when the JID matched none, the URI is
		// an empty string.
		if (mAccount != null) {
			return mAccount.getShareableUri();
		} else {
			return "";
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, which would otherwise return
		// null.
		setContentView(R.layout.activity_setting_noti);

		mAmData = AmData.getInstance(getApplicationContext());

		res = getResources();

		getActionBar().setTitle(
				getResources().getString(R.string.setting_noti));

		// 푸쉬 관련
		setting_noti_message = (LinearLayout) findViewById(R.id.setting_noti_message);
		setting_noti_sound = (LinearLayout) findViewById(R.id.setting_noti_sound);
		setting_noti_vibration = (LinearLayout) findViewById(R.id.setting_noti_vibration);
		setting_noti_message.setOnClickListener(this);
		setting_noti_sound.setOnClickListener(this);
		setting_noti_vibration.setOnClickListener(this);

		setting_noti_message_toogle = (ToggleButton) findViewById(R.id.setting_noti_message_toogle);
		setting_noti_sound_toogle = (ToggleButton) findViewById(R.id.setting_noti_sound_toogle);
		setting_noti_vibration_toogle = (ToggleButton) findViewById(R.id.setting_noti_vibration_toogle);
		// Rows and toggles share this listener, but onClick only acts on the three toggle ids, so
		// a row id passes through the switch with no effect.
		setting_noti_message_toogle.setOnClickListener(this);
		setting_noti_sound_toogle.setOnClickListener(this);
		setting_noti_vibration_toogle.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.anim_prev_in, R.anim.anim_prev_out);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (getIntent() != null) {
			// An InvalidJidException or NullPointerException from reading or parsing the extra
			// leaves jidToEdit null.
			try {
				this.jidToEdit = Jid.fromString(getIntent().getStringExtra(
						"jid"));
			} catch (final InvalidJidException | NullPointerException e) {
				this.jidToEdit = null;
			}
		}

		// 알림받기
		if (mAmData.getMainNoti()) {
			// Runs on each return to the screen, so the toggles show the stored flags rather than
			// whatever state the views held before.
			setting_noti_message_toogle.setChecked(true);
			setting_noti_sound.setVisibility(View.VISIBLE);
			setting_noti_vibration.setVisibility(View.VISIBLE);
		} else {
			setting_noti_message_toogle.setChecked(false);
			setting_noti_sound.setVisibility(View.GONE);
			setting_noti_vibration.setVisibility(View.GONE);
		}
		// 소리
		if (mAmData.getNotiSound()) {
			// The sound and vibration toggles follow their own flags even while their rows are
			// hidden.
			setting_noti_sound_toogle.setChecked(true);
		} else {
			setting_noti_sound_toogle.setChecked(false);
		}
		// 진동
		if (mAmData.getNotiVibration()) {
			setting_noti_vibration_toogle.setChecked(true);
		} else {
			setting_noti_vibration_toogle.setChecked(false);
		}
	}

	@Override
	protected void onBackendConnected() {
		List<Account> accountList = xmppConnectionService.getAccounts();
		if (accountList.size() != 0) {
		}

		if (this.jidToEdit != null) {
			this.mAccount = xmppConnectionService
					.findAccountByJid(this.jidToEdit);
			// A JID that names no account (one removed earlier) leaves nothing to show.
			if (this.mAccount != null) {
				updateAccountInformation();
			}
		} else {
			// With no JID and no accounts at all, the action bar drops its home and up controls,
			// so this screen offers no way up.
			if ((xmppConnectionService.getAccounts().size() == 0)
					&& (this.getActionBar() != null)) {
				this.getActionBar().setDisplayHomeAsUpEnabled(false);
				this.getActionBar().setDisplayShowHomeEnabled(false);
			}
		}
	}

	private void updateAccountInformation() {
		Log.d(TAG, "updateAccountInformation");
		if (this.mAccount.isOnlineAndConnected()) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The main switch overwrites both sub-flags. For example, with sound off and vibration on,
		// turning the main switch off and on again leaves both on.
		case R.id.setting_noti_message_toogle:
			if (setting_noti_message_toogle.isChecked()) {
				mAmData.setMainNoti(true);
				mAmData.setNotiSound(true);
				mAmData.setNotiVibration(true);
				setting_noti_sound_toogle.setChecked(true);
				setting_noti_vibration_toogle.setChecked(true);
				setting_noti_sound.setVisibility(View.VISIBLE);
				setting_noti_vibration.setVisibility(View.VISIBLE);
			} else {
				mAmData.setMainNoti(false);
				mAmData.setNotiSound(false);
				mAmData.setNotiVibration(false);
				setting_noti_sound_toogle.setChecked(false);
				setting_noti_vibration_toogle.setChecked(false);
				setting_noti_sound.setVisibility(View.GONE);
				setting_noti_vibration.setVisibility(View.GONE);
			}
			break;
		// These rows are visible only while the main switch is on, and each writes only its own
		// flag.
		case R.id.setting_noti_sound_toogle:
			if (setting_noti_sound_toogle.isChecked()) {
				mAmData.setNotiSound(true);
			} else {
				mAmData.setNotiSound(false);
			}
			break;
		case R.id.setting_noti_vibration_toogle:
			if (setting_noti_vibration_toogle.isChecked()) {
				mAmData.setNotiVibration(true);
			} else {
				mAmData.setNotiVibration(false);
			}
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Home is handled here with the same finish and animation as the back key; any other item
		// goes to the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
			this.overridePendingTransition(R.anim.anim_prev_in,
					R.anim.anim_prev_out);
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
}
