/*
 * Static wrappers that each pass their arguments straight to one call on PhoneAndroidService, a
 * notification or audio class, or MyConnection, returning the result unchanged. noOp is the
 * exception and does nothing.
 */
package com.pridebex.phoneandroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;

import com.pridebex.androidlib.MyConnection;

public final class PhoneAndroidServiceApi {
    public final static int foregroundServiceType(PhoneAndroidService service) {
        return service.getForegroundServiceType();
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the named permission.
     */
    public final static int checkPermission(PhoneAndroidService service, String name) {
        return service.checkSelfPermission(name);
    }

    public final static Notification.CarExtender createCarExtender() {
        return new Notification.CarExtender();
    }

    public final static NotificationChannel createNotificationChannel(String channel_id, CharSequence name, int importance) {
        return new NotificationChannel(channel_id, name, importance);
    }

    /**
     * The flags select receiver options such as whether other apps may send to it.
     */
    public final static Intent registerReceiver(PhoneAndroidService service, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return service.registerReceiver(receiver, filter, flags);
    }

    public final static AudioFocusRequest.Builder createAudioFocusRequestBuilder(int focus) {
        return new AudioFocusRequest.Builder(focus);
    }

    public final static void noOp() {
    }

    public final static void setDialing(MyConnection connection) {
        connection.setDialing();
    }

    /**
     * This overload also takes the foreground service type, which Android Q introduced.
     */
    public final static void startForeground(PhoneAndroidService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }

}
