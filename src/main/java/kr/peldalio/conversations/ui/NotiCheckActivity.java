/*
 * Records in the shared AmData preferences that the app was opened from a notification, then
 * starts indexActivity without setting any layout of its own.
 */
package kr.peldalio.conversations.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import kr.peldalio.conversations.preference.AmData;

public class NotiCheckActivity extends Activity {
   
    AmData mAmData;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mAmData = AmData.getInstance(getApplicationContext());
    	mAmData.setNoti(true);
    	
    	startActivity(new Intent(this,indexActivity.class));
    }
}
