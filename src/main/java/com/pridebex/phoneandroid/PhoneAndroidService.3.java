package com.pridebex.phoneandroid;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioDeviceCallback;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.util.Log;
import com.pridebex.androidlib.MyConnectionService;
import com.pridebex.androidlib.UsedCamera;
import java.util.ArrayList;
import java.util.List;

public class PhoneAndroidService extends Service {
    private static PhoneAndroidService instance;
    private static PhoneAccountHandle cxAccountHandle = null;
    private boolean proximityNearby;
    private boolean camerasBlanked;
    public boolean avoidNativeCallScreen;

    private Notification notif;
    private PendingIntent notifContentIntent;
    private String notificationTitle;
    private String notificationText;
    public boolean registrationStateUp;
    public boolean connectivityUp;
    public boolean communicationUp;

    private boolean activityStateActive;

    private ArrayList<BadgeCount> pendingBadgeCounts;
    private boolean prevPhoneAccountEnabled;

    private Runnable update_notif_runnable = new Runnable() {
        public void run() {
            boolean phone_account_ok = false;
            // getCallCapablePhoneAccounts exists from API 23. The account counts only if it
            // belongs to MyConnectionService and has the same id as cxAccountHandle. A
            // SecurityException leaves phone_account_ok false.
            if (cxAccountHandle != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                TelecomManager telecomM = (TelecomManager)getSystemService(Context.TELECOM_SERVICE);
                try {
                    List<PhoneAccountHandle> accountsList = telecomM.getCallCapablePhoneAccounts();
                    //noinspection ForLoopReplaceableByForEach
                    for (int i = 0; i < accountsList.size(); i++) {
                        if (accountsList.get(i).getComponentName().getClassName().equals(MyConnectionService.class.getCanonicalName()) && accountsList.get(i).getId().equals(cxAccountHandle.getId())) {
                            phone_account_ok = true;
                            break;
                        }
                    }
                }
                catch (SecurityException e) {
                }
                if (phone_account_ok) {
                    try {
                        // This is the only place in the shown code that sets the flag. Once the
                        // account has been seen, a later miss triggers the repair warning.
                        prevPhoneAccountEnabled = true;
                        enqueueEvent(1, new Object[] { "PHONE/SET-PHONE-ACCOUNT-ENABLED", "1" });
                    }
                    catch (SecurityException e) {
                    }
                }
            }
            // The notification is ongoing, so it cannot be swiped away. Its defaults and stream
            // are cleared so that the repeated updates make no sound or vibration.
            notif.when = System.currentTimeMillis();
            notif.flags = Notification.FLAG_ONGOING_EVENT;
            notif.defaults = 0; // disable sound and vibration
            notif.audioStreamType = -1;

            int activityBadgeCount;
            // While the activity is active, the count is recomputed as the sum of all pending
            // badges. Counts 2 and 3 give 5, which selects status_icons[8]. Otherwise the previous
            // notif.number is kept.
            if (PhoneAndroidActivity.instance() != null && PhoneAndroidActivity.instance().activityStateActive) {
                activityBadgeCount = 0;
                //noinspection ForLoopReplaceableByForEach
                for (int i = 0; i < pendingBadgeCounts.size(); i++)
                    activityBadgeCount += pendingBadgeCounts.get(i).count;
            }
            else {
                activityBadgeCount = notif.number;
            }

            // overlay permission missing
            boolean critical_notif = false;
            // From API 29 a missing overlay permission is treated as critical.
            if ((Build.VERSION.SDK_INT >= 29) && !Settings.canDrawOverlays(instance())) {
                critical_notif = true;
            }

            // Since && binds tighter than ||, any one of three cases picks icon 11: a phone
            // account that was enabled earlier and is now missing (unless the native call screen
            // is avoided), a missing overlay permission, or the activity reporting
            // unexpectedInCommunication. Lost connectivity uses the same icon.
            if (prevPhoneAccountEnabled && !phone_account_ok && !avoidNativeCallScreen || critical_notif || PhoneAndroidActivity.instance() != null && PhoneAndroidActivity.instance().unexpectedInCommunication) {
                notif.icon = status_icons[11];
            }
            else if (connectivityUp) {
                // Counts 1 to 4 map to icons 4 to 7, exactly 5 maps to 8, and anything above 5
                // maps to 9. With a count of zero, the registration state chooses between icons 2
                // and 0.
                if (activityBadgeCount > 5) {
                    notif.icon = status_icons[9];
                }
                else if (activityBadgeCount >= 5) {
                    notif.icon = status_icons[8];
                }
                else if (activityBadgeCount >= 4) {
                    notif.icon = status_icons[7];
                }
                else if (activityBadgeCount >= 3) {
                    notif.icon = status_icons[6];
                }
                else if (activityBadgeCount >= 2) {
                    notif.icon = status_icons[5];
                }
                else if (activityBadgeCount >= 1) {
                    notif.icon = status_icons[4];
                }
                else if (registrationStateUp) {
                    notif.icon = status_icons[2];
                }
                else {
                    notif.icon = status_icons[0];
                }
                // An active communication overrides the badge and registration icon, but only
                // while connectivity is up.
                if (communicationUp) {
                    notif.icon = status_icons[10];
                }
            }
            else {
                notif.icon = status_icons[11];
            }
            notif.number = activityBadgeCount;

            // Only one warning is shown, in this order: phone account, unexpectedInCommunication,
            // overlay permission. localized_texts entries 0, 1 and 2 replace the English fallback
            // only when the list is long enough. The trailing space separates the warning from the
            // badge texts appended below.
            notificationText = (prevPhoneAccountEnabled && !phone_account_ok && !avoidNativeCallScreen) ? ((localized_texts.size() > 0 ? localized_texts.get(0) : "Phone account not enabled ! Click here to repair !") + " ") : (PhoneAndroidActivity.instance() != null && PhoneAndroidActivity.instance().unexpectedInCommunication) ? ((localized_texts.size() > 1 ? localized_texts.get(1) : "Smartphone restart needed if incoming calls do not ring !") + " ") : (critical_notif) ? ((localized_texts.size() > 2 ? localized_texts.get(2) : "Overlaying permission needed ! Click here to grant !") + " ") : "";

            int firstPendingBadge = 0;
            // Leading badges with null or empty text are skipped, so the first appended text has
            // no separator in front. Texts "", "A", "B" give "A ,B".
            while (firstPendingBadge < pendingBadgeCounts.size() && (pendingBadgeCounts.get(firstPendingBadge).text == null || pendingBadgeCounts.get(firstPendingBadge).text.length() == 0))
                firstPendingBadge++;
            if (firstPendingBadge < pendingBadgeCounts.size()) {
                notificationText += pendingBadgeCounts.get(firstPendingBadge).text;
                for (int i = firstPendingBadge + 1; i < pendingBadgeCounts.size(); i++)
                    if (pendingBadgeCounts.get(i).text != null && pendingBadgeCounts.get(i).text.length() != 0)
                        notificationText += " ," + pendingBadgeCounts.get(i).text;
            }

            notifSetLatestEventInfo(instance(), notificationTitle, notificationText, notifContentIntent);

            firstPendingBadge = 0;
            if (!communicationUp) {
                while (firstPendingBadge < pendingBadgeCounts.size() && pendingBadgeCounts.get(firstPendingBadge).count == 0 && (pendingBadgeCounts.get(firstPendingBadge).text == null || pendingBadgeCounts.get(firstPendingBadge).text.length() == 0))
                    firstPendingBadge++;
            }

            if (firstPendingBadge < pendingBadgeCounts.size())
                notifyWrapper(1, notif);
            else {
                notifyWrapper(1, notif);
            }
        }
    };

    private ArrayList<UsedCamera> usedCameras;
    private Runnable resumeCamerasRunnable = new Runnable() {
        public void run() {
            // Every camera still in use is restarted with its stored size and hdVideo setting.
            for (int i = 0; i < usedCameras.size(); i++)
                startCamera(usedCameras.get(i).id, usedCameras.get(i).preferredWidth, usedCameras.get(i).preferredHeight, usedCameras.get(i).hdVideo);
        }
    };

    private Runnable blankCamerasRunnable = new Runnable() {
        public void run() {
            // When the proximity sensor reports near, only front-facing cameras are stopped. They
            // stay in usedCameras, so the else branch can reopen them.
            if (proximityNearby) {
                // Close all front cameras in use.
                for (int i = 0; i < usedCameras.size(); i++)
                    if (cameraFacingFront(usedCameras.get(i).id))
                        stopCamera(usedCameras.get(i).id);
                camerasBlanked = true;
            } else {
                // Reopen all front cameras in use.
                camerasBlanked = false;
                for (int i = 0; i < usedCameras.size(); i++)
                    if (cameraFacingFront(usedCameras.get(i).id))
                        startCamera(usedCameras.get(i).id, usedCameras.get(i).preferredWidth, usedCameras.get(i).preferredHeight, usedCameras.get(i).hdVideo);
            }
        }
    };

    private int registration_check_request;
    private int registration_check_confirm;
    private Runnable registration_check_confirm_runnable = new Runnable() {
        public void run() {
            // Equal request and confirm values mean this runnable has run since the last request
            // was set.
            registration_check_confirm = registration_check_request;
        }
    };

    public List<String> localized_texts;

    static private boolean android_opensles_loaded;
    static {
        // The OpenSL ES library is optional, and its absence only leaves android_opensles_loaded
        // false. The JNI library load is not caught, so a missing library makes class
        // initialisation fail.
        try {
            System.loadLibrary("client_android_opensles");
            android_opensles_loaded = true;
        }
        catch (UnsatisfiedLinkError e) { }
        System.loadLibrary("client_android-jni");
    }

    CameraManager.AvailabilityCallback camera_availability_callback;

    private ImageAvailableListener imageAvailableListener;

    /**
     * This callback only logs virtual display state changes under the app name tag.
     */
    private class VirtualDisplayStateCallback extends VirtualDisplay.Callback
    {

        @Override
        public void onPaused() {
            Log.e(getString(com.pridebex.myapps.R.string.app_name), "VirtualDisplay onPaused");
        }

        @Override
        public void onResumed() {
            Log.e(getString(com.pridebex.myapps.R.string.app_name), "VirtualDisplay onResumed");
        }

        @Override
        public void onStopped() {
            Log.e(getString(com.pridebex.myapps.R.string.app_name), "VirtualDisplay onStopped");
        }
    }

    private Runnable restart_media_projection_runnable;
    private MediaProjectionStopCallback mediaProjectionStopCallback;
    private VirtualDisplayStateCallback virtualDisplayStateCallback;
    private Runnable startCallPresentationActivityRunnable;
    private Runnable cx_report_call_ended_runnable;
    BroadcastReceiver connectivityChangedReceiver;
    private Runnable package_changed_runnable;
    BroadcastReceiver packageChangedReceiver;
    int ringerMode;
    BroadcastReceiver ringerChangedReceiver;
    private Runnable call_presentation_end_runnable;
    private Runnable onPowerConnectedRunnable;
    private boolean prevHeadset;
    private Runnable onHeadsetChangeRunnable;
    private Runnable bluetooth_audio_runnable;
    AudioManager.OnCommunicationDeviceChangedListener onCommunicationDeviceChangedListener;
    private Runnable bluetoothAclChangedRunnable;
    BroadcastReceiver bluetoothAclChangedReceiver;
    private AudioDeviceCallback audioDeviceCallback;
    private Runnable update_expect_touches_runnable;
    BroadcastReceiver userPresentReceiver;
    BroadcastReceiver screenOnOffReceiver;
    private PhoneStateListener phoneStateListener;
    private Runnable poll_thread_runnable;
    private Runnable choosing_dialer_runnable;
    private Runnable dialing_gsm_runnable;
    private Runnable dial_callthrough_runnable;
    private Runnable performStartCallActionRunnable;
    private Runnable performAnswerCallActionRunnable;
    private Runnable performSetHeldCallActionRunnable;
    private Runnable performSetMutedCallActionRunnable;
    private Runnable performAudioRouteChangedRunnable;
    private Object[] mSetForegroundArgs;
    private Object[] mStartForegroundArgs;
    private Object[] mStopForegroundArgs;
    private Runnable clear_unclaimed_calls_runnable;

}
