package com.pridebex.phoneandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Receives android.intent.action.CALL with tel: data from other apps while the service enables
 * this component, and hands the number to LauncherActivity, as MyConnectionService hands on a
 * dialled address. It has no UI and closes right after.
 */
public class DialIntentActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e(getString(R.string.app_name), "DialIntentActivity::onCreate " + getIntent().toString());
		super.onCreate(savedInstanceState);
		startActivity(new Intent().setClass(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(getIntent().getData()));
		finish();
	}
}
