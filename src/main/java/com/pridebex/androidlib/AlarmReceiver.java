package com.pridebex.androidlib;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pridebex.phoneandroid.PhoneAndroidService;
import com.pridebex.phoneandroid.R;

/**
 * Receives the reset alarm scheduled just before the process exits and starts PhoneAndroidService
 * again.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PhoneAndroidService.resetAlarmIntent.equals(intent.getAction())) return;
        android.util.Log.e(context.getString(R.string.app_name), "AlarmReceiver::onReceive");
        Intent service = new Intent(Intent.ACTION_MAIN).setClass(context, PhoneAndroidService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 31 a refused foreground start throws; it is swallowed as in
            // MyFirebaseMessagingService.
            try {
                context.startForegroundService(service);
            }
            catch (ForegroundServiceStartNotAllowedException ignored) {}
        }
        else {
            context.startService(service);
        }
    }
}
