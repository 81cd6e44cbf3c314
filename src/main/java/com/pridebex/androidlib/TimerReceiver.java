package com.pridebex.androidlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridebex.phoneandroid.PhoneAndroidService;

/**
 * Receives the alarm armed by the core's setTimer and reports it back to the core. An alarm that
 * fires after the service is gone is stale and ignored.
 */
public class TimerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.pridebex.clientandroid.TIMER_ALARM".equals(intent.getAction()) && PhoneAndroidService.isReady()) {
            PhoneAndroidService.timerExpiry();
        }
    }
}
