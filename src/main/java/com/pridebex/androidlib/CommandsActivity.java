/*
 * Forwards the launching intent, with its extras and data, to PhoneAndroidService as an
 * ACTION_MAIN start, using a foreground-service start on API 26 and later, then finishes without
 * showing any UI.
 */
package com.pridebex.androidlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.pridebex.phoneandroid.PhoneAndroidService;

public class CommandsActivity extends Activity  {
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getIntent());
        intent.setAction(Intent.ACTION_MAIN);
        intent.setClass(this, PhoneAndroidService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
        else startService(intent);
        finish();
    }
}
