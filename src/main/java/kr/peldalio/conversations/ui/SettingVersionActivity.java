/*
 * Shows the app's installed version as "V." followed by the package's versionName under an action
 * bar with an up button. Both leaving paths, the back key and the up button, close the screen with
 * the same pair of backward-sliding animations.
 */
package kr.peldalio.conversations.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import kr.peldalio.conversations.R;

/**
 * Settings → version: shows the installed version of the app.
 */
public class SettingVersionActivity extends Activity {

	TextView setting_version_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_version);
		if (getActionBar() != null) {
			getActionBar().setTitle("버전 정보");
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setting_version_text = (TextView) findViewById(R.id.setting_version_text);
		// SettingList와 같은 "V." + versionName 모양
		try {
			// versionName is read from the PackageManager entry of this app's own package, so it
			// always matches the build that is installed.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			setting_version_text.setText("V." + version);
		} catch (PackageManager.NameNotFoundException e) {
			// When the lookup fails, only the stack trace is logged and the text view keeps
			// whatever its layout gives it.
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The animation is set after super.onBackPressed() so that it replaces the default
		// transition of the closing screen.
		overridePendingTransition(R.anim.anim_prev_in, R.anim.anim_prev_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			overridePendingTransition(R.anim.anim_prev_in, R.anim.anim_prev_out);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
