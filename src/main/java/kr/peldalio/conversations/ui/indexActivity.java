/*
 * Works as an entry screen that decides where the app goes next. onCreate clears a notification
 * and either loads the stored push token or starts a background registration that stores one.
 * onStart reads the notification flag and an optional "jid" extra. When the backend connects, the
 * login status picks the target screen, and irun opens it after a short delay, unless back was
 * pressed first. A "jid" extra that names an account that is online and connected also opens the
 * main screen directly.
 */
package kr.peldalio.conversations.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.preference.AmData;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.xmpp.jid.InvalidJidException;
import kr.peldalio.conversations.xmpp.jid.Jid;

public class indexActivity extends XmppActivity implements XmppConnectionService.OnAccountUpdate {

	/**
	 * Also names the preferences file that holds the stored token.
	 */
	private final String TAG = this.getClass().getSimpleName();
	
	/**
	 * Set only when the "jid" extra names an existing account.
	 */
	private Account mAccount;
	private AmData mAmData;
	
	private boolean mFetchingAvatar = false;
	/**
	 * Loaded from AmData in each onStart; when true, the delayed step opens MessageActivity and
	 * stays on this screen.
	 */
	private Boolean noti = false;
	
	/**
	 * True when the stored login status is "Y"; it chooses between the main and the login screen.
	 */
	private boolean introType = false;
	
    private static final String PROPERTY_REG_ID = "regId";

    private GoogleCloudMessaging mGcm;
    private String mGcmRegId;

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
    SharedPreferences		preference;
    
	/**
	 * Re-enables the account only if it is loaded and DISABLED; in any other state nothing
	 * changes.
	 */
	public void login() {
		Log.d(TAG, "login===");
		if (mAccount != null && mAccount.getStatus() == Account.State.DISABLED) {
			mAccount.setOption(Account.OPTION_DISABLED, false);
			xmppConnectionService.updateAccount(mAccount);
		}
	}

	@Override
	public void onAccountUpdate() {
		
		// Runs on the UI thread because the body rebuilds the options menu and may start an
		// activity.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				invalidateOptionsMenu();
				if (jidToEdit == null && mAccount != null && mAccount.getStatus() == Account.State.ONLINE ){
				}
				if (mAccount != null) {
					updateAccountInformation();
				}
			}
		});
	}

	@Override
	protected String getShareableUri() {
		return mAccount != null ? mAccount.getShareableUri() : "";
	}
	
	
	/**
	 * Parsed from the "jid" extra in onStart; null when the extra is missing or doesn't parse.
	 */
	private Jid jidToEdit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().hide();
		setContentView(R.layout.activity_index);
		
		mAmData = AmData.getInstance(getApplicationContext());
		
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the notification posted under Common.noti_num each time this screen is created.
		nm.cancel(Common.noti_num);
		
		Log.d(TAG,"noti : true? false??? after : "+noti);
		
		preference = getSharedPreferences(TAG, Context.MODE_PRIVATE);

		// An empty "tokenID" means no registration has succeeded yet. It then registers only if
		// Play Services is usable and the "regId" key is also missing from the same preferences
		// file.
		if (preference.getString("tokenID", "").equals("")) {
			mGcmRegId = getGCMPreferences(indexActivity.this).getString(PROPERTY_REG_ID, null);
			if (checkPlayServices() && mGcmRegId == null) {
				registerInBackground();
			}
		} else {
			Log.d(TAG, "mGcmRegId loaded from preferences");
			
			mGcmRegId = preference.getString("tokenID", "");
			Common.setToken(mGcmRegId);
		}
		
		mAmData.setLoginContact(false);
		
	}
	
	public void intro(){
		
        // Each call binds a new Handler to the calling thread's looper and posts irun once;
        // onBackPressed cancels through this field.
        handler = new Handler();
        handler.postDelayed(irun, 500);  // 가운데 인자인 정수는 딜레이 시간 (ms)
	}
	
	Handler handler;
	
	Runnable irun = new Runnable(){
		@Override
		public void run() {
			
			// The notification branch leaves this screen open and clears the flag; the other two
			// branches finish it.
			if(noti){
				Intent intent = new Intent(indexActivity.this, MessageActivity.class);
				
				intent.putExtra("noti", true);
				
				startActivity(intent);
				
				noti = false;
				
			}else if(introType){
					startActivity(new Intent(indexActivity.this, MessangerMainActivity.class));
					finish();
				
			}
			else{
				startActivity(new Intent(indexActivity.this, logjoinActivity.class));
				
				finish();
			}
			
		}
		
	};
	
	@Override
	public void onBackPressed() {
		// Removes any pending irun so backing out doesn't start another screen; handler stays null
		// until intro has run.
		if (handler != null) {
			handler.removeCallbacks(irun);
		}
		
		super.onBackPressed();
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "noti : true? false??? before : " + noti);

		noti = mAmData.getNoti();
 		if (getIntent() != null) {
			try {
				jidToEdit = Jid.fromString(getIntent().getStringExtra("jid"));
			} catch (final InvalidJidException | NullPointerException e) {
				this.jidToEdit = null;
			}
		}
	}

	@Override
	protected void onBackendConnected() {
		// Both branches schedule the same delayed step; only introType differs.
		if(mAmData.getLoginStatus().equals("Y")){
			introType = true;
			intro();
		}else{
			introType = false;
			intro();
		}
		
		if (jidToEdit != null) {
			mAccount = xmppConnectionService.findAccountByJid(jidToEdit);
			// A JID that names no account (one removed earlier) leaves nothing to show.
			if (mAccount != null) {
				updateAccountInformation();
			}
		} else if (xmppConnectionService.getAccounts().size() == 0) {
			if (getActionBar() != null) {
				getActionBar().setDisplayHomeAsUpEnabled(false);
				getActionBar().setDisplayShowHomeEnabled(false);
			}
		}
	}

	private void updateAccountInformation() {
		
		Log.d(TAG, "updateAccountInformation");
		
		// Opens the main screen only when the account is online and connected and no avatar fetch
		// is flagged; otherwise nothing happens.
		if (mAccount.isOnlineAndConnected() && !mFetchingAvatar) {
			
			Intent intent = new Intent(this, MessangerMainActivity.class);
			startActivity(intent); 
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				// An error the user can't resolve closes this screen.
				finish();
			}
			return false;
		}
		return true;
	}

	private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(indexActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

	/**
	 * Registration runs on a background thread because it blocks on the network. On success the
	 * token is stored under "tokenID" and passed to Common.setToken. On IOException nothing is
	 * stored, so the next onCreate finds "tokenID" empty and tries again.
	 */
	private void registerInBackground() {
		final Context context = getApplicationContext();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (mGcm == null) {
						mGcm = GoogleCloudMessaging.getInstance(context);
					}
					mGcmRegId = mGcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + mGcmRegId;

					SharedPreferences.Editor editor = preference.edit();
					editor.putString("tokenID", mGcmRegId);
					editor.commit();

					Common.setToken(mGcmRegId);
					Log.d(TAG, "mGcmRegId registered");
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);
	}
}
