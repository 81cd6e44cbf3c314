package com.pridebex.phoneandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

/**
 * Starts the service after boot and on a connectivity change, when boot_autostart and
 * connectivity_autostart decide so.
 */
public class AutostartReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean start = false;
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
			start = PhoneAndroidService.boot_autostart(context);
		else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
			start = !PhoneAndroidService.isReady() && PhoneAndroidService.connectivity_autostart(context);
		Log.e(context.getString(R.string.app_name), "AutostartReceiver " + intent.getAction() + " " + start);
		if (!start) return;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(new Intent(Intent.ACTION_MAIN).setClass(context, PhoneAndroidService.class));
			else context.startService(new Intent(Intent.ACTION_MAIN).setClass(context, PhoneAndroidService.class));
		} catch (IllegalStateException e) {
			// From Android 12 on a start from the background may be refused.
		}
	}
}
