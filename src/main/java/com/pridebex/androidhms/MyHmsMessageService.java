/*
 * Gets an HMS push token to PhoneAndroidService in two ways. hmsGetToken runs the blocking token
 * request on a new thread, then posts the result to the main thread, which clears the shared
 * static fetching flag and passes on a non-empty token. onNewToken is called by the HMS push
 * service; if push_autostart is on, it holds a partial wake lock and starts PhoneAndroidService
 * with the token in the intent.
 */
package com.pridebex.androidhms;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.HmsMessageService;
import com.pridebex.phoneandroid.PhoneAndroidService;
import com.pridebex.phoneandroid.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fetches the HMS token for PhoneAndroidService and passes HMS token updates to it, but only while
 * push_autostart is enabled.
 */
public class MyHmsMessageService extends HmsMessageService {

    /**
     * Set while a token fetch runs, so repeated calls start no parallel fetches.
     */
    private static final AtomicBoolean fetching = new AtomicBoolean(false);

    /**
     * Created on the first onNewToken and reused by later calls on the same service object.
     */
    private PowerManager.WakeLock startupWakeLock;

    /**
     * Returns at once. The token is fetched on a background thread and handed to
     * hmsGetTokenComplete on the main thread. A failed fetch is dropped; the next call retries.
     */
    public static void hmsGetToken() {
        // compareAndSet claims the flag in one step, so only one caller starts a thread; when the
        // service is not ready the flag is left untouched.
        if (!PhoneAndroidService.isReady() || !fetching.compareAndSet(false, true)) return;
        final Context context = PhoneAndroidService.instance();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = null;
                try {
                    token = HmsInstanceId.getInstance(context).getToken(context.getString(R.string.hms_appId), "HCM");
                }
                catch (Exception e) {
                    android.util.Log.e(context.getString(R.string.app_name), "MyHmsMessageService::hmsGetToken " + e);
                }
                // The catch leaves token null, so a failed fetch is posted as null and dropped at
                // the check below.
                final String result = token;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the checks, so a null or empty result still lets the next
                        // hmsGetToken start a new fetch.
                        fetching.set(false);
                        // The service may have stopped while the fetch ran.
                        if (result != null && !result.isEmpty() && PhoneAndroidService.isReady()) {
                            PhoneAndroidService.instance().hmsGetTokenComplete(result);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onNewToken(String token) {
        boolean push_autostart = PhoneAndroidService.push_autostart(this);
        android.util.Log.e(getString(R.string.app_name), "MyHmsMessageService::onNewToken " + String.valueOf(push_autostart));
        if (push_autostart) {
            if (startupWakeLock == null) {
                PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
                startupWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name));
            }
            // The timeout releases the lock by itself after 10 s, so no release call is needed.
            startupWakeLock.acquire(10000);

            Intent intent = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
            intent.putExtra("GcmInstanceIDResult", "");
            intent.putExtra("GcmInstanceIDHmsToken", token);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // If the start is refused, the exception is swallowed and this token does not
                    // reach the service.
                    startForegroundService(intent);
                }
                catch (ForegroundServiceStartNotAllowedException ignored) {}
            }
            else {
                startService(intent);
            }
        }
    }
}
