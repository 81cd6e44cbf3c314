/*
 * Entry activity that makes sure PhoneAndroidService is running, then forwards to
 * PhoneAndroidActivity with this intent's data URI. When the service reports ready, it is told to
 * use PhoneAndroidActivity for call presentation and choosingDialer is cleared. Otherwise the
 * service is started, and onCreate first shows a logo screen. Both entry points call
 * cancelExitAlarm and reset outgoingCallIntentChecked on the main activity when an instance
 * exists.
 */
package com.pridebex.phoneandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

public class LauncherActivity extends Activity {
	private Configuration config;
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.e(getString(R.string.app_name), "LauncherActivity::onNewIntent " + PhoneAndroidService.isReady());
		if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().cancelExitAlarm();
        super.onNewIntent(intent);
        if (PhoneAndroidService.isReady()) {
        	PhoneAndroidService.instance().setCallPresentationActivity(PhoneAndroidActivity.class);
			PhoneAndroidService.choosingDialer = false;
        } else {
        	// From Android O on, the service is started with startForegroundService; earlier
        	// releases use plain startService.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class));
            else startService(new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class));
        }
        if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().outgoingCallIntentChecked = false;
        // NEW_TASK with SINGLE_TOP delivers to a PhoneAndroidActivity already on top through its
        // onNewIntent instead of creating another one. setData forwards the URI of the intent that
        // reached this activity.
        startActivity(new Intent().setClass(this, PhoneAndroidActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION).setData(intent.getData()));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e(getString(R.string.app_name), "LauncherActivity::onCreate " + PhoneAndroidService.isReady());
		if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().cancelExitAlarm();
		super.onCreate(savedInstanceState);
		if (PhoneAndroidService.isReady()) {
			PhoneAndroidService.instance().setCallPresentationActivity(PhoneAndroidActivity.class);
			PhoneAndroidService.choosingDialer = false;
		} else {
			config = getResources().getConfiguration();
			setContentView(R.layout.launcher);
			// The splash layout is shown without an action bar while the service starts.
			if (getActionBar() != null) getActionBar().hide();
			((ImageView) findViewById(R.id.image_view_logo)).setImageResource(R.drawable.mypbx_logo);
			ImageView image_view = (ImageView) findViewById(R.id.image_view_fish);
			image_view.setBackgroundResource(R.drawable.background_selector);
			image_view.setImageResource(R.drawable.icon);
			image_view.setPadding(10, 10, 10, 10);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class));
            else startService(new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class));
        }
        if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().outgoingCallIntentChecked = false;
        startActivity(new Intent().setClass(this, PhoneAndroidActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION).setData(getIntent().getData()));
		// This activity closes right after forwarding, in both the ready and the not-ready case.
		finish();		
	}
	
	@Override
	public synchronized void onDestroy() {
		super.onDestroy();
    }
}
