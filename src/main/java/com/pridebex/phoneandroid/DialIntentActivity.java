package com.pridebex.phoneandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

/**
 * Receives android.intent.action.CALL with tel: data from other apps while the service enables
 * this component, and forwards the number to PhoneAndroidActivity the same way LauncherActivity
 * forwards its data. It has no UI and closes right after forwarding.
 */
public class DialIntentActivity extends Activity {

	private void forward(Intent intent) {
		if (PhoneAndroidService.isReady()) {
			PhoneAndroidService.instance().setCallPresentationActivity(PhoneAndroidActivity.class);
			PhoneAndroidService.choosingDialer = false;
		} else {
			// From Android 8.0 on, a service started this way must use startForegroundService.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class));
			else startService(new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class));
		}
		// Cleared before forwarding, so PhoneAndroidActivity reads the new number.
		if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().outgoingCallIntentChecked = false;
		startActivity(new Intent().setClass(this, PhoneAndroidActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION).setData(intent.getData()));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.e(getString(R.string.app_name), "DialIntentActivity::onNewIntent " + intent.toString());
		super.onNewIntent(intent);
		forward(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e(getString(R.string.app_name), "DialIntentActivity::onCreate " + getIntent().toString());
		super.onCreate(savedInstanceState);
		forward(getIntent());
		finish();
	}
}
