/*
 * Starts PhoneAndroidService from Firebase callbacks when PhoneAndroidService.push_autostart
 * allows it. A new token travels to the service as an intent extra. A data message is copied into
 * intent extras. If PhoneAndroidService.onMessageReceived accepts it, the service is started under
 * a partial wake lock, and the launcher activity may also be opened. The wake lock is created
 * lazily and reused by both callbacks.
 */
package com.pridebex.androidlib;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pridebex.phoneandroid.LauncherActivity;
import com.pridebex.phoneandroid.PhoneAndroidActivity;
import com.pridebex.phoneandroid.PhoneAndroidService;
import com.pridebex.phoneandroid.R;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Created once per service instance. Each acquire has a 10 s timeout, so it releases itself
     * without an explicit release.
     */
    private PowerManager.WakeLock startupWakeLock;

    @Override
    public void onNewToken(String token) {
        boolean push_autostart = PhoneAndroidService.push_autostart(this);
        android.util.Log.e(getString(R.string.app_name), "MyFirebaseMessagingService::onNewToken " + String.valueOf(push_autostart));
        if (push_autostart) {
            if (startupWakeLock == null) {
                PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
                startupWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name));
            }
            // Holds the CPU for up to 10 s so the service can start while the device sleeps.
            startupWakeLock.acquire(10000);

            Intent intent = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
            intent.putExtra("GcmInstanceIDResult", "");
            intent.putExtra("GcmInstanceIDFcmToken", token);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A refused foreground start is swallowed, so this token is not handed to the
                // service this time.
                try {
                    startForegroundService(intent);
                }
                catch (ForegroundServiceStartNotAllowedException ignored) {}
            }
            else {
                startService(intent);
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        message.getFrom();
        Map<String, String> data = message.getData();
        boolean push_autostart = PhoneAndroidService.push_autostart(this);
        android.util.Log.e(getString(R.string.app_name), "MyFirebaseMessagingService::onMessageReceived " + String.valueOf(push_autostart) + " " + String.valueOf(PhoneAndroidActivity.instance() != null) + " " + String.valueOf(PhoneAndroidService.reported_calls(this)) + " priority: " + message.getPriority() + " original priority: " + message.getOriginalPriority());
        if (push_autostart) {
            Intent intent = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
            intent.putExtra("GcmInstanceIDResult", "");
            intent.putExtra("GcmMessageReceived", "");
            // Each data key and value becomes a string extra after the two marker extras. A data
            // key named like a marker would overwrite it.
            for (Map.Entry<String, String> entry: data.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
            // Read before onMessageReceived, so the launcher check below uses the state from
            // before this message was handled.
            boolean reported_calls = PhoneAndroidService.reported_calls(this);
            if (PhoneAndroidService.onMessageReceived(this, intent)) {
                if (startupWakeLock == null) {
                    PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
                    startupWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name));
                }
                startupWakeLock.acquire(10000);
                // Each case passes the same intent and differs only in whether a refused
                // foreground start is caught.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A message sent high and still delivered high starts without a catch. One sent
                    // at normal priority or downgraded in delivery may be refused a foreground
                    // start, so those cases are caught.
                    if (message.getOriginalPriority() == RemoteMessage.PRIORITY_HIGH) {
                        if (message.getPriority() == RemoteMessage.PRIORITY_HIGH) {
                            startForegroundService(intent);
                        } else {
                            try {
                                startForegroundService(intent);
                            } catch (ForegroundServiceStartNotAllowedException ignored) {
                            }
                        }
                    } else {
                        try {
                            startForegroundService(intent);
                        } catch (ForegroundServiceStartNotAllowedException ignored) {
                        }
                    }
                }
                else {
                    startService(intent);
                }
                // The launcher opens only when no PhoneAndroidActivity exists and no calls were
                // reported before this message.
                if (PhoneAndroidActivity.instance() == null && !reported_calls) {
                    Intent activity = new Intent().setClass(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    startActivity(activity);
                }
            }
        }
    }

}
