package com.pridebex.phoneandroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import com.pridebex.androidlib.MyConnection;
import com.pridebex.androidlib.MyConnectionService;
import com.pridebex.androidlib.PendingLocalNotification;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Service that turns incoming intents into call, permalink, push and notification events. The
 * foreground notification is started from onStartCommand.
 */
public class PhoneAndroidService extends Service {

    /**
     * These describe the incoming call currently on screen. handleCommand clears the uuid after an
     * answer or decline.
     */
    public static String incomingCallActivityCalled;
    public static String incomingCallActivityName;
    public static String incomingCallActivityNumber;
    public static String incomingCallActivityTransfer;
    public static String incomingCallActivityUuid;

    private PowerManager.WakeLock startupWakeLock;

    private Handler mHandler;

    public String gcmMessage;
    /**
     * Holds a decoded link while the webserver is not started. It is set back to null once the
     * link has been delivered.
     */
    private String commands;

    private NotificationManager notificationManager;
    private Notification notif;

    private ArrayList<PendingLocalNotification> pendingLocalNotifications;
    /**
     * Static, so this list is shared by all instances of the service and outlives any single one.
     */
    private static ArrayList<PendingLocalNotification> remoteLocalNotifications = new ArrayList<PendingLocalNotification>();

    private static PhoneAccountHandle cxAccountHandle = null;

    public boolean callPresentation;
    public boolean hookstateOffhook;
    public boolean communicationUp;
    public boolean avoidNativeCallScreen;
    public boolean hideFromNativeCallList;

    private boolean prevPhoneAccountEnabled;

    public boolean webserver_started = false;

    private Runnable clear_unclaimed_calls_runnable;

    public String gcmToken;

    public boolean fcmTokenSet;
    public String fcmToken;

    public boolean hmsTokenSet;
    public String hmsToken;

    public boolean forms;

    @Override
    public void onStart(Intent intent, int startId) {
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // On Android 14+, a sticky restart (null intent) or a push-token update does not start the
        // foreground service. Other intents do.
        if (android.os.Build.VERSION.SDK_INT >= 34 && (intent == null || (intent.getStringExtra("GcmInstanceIDToken") != null || intent.getStringExtra("GcmInstanceIDFcmToken") != null || intent.getStringExtra("GcmInstanceIDHmsToken") != null))) {
            // on Android 14+ push token updates do not start the foreground service
            update_forms_state();
        } else {
            startForegroundCompat(1, notif);
        }
        // START_STICKY lets the system restart the service with a null intent. handleCommand
        // returns early on a null intent.
        return START_STICKY;
    }

    /**
     * On Android 14+ the foreground start is made here, once the permission is granted.
     */
    public void onPermissionGranted() {
        if (Build.VERSION.SDK_INT >= 34) {
            startForegroundCompat(1, notif);
        }
    }

    public void handleCommand(Intent intent) {
        // This runs before the null check, so a sticky restart also cancels the exit alarm.
        if (PhoneAndroidActivity.instance() != null)
            PhoneAndroidActivity.instance().cancelExitAlarm();

        if (intent == null)
            return;

        // The timeout releases the lock after 10 s even if nothing releases it explicitly.
        startupWakeLock.acquire(10000);

        if (intent.getAction() != null && (intent.getAction().equals(Intent.ACTION_ANSWER) || intent.getAction().equals("com.pridebex.phoneandroid.action.DECLINE"))) {
            // The uuid is cleared afterwards, so a repeated answer or decline for the same call
            // does nothing.
            if (incomingCallActivityUuid != null) {
                if (intent.getAction().equals(Intent.ACTION_ANSWER)) {
                    performAnswerCallAction(incomingCallActivityUuid);
                    if (PhoneAndroidActivity.instance() != null)
                        PhoneAndroidActivity.instance().performAnswerCallAction(incomingCallActivityUuid, incomingCallActivityName, incomingCallActivityNumber, incomingCallActivityTransfer, incomingCallActivityCalled);
                } else {
                    if (cxAccountHandle != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        trc("handleCommand reject " + incomingCallActivityUuid);
                        MyConnection c = MyConnectionService.findConnection(incomingCallActivityUuid);
                        if (c != null) {
                            if (c.id != 0)
                                notificationManager.cancel(incomingCallActivityUuid, c.id);
                            c.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
                            c.destroy();
                        }
                        // After a reject, the phone account is registered again before the forms
                        // state is updated.
                        register_phone_account(this, false, avoidNativeCallScreen, hideFromNativeCallList, temporary_phone_account(this, avoidNativeCallScreen));
                        update_forms_state();
                    }
                    // This runs on every decline, whether or not the telecom connection was
                    // handled above.
                    performEndCallAction(this, incomingCallActivityUuid, DisconnectCause.LOCAL, 0);
                }
                incomingCallActivityUuid = null;
            }
        } else if (intent.getData() != null && intent.getData().getScheme() != null && intent.getData().getScheme().equalsIgnoreCase("com.pridebex.myapps")) {
            try {
                // Literal '+' becomes a space before decoding, but an encoded %2B still decodes to
                // '+'. On a decode failure, commands becomes "" and still counts as a pending
                // link.
                commands = URLDecoder.decode(intent.getData().getSchemeSpecificPart().replace('+', ' '), "UTF-8");
            } catch (IllegalArgumentException iae3) {
                trc("handleCommand IllegalArgumentException");
                commands = null;
            } catch (UnsupportedEncodingException uee3) {
                trc("handleCommand UnsupportedEncodingException");
                commands = null;
            }
            if (commands == null)
                commands = "";
            if (webserver_started) {
                forms_event_open_permalink(commands);
                commands = null;
            }
        } else if (intent.getData() != null && intent.getData().getScheme() != null && (intent.getData().getScheme().equalsIgnoreCase("http") || intent.getData().getScheme().equalsIgnoreCase("https")) && intent.getData().getSchemeSpecificPart().startsWith("//com.pridebex.myapps/")) {
            try {
                // 25 is the length of "//com.pridebex.myapps/", so only the part after that
                // prefix is decoded.
                commands = URLDecoder.decode(intent.getData().getSchemeSpecificPart().substring(25).replace('+', ' '), "UTF-8");
            } catch (IllegalArgumentException iae4) {
                trc("handleCommand IllegalArgumentException");
                commands = null;
            } catch (UnsupportedEncodingException uee4) {
                trc("handleCommand UnsupportedEncodingException");
                commands = null;
            }
            if (commands == null)
                commands = "";
            if (webserver_started) {
                forms_event_open_permalink(commands);
                commands = null;
            }
        } else if (intent.getData() != null && intent.getData().getScheme() != null && (intent.getData().getScheme().equalsIgnoreCase("http") || intent.getData().getScheme().equalsIgnoreCase("https")) && intent.getData().getSchemeSpecificPart().startsWith("//config.pridebex.com/com.pridebex.myapps/")) {
            try {
                // 48 is the length of "//config.pridebex.com/com.pridebex.myapps/".
                commands = URLDecoder.decode(intent.getData().getSchemeSpecificPart().substring(48).replace('+', ' '), "UTF-8");
            } catch (IllegalArgumentException iae4) {
                trc("handleCommand IllegalArgumentException");
                commands = null;
            } catch (UnsupportedEncodingException uee4) {
                trc("handleCommand UnsupportedEncodingException");
                commands = null;
            }
            if (commands == null)
                commands = "";
            if (webserver_started) {
                forms_event_open_permalink(commands);
                commands = null;
            }
        } else {

            String gcm = intent.getStringExtra("GcmInstanceIDResult");
            if (gcm != null) {
                if (!gcm.equals("")) {
                    trc("handleCommand GcmError " + gcm);
                }

                gcmMessage = intent.getStringExtra("GcmMessageReceived");
                if (gcmMessage != null) {
                    trc("handleCommand GcmMessage \"" + gcmMessage + "\"");
                    mHandler.removeCallbacks(clear_unclaimed_calls_runnable);
                    // Removing first keeps a single pending run. The timer is re-armed on each
                    // push: 3 s while offhook or presenting a call, otherwise 10 s.
                    mHandler.postDelayed(clear_unclaimed_calls_runnable, hookstateOffhook || callPresentation ? 3000 : 10000);
                    // Without forms the message stays in gcmMessage. With forms it is delivered
                    // now, idle shutdown is cancelled, and the message is cleared.
                    if (forms) {
                        mHandler.removeCallbacks(idle_shutdown_runnable);
                        forms_event_push_notification(gcmMessage);
                        gcmMessage = null;
                    }
                    update_forms_state();
                    if (!callPresentation && !communicationUp && !claimed_calls(this) && webserver_started && PhoneAndroidActivity.instance() != null) {
                        PhoneAndroidActivity.instance().on_webserver_started();
                    }
                } else {
                    String token = intent.getStringExtra("GcmInstanceIDToken");
                    if (token != null) {
                        gcmToken = token;
                        trc("handleCommand GcmToken \"" + gcmToken + "\"");
                        // The GCM token is forwarded only when an FCM or HMS token was flagged as
                        // set but neither token value is held.
                        if (webserver_started && (fcmTokenSet || hmsTokenSet) && (fcmToken == null) && (hmsToken == null))
                            forms_event_push_token(gcmToken, null);
                    }

                    token = intent.getStringExtra("GcmInstanceIDFcmToken");
                    if (token != null) {
                        fcmToken = token;
                        fcmTokenSet = true;
                        trc("handleCommand FcmToken \"" + fcmToken + "\"");
                        if (webserver_started)
                            forms_event_push_token(fcmToken, null);
                    }

                    token = intent.getStringExtra("GcmInstanceIDHmsToken");
                    if (token != null) {
                        hmsToken = token;
                        hmsTokenSet = true;
                        trc("handleCommand HmsToken \"" + hmsToken + "\"");
                        // The HMS token is forwarded only when no FCM or GCM token is held.
                        if (webserver_started && (fcmToken == null) && (gcmToken == null))
                            forms_event_push_token(null, hmsToken);
                    }
                }

            }

            String notificationRef = intent.getStringExtra("NotificationRef");
            if (notificationRef != null) {
                int action = intent.getIntExtra("NotificationAction", 0);
                trc("handleCommand Notification " + notificationRef + " " + String.valueOf(action));
                // This ref, with action 0, leads to a permission request instead of a notification
                // event.
                if (action == 0 && notificationRef.equals("00000000000000000000000000000001")) {
                    if (prevPhoneAccountEnabled) {
                        requestEnablePhoneAccount();
                    } else {
                        requestOverlayingPermission();
                    }
                } else {
                    String link = intent.getStringExtra("NotificationLink");
                    if (link != null && !link.equals("")) {
                        // action 5: reply, actions 3/4: yes/no decision
                        if (action == 5) {
                            Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
                            if (remoteInput != null) {
                                CharSequence reply = remoteInput.getCharSequence("com.pridebex.phoneandroid.REPLY");
                                if (reply != null)
                                    link += (!link.contains("?") ? "?" : "&") + "reply=" + android.net.Uri.encode(reply.toString());
                            }
                        } else if (action == 3 || action == 4) {
                            link += (!link.contains("?") ? "?" : "&") + "decision=" + (action == 3 ? "yes" : "no");
                        }
                        if (webserver_started) {
                            forms_event_open_permalink(link);
                        } else {
                            // The link is kept until the webserver is started.
                            commands = link;
                        }
                    }

                    if (action == 5) {
                        String reply = "";
                        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
                        if (remoteInput != null) {
                            CharSequence replyCharSequence = remoteInput.getCharSequence("com.pridebex.phoneandroid.REPLY");
                            if (replyCharSequence != null)
                                reply = android.net.Uri.encode(replyCharSequence.toString());
                        }
                        // The argument array differs by action: action 5 carries the encoded
                        // reply, action 20 an extra 0, and others only the ref.
                        enqueueEvent(action, new Object[]{notificationRef, reply, null});
                    } else if (action == 20) {
                        enqueueEvent(action, new Object[]{notificationRef, 0});
                    } else {
                        enqueueEvent(action, new Object[]{notificationRef});
                    }
                    // Removing at i shifts the next entry into i, so i-- keeps it from being
                    // skipped.
                    for (int i = 0; i < pendingLocalNotifications.size(); i++) {
                        if (notificationRef == null || (pendingLocalNotifications.get(i).ref != null && pendingLocalNotifications.get(i).ref.equals(notificationRef))) {
                            pendingLocalNotifications.get(i).cancelNotify();
                            notificationManager.cancel(pendingLocalNotifications.get(i).ref, pendingLocalNotifications.get(i).id);
                            pendingLocalNotifications.remove(i);
                            i--;
                        }
                    }
                    for (int i = 0; i < remoteLocalNotifications.size(); i++) {
                        if (notificationRef == null || (remoteLocalNotifications.get(i).ref != null && remoteLocalNotifications.get(i).ref.equals(notificationRef))) {
                            remoteLocalNotifications.get(i).cancelNotify();
                            notificationManager.cancel(remoteLocalNotifications.get(i).ref, remoteLocalNotifications.get(i).id);
                            remoteLocalNotifications.remove(i);
                            i--;
                        }
                    }
                    // This also cancels the notification posted under this ref with id 4.
                    notificationManager.cancel(notificationRef, 4);
                }
            }
        }
    }

    /**
     * Replaces each '_' with a space and uppercases a character only when at least three more
     * characters follow it. For example, "call_me_now" gives "Call Me now", "a__b" gives "A  b",
     * and "" gives "".
     */
    public String capitalize(String str) {
        String res = "";
        for (int i = 0; i < str.length(); ) {
            boolean done = false;
            // A word starting within the last three characters keeps its case.
            if (i + 3 < str.length()) {
                res += String.valueOf(str.charAt(i)).toUpperCase();
                i++;
            }
            while (!done) {
                if (i < str.length() && str.charAt(i) != '_') {
                    res += String.valueOf(str.charAt(i));
                    i++;
                } else {
                    done = true;
                    // An underscore at the end still yields a trailing space.
                    if (i < str.length()) {
                        res += " ";
                        i++;
                    }
                }
            }
        }
        return res;
    }
}
