/*
 * Finds a position from the device's cached last-known locations, without requesting new updates,
 * and sends it back with a place name. On Android 6 and later it first asks for the fine-location
 * permission and looks again once it is granted. The refresh button looks again, and the send
 * button refuses while no position is known.
 */
package kr.peldalio.conversations.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import kr.peldalio.conversations.R;

/**
 * Picks the place to send: the device's last known position and a name the user types. Returns
 * RESULT_OK with String extras "key" (the name), "lat" and "lng".
 */
public class MapActivity extends Activity implements View.OnClickListener {

	/**
	 * Matched in onRequestPermissionsResult to recognise the answer to this request.
	 */
	private static final int REQUEST_LOCATION_PERMISSION = 1;

	EditText map_place_name;
	TextView map_location_text;
	Button map_refresh_btn;
	Button map_send_btn;
	/**
	 * Null until a position is found; findLocation can set it back to null when no provider has
	 * one.
	 */
	Location location;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		if (getActionBar() != null) {
			getActionBar().setTitle("위치 보내기");
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		map_place_name = (EditText) findViewById(R.id.map_place_name);
		map_location_text = (TextView) findViewById(R.id.map_location_text);
		map_refresh_btn = (Button) findViewById(R.id.map_refresh_btn);
		map_send_btn = (Button) findViewById(R.id.map_send_btn);
		map_refresh_btn.setOnClickListener(this);
		map_send_btn.setOnClickListener(this);

		findLocation();
	}

	// 권한이 없으면 먼저 묻고, 있으면 가장 최근에 알려진 위치를 쓴다
	private void findLocation() {
		// Below Android 6 the permission is granted at install, so the check is skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
			// The lookup continues in onRequestPermissionsResult once the user has answered.
			return;
		}
		location = lastKnownLocation();
		if (location != null) {
			map_location_text.setText("위도 " + location.getLatitude() + ", 경도 " + location.getLongitude());
		} else {
			map_location_text.setText("현재 위치를 찾을 수 없습니다.");
		}
	}

	private Location lastKnownLocation() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return null;
		}
		Location best = null;
		try {
			// Only enabled providers are asked, and the newest position wins: a GPS position at
			// time 1000 and a network one at 5000 give the network one.
			for (String provider : lm.getProviders(true)) {
				Location providerLocation = lm.getLastKnownLocation(provider);
				if (providerLocation != null && (best == null || providerLocation.getTime() > best.getTime())) {
					best = providerLocation;
				}
			}
		} catch (SecurityException e) {
			// Thrown when the permission is missing at the time of the call; treated as no
			// position.
			return null;
		}
		return best;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_LOCATION_PERMISSION) {
			// A denial or an empty result shows the message; any position found earlier is kept.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				findLocation();
			} else {
				map_location_text.setText("위치 권한이 없습니다.");
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.map_refresh_btn:
				findLocation();
				break;
			case R.id.map_send_btn:
				if (location == null) {
					Toast.makeText(this, "현재 위치를 찾을 수 없습니다.", Toast.LENGTH_SHORT).show();
					break;
				}
				// A blank name is replaced by a default label.
				String key = map_place_name.getText().toString().trim();
				if (key.equals("")) {
					key = "내 위치";
				}
				Intent data = new Intent();
				data.putExtra("key", key);
				// Latitude and longitude are sent as decimal strings, not doubles.
				data.putExtra("lat", String.valueOf(location.getLatitude()));
				data.putExtra("lng", String.valueOf(location.getLongitude()));
				setResult(RESULT_OK, data);
				finish();
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
