package com.pridebex.phoneandroid;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.pridebex.androidlib.ActiveCamera;
import com.pridebex.androidlib.MyConnection;
import com.pridebex.androidlib.MyConnectionService;
import com.pridebex.androidlib.MyUncaughtExceptionHandler;
import com.pridebex.androidlib.UsedCamera;
import java.util.ArrayList;

public class PhoneAndroidService extends Service {
    public static int ExternalCallState;
    private static PhoneAndroidService instance;
    private static PhoneAccountHandle cxAccountHandle = null;
    /**
     * This list is shared by all instances. Every scan or change to it here runs inside
     * synchronized(cxCallData).
     */
    private static ArrayList<CxCallData> cxCallData = new ArrayList<>();
    public String ExternalCallNumber;
    private ArrayList<ActiveCamera> activeCameras;
    private ArrayList<UsedCamera> usedCameras;
    private Handler mHandler;
    private boolean newPlugged;
    private boolean prevPlugged;
    private Class<? extends Activity> callPresentationActivity = PhoneAndroidActivity.class;
    public boolean screenWasOnState;
    public boolean screenIsOn;
    private boolean bluetooth_audio_toggling;
    public boolean speakerphoneSwitched;
    public boolean speakerphoneEnabled;
    public boolean headsetEnabled;
    public boolean callPresentation;
    public boolean callPresentationExtended;
    public boolean powerPlugged;
    public boolean bluetoothHeadsetHangup;
    public boolean forms;
    private Runnable startCallPresentationActivityRunnable = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent().setClass(PhoneAndroidService.instance(), callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
        }
    };
    public String mobility_phone_number;
    private String callthrough_phone_number;
    public boolean avoidNativeCallScreen;
    public boolean hideFromNativeCallList;
    public boolean hookstateOffhook;
    private NotificationManager notificationManager;
    public boolean dialingGSM;
    public boolean communicationUp;
    public static boolean choosingDialer;
    public boolean shown_locked;

    public ArrayList<String> pendingShowIfLocked;

    /**
     * Build.VERSION.SDK is parsed as an int. The callback stays null below API 21, where
     * CameraManager does not exist, so code that registers it must check for null.
     */
    CameraManager.AvailabilityCallback camera_availability_callback = Integer.parseInt(Build.VERSION.SDK) < 21 ? null : new CameraManager.AvailabilityCallback() {
        @Override
        public void onCameraAvailable(String id) {
            if (getPackageManager().checkPermission(android.Manifest.permission.CAMERA, getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                trc("onCameraAvailable " + id);

                int id_index;

                // The search leaves id_index equal to size() when the id is not found, and that is
                // how active and used are derived.
                for (id_index = 0; id_index < activeCameras.size(); id_index++)
                    if (activeCameras.get(id_index).id.equals(id))
                        break;

                boolean active = id_index < activeCameras.size();

                if (!active) {
                    for (id_index = 0; id_index < usedCameras.size(); id_index++)
                        if (usedCameras.get(id_index).id.equals(id))
                            break;

                    boolean used = id_index < usedCameras.size();

                    // report only cameras that are neither active nor in use
                    if (!used) {
                        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

                        try {
                            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                            // Any lens that is not LENS_FACING_BACK is reported as front facing.
                            // If the camera cannot be queried, no event is sent.
                            forms_event_webcam_added(id, characteristics.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_BACK, characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION), null);
                        } catch (CameraAccessException | IllegalArgumentException e) {
                        }
                    }
                }
            }
        }

        @Override
        public void onCameraUnavailable(String id) {
            if (getPackageManager().checkPermission(android.Manifest.permission.CAMERA, getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                trc("onCameraUnavailable " + id);

                int id_index;

                for (id_index = 0; id_index < activeCameras.size(); id_index++)
                    if (activeCameras.get(id_index).id.equals(id))
                        break;

                boolean active = id_index < activeCameras.size();

                if (!active) {
                    for (id_index = 0; id_index < usedCameras.size(); id_index++)
                        if (usedCameras.get(id_index).id.equals(id))
                            break;
                }
            }
        }
    };

    private ImageAvailableListener imageAvailableListener = new ImageAvailableListener();

    private MediaProjectionStopCallback mediaProjectionStopCallback = new MediaProjectionStopCallback();

    private class VirtualDisplayStateCallback extends VirtualDisplay.Callback {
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

    private VirtualDisplayStateCallback virtualDisplayStateCallback = new VirtualDisplayStateCallback();

    private Runnable restart_media_projection_runnable = new Runnable() {
        @Override
        public void run() {
            trc("Restart MediaProjection");

            // From API 34 the screen capture permission is requested again through the activity.
            // Below that, capture restarts as if permission were granted.
            if (Build.VERSION.SDK_INT >= 34)
                PhoneAndroidActivity.instance().requestScreenCapturePermission();
            else
                onScreenCapturePermissionGranted();
        }
    };

    private Runnable cx_report_call_ended_runnable = new Runnable() {
        @Override
        public void run() {
            trc("cxReportCallEnded delayed");
            clearReleasedConnections();
        }
    };

    BroadcastReceiver connectivityChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            connectivityChanged();
        }
    };

    private Runnable package_changed_runnable = new Runnable() {
        @Override
        public void run() {
            if (forms)
                update_notif();
        }
    };

    BroadcastReceiver packageChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The notification refresh is deferred by 100 ms and happens only while forms is set.
            mHandler.postDelayed(package_changed_runnable, 100);
        }
    };

    int ringerMode = AudioManager.RINGER_MODE_NORMAL;

    BroadcastReceiver ringerChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // If the broadcast has no ringer mode extra, RINGER_MODE_NORMAL is assumed.
                ringerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);

                updateVibrator();
            }
    };

    private Runnable call_presentation_end_runnable = new Runnable() {
        @Override
        public void run() {
            callPresentationExtended = false;

            // The headset hangup request is handled once and then cleared, and it is forwarded
            // only if the activity exists.
            if (bluetoothHeadsetHangup) {
                bluetoothHeadsetHangup = false;

                if (PhoneAndroidActivity.instance() != null)
                    PhoneAndroidActivity.instance().onHeadsetHangup();
            }
        }
    };

    private Runnable onPowerConnectedRunnable = new Runnable() {
        @Override
        public void run() {
            // This acts only on a change. prevPlugged is toggled to follow newPlugged, and
            // onPowerConnected() runs only on an unplugged to plugged change. A repeated post with
            // no change does nothing.
            if (newPlugged ^ prevPlugged) {
                prevPlugged = !prevPlugged;

                trc("onPowerConnected "+powerPlugged+" "+prevPlugged);

                if (prevPlugged)
                    onPowerConnected();
            }
        }
    };

    private boolean prevHeadset = false;

    private Runnable onHeadsetChangeRunnable = new Runnable() {
        @Override
        public void run() {
            onHeadsetChange();
        }
    };

    private Runnable bluetooth_audio_runnable = new Runnable() {
        @Override
        public void run() {
            bluetooth_audio_toggling = false;
        }
    };

    /**
     * Null below API 31, where OnCommunicationDeviceChangedListener does not exist.
     */
    AudioManager.OnCommunicationDeviceChangedListener onCommunicationDeviceChangedListener = Integer.parseInt(Build.VERSION.SDK) < 31 ? null : new android.media.AudioManager.OnCommunicationDeviceChangedListener() {
        @Override
        public void onCommunicationDeviceChanged(AudioDeviceInfo device) {
            if (device != null) {
                boolean speaker = device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
                boolean earpiece = device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                // The speaker maps to "Handsfree" and the earpiece to "Handset". Any other device
                // is identified by its address.
                String device_id = (speaker ? "Handsfree" : (earpiece ? "Handset" : device.getAddress()));

                // Every change to the speaker or to a non-built-in device is reported. A change to
                // the earpiece is reported only when leaving a switched speakerphone or leaving a
                // headset.
                if (speaker || !speaker && !earpiece || (speakerphoneEnabled && speakerphoneSwitched && !speaker) || (headsetEnabled && (earpiece || speaker))) {
                    String identifier = "";
                    enqueueEvent(36, new Object[] { identifier, device_id });
                }

                // The flags are updated after the check, so the condition above compares against
                // the previous route.
                speakerphoneEnabled = speaker;
                headsetEnabled = !speaker && !earpiece;
            }
        }
    };

    private Runnable bluetoothAclChangedRunnable = new Runnable() {
        @Override
        public void run() {
            forms_event_audio_devices_updated();
        }
    };

    BroadcastReceiver bluetoothAclChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            trc("bluetoothAclChangedReceiver");

            // The ACL broadcast is deferred by 1000 ms. If an AudioDeviceCallback fires first, it
            // removes this pending runnable and reports at once, so forms gets one update instead
            // of two.
            mHandler.postDelayed(bluetoothAclChangedRunnable, 1000);
        }
    };

    /**
     * Null below API 23, where AudioDeviceCallback does not exist.
     */
    private AudioDeviceCallback audioDeviceCallback = Integer.parseInt(Build.VERSION.SDK) < 23 ? null : new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            // Drops a pending ACL-triggered update, because this callback reports the device
            // change itself.
            mHandler.removeCallbacks(bluetoothAclChangedRunnable);

            trc("onAudioDevicesAdded");

            forms_event_audio_devices_updated();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            trc("onAudioDevicesRemoved");

            mHandler.removeCallbacks(bluetoothAclChangedRunnable);

            forms_event_audio_devices_updated();
        }
    };

    private Runnable update_expect_touches_runnable = new Runnable() {
        @Override
        public void run() {
            // Touches are expected only when neither on power nor with the screen on before.
            update_expect_touches(!powerPlugged && !screenWasOnState);
        }
    };

    BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onUserPresent();
        }
    };

    BroadcastReceiver screenOnOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenIsOn = false;

                // While pendingShowIfLocked has entries, screen-off does not update the
                // screen-was-on state or touch expectation.
                if (pendingShowIfLocked.size() == 0) {
                    updateScreenWasOn();
                    // With the screen off, touches are expected only while not on power.
                    update_expect_touches(!powerPlugged);
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenIsOn = true;

                // The call presentation activity is brought up on screen-on only when it was not
                // already shown on the lock screen, calls are waiting to be displayed, and
                // reported_calls() is false.
                if (!shown_locked && calls_to_display() && !reported_calls(context)) {
                    startActivity(new Intent().setClass(PhoneAndroidService.instance(), PhoneAndroidService.instance().callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));

                    if (PhoneAndroidActivity.instance() != null)
                        PhoneAndroidActivity.instance().onScreenOnOff();
                }
            }

            // Runs for both screen-on and screen-off broadcasts.
            update_forms_state();
        }
    };

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            boolean temporary = temporary_phone_account(PhoneAndroidService.instance(), avoidNativeCallScreen);

            if (hookstateOffhook) {
                String uuid;

                // toggle the external call flag of every call that does not match the new state yet
                do {
                    synchronized (cxCallData) {
                        int call_index = 0;

                        // Each pass flips the first call that is not released and whose
                        // external_call flag does not yet match whether the new state is OFFHOOK.
                        // The loop ends once no such call is left. The lock covers only the scan
                        // and the flip, so enqueueEvent runs outside it.
                        while (call_index < cxCallData.size() && (cxCallData.get(call_index).released || cxCallData.get(call_index).external_call == (state == TelephonyManager.CALL_STATE_OFFHOOK)))
                            call_index++;

                        if (call_index < cxCallData.size()) {
                            cxCallData.get(call_index).external_call = !cxCallData.get(call_index).external_call;
                            uuid = cxCallData.get(call_index).uuid;
                        } else
                            uuid = null;
                    }

                    // Event 21 is sent for a flipped call only when no MyConnection exists for its
                    // uuid, or when avoidNativeCallScreen or a temporary phone account applies.
                    if (uuid != null && (MyConnectionService.findConnection(uuid) == null || avoidNativeCallScreen || temporary))
                        enqueueEvent(21, new Object[] { uuid, state == TelephonyManager.CALL_STATE_OFFHOOK });
                } while (uuid != null);
            }

            // A RINGING state never gets past this check, so only OFFHOOK and IDLE reach the
            // event, the stored ExternalCallState and the activity.
            if (state != TelephonyManager.CALL_STATE_RINGING) {
                enqueueEvent(1, new Object[] { state == TelephonyManager.CALL_STATE_RINGING ? "PHONE/EXTERNAL-CALL-RINGING" : state == TelephonyManager.CALL_STATE_OFFHOOK ? "PHONE/EXTERNAL-CALL-OFFHOOK" : "PHONE/EXTERNAL-CALL-IDLE", phoneNumber != null ? phoneNumber : "" });

                if (state != TelephonyManager.CALL_STATE_IDLE) {
                    mHandler.removeCallbacks(dialing_gsm_runnable);

                    // enable_dial_intent() is compared before and after clearing dialingGSM, so
                    // update_dial_intent_enabled() runs only when the result actually changes, for
                    // example true before and false after.
                    boolean before = enable_dial_intent();
                    dialingGSM = false;
                    boolean after = enable_dial_intent();

                    if (before ^ after)
                        update_dial_intent_enabled();
                }

                ExternalCallState = state;
                ExternalCallNumber = phoneNumber;

                if (PhoneAndroidActivity.instance() != null)
                    PhoneAndroidActivity.instance().doCallStateChanged(state, phoneNumber);
            }
        }
    };

    private Runnable poll_thread_runnable = new Runnable() {
        @Override
        public void run() {
            pollWifiInfo();
            pollBattery();
            pollHeadset();

            // Each run schedules the next one 1000 ms later on mHandler. The chain stops only when
            // this runnable is removed from mHandler, and posting it twice starts two chains.
            mHandler.postDelayed(poll_thread_runnable, 1000);
        }
    };

    private Runnable choosing_dialer_runnable = new Runnable() {
        @Override
        public void run() {
            choosingDialer = false;
        }
    };

    private Runnable dialing_gsm_runnable = new Runnable() {
        @Override
        public void run() {
            boolean before = enable_dial_intent();
            dialingGSM = false;
            boolean after = enable_dial_intent();

            if (before ^ after)
                update_dial_intent_enabled();
        }
    };

    private Runnable dial_callthrough_runnable = new Runnable() {
        @Override
        public void run() {
            // The mobility number and the callthrough number are dialed as one string joined by a
            // comma. The callthrough number is then cleared.
            dialDirectGSM(mobility_phone_number + "," + callthrough_phone_number);
            callthrough_phone_number = null;
        }
    };

    private Runnable performStartCallActionRunnable = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent().setClass(PhoneAndroidService.instance(), callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
        }
    };

    private Runnable performAnswerCallActionRunnable = new Runnable() {
        @Override
        public void run() {
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

            // The call screen is opened only when the keyguard does not restrict input.
            if (!km.inKeyguardRestrictedInputMode())
                startActivity(new Intent().setClass(PhoneAndroidService.instance(), callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
        }
    };

    private Runnable performSetHeldCallActionRunnable = new Runnable() {
        @Override
        public void run() {
            // The arguments come from fields assigned before the runnable is posted. A second
            // request posted before this one runs overwrites them, so both runs use the later
            // values.
            String uuid = performSetHeldCallActionUUID;
            boolean hold = performSetHeldCallActionHeld;
            boolean held_state_changed = false;

            synchronized(cxCallData) {
                int owned = 0;

                while (owned < cxCallData.size() && !cxCallData.get(owned).uuid.equals(uuid))
                    owned++;

                if (owned < cxCallData.size()) {
                    // An event is sent only if the held state really changes. An unknown uuid
                    // changes nothing and sends nothing.
                    held_state_changed = (hold != cxCallData.get(owned).held);

                    cxCallData.get(owned).held = hold;
                }
            }

            if (held_state_changed) {
                Object[] arguments = new Object[2];
                arguments[0] = uuid;
                arguments[1] = hold;
                enqueueEvent(21, arguments);
            }
        }
    };

    private String performSetHeldCallActionUUID;
    private boolean performSetHeldCallActionHeld;

    private Runnable performSetMutedCallActionRunnable = new Runnable() {
        @Override
        public void run() {
            String uuid = performSetMutedCallActionUUID;
            boolean muted = performSetMutedCallActionMuted;

            Object[] arguments = new Object[2];
            arguments[0] = uuid;
            arguments[1] = muted;

            enqueueEvent(22, arguments);

            // The mute event is queued first, and then the activity is told, if one exists.
            if (PhoneAndroidActivity.instance() != null)
                PhoneAndroidActivity.instance().performSetMutedCallAction(uuid, muted);
        }
    };

    private String performSetMutedCallActionUUID;
    private boolean performSetMutedCallActionMuted;

    private Runnable performAudioRouteChangedRunnable = new Runnable() {
        @Override
        public void run() {
            String identifier = performAudioRouteChangedUUID;
            String device_id = performAudioRouteChangedDeviceId;

            boolean speaker = device_id.equals("Handsfree");
            // "Default" and "Handset" count as neither speaker nor headset, and any other id
            // counts as a headset. device_id must be non-null because equals is called on it.
            boolean headset = !(speaker || device_id.equals("Default") || device_id.equals("Handset"));

            // The same reporting rule as the communication-device listener: report speaker or
            // headset routes, and report leaving either one.
            if (speaker || headset || (speakerphoneEnabled && speakerphoneSwitched && !speaker) || (headsetEnabled && !headset)) {
                forms_event_audio_devices_updated();

                enqueueEvent(36, new Object[] { identifier, device_id });
            }

            speakerphoneEnabled = speaker;
            headsetEnabled = headset;

            if (PhoneAndroidActivity.instance() != null) {
                PhoneAndroidActivity.instance().performAudioRouteChanged(identifier, device_id);
            }
        }
    };

    private String performAudioRouteChangedUUID;
    private String performAudioRouteChangedDeviceId;

    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    private Runnable clear_unclaimed_calls_runnable = new Runnable() {
        @Override
        public void run() {
            long now_time = System.currentTimeMillis();

            boolean something_released = false;

            String uuid;

            do {
                synchronized (cxCallData) {
                    int connection_index = 0;

                    // Every call that is neither claimed nor released is marked released as
                    // ANSWERED_ELSEWHERE, one per pass, all with the same release_time. The lock
                    // is dropped before the Telecom connection and notification are touched.
                    while (connection_index < cxCallData.size() && (cxCallData.get(connection_index).claimed || cxCallData.get(connection_index).released))
                        connection_index++;

                    if (connection_index < cxCallData.size()) {
                        uuid = cxCallData.get(connection_index).uuid;

                        cxCallData.get(connection_index).released = true;
                        cxCallData.get(connection_index).release_time = now_time;
                        cxCallData.get(connection_index).disconnect_cause = DisconnectCause.ANSWERED_ELSEWHERE;
                        cxCallData.get(connection_index).disconnected = true;

                    } else
                        uuid = null;
                }

                if (uuid != null) {
                    // Telecom cleanup runs only with a registered account handle on API 23 or
                    // higher. Without it, the entries are still marked released.
                    if (cxAccountHandle != null && Build.VERSION.SDK_INT >= 23) {
                        trc("Clear unclaimed call cxReportCallEnded "+uuid+" "+DisconnectCause.ANSWERED_ELSEWHERE);

                        MyConnection connection = MyConnectionService.findConnection(uuid);

                        if (connection != null) {
                            // A connection id of 0 is skipped when cancelling the notification.
                            if (connection.id != 0)
                                notificationManager.cancel(uuid, connection.id);

                            connection.setDisconnected(new DisconnectCause(DisconnectCause.ANSWERED_ELSEWHERE));
                            connection.destroy();
                        }

                        register_phone_account(PhoneAndroidService.instance(), false, avoidNativeCallScreen, hideFromNativeCallList, temporary_phone_account(PhoneAndroidService.instance(), avoidNativeCallScreen));

                        PhoneAndroidService.instance().update_forms_state();
                    }

                    something_released = true;
                }

            } while (uuid != null);

            if (cxAccountHandle != null && Build.VERSION.SDK_INT >= 23) {
                trc("Clear unclaimed connections");
                MyConnectionService.clearUnclaimedConnections(notificationManager);
            }

            // After anything was released, and with neither call presentation nor communication
            // active, every call still not released is ended with DisconnectCause.LOCAL. The scan
            // is repeated after each performEndCallAction.
            if (something_released) {
                if (!(callPresentation || communicationUp)) {
                    do {
                        synchronized (cxCallData) {
                            int connection_index = 0;

                            while (connection_index < cxCallData.size() && cxCallData.get(connection_index).released)
                                connection_index++;

                            if (connection_index < cxCallData.size()) {
                                uuid = cxCallData.get(connection_index).uuid;

                            } else
                                uuid = null;
                        }

                        if (uuid != null) {
                            trc("Clear phantom call cxReportCallEnded "+uuid+" "+DisconnectCause.LOCAL);

                            performEndCallAction(PhoneAndroidService.instance(), uuid, DisconnectCause.LOCAL, 0);
                        }
                    } while (uuid != null);
                }
            }
        }
    };

    public PhoneAndroidService() {
        // The handler is installed at most once per process. The instanceof check keeps later
        // service instances from replacing an installed MyUncaughtExceptionHandler.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof MyUncaughtExceptionHandler))
            Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
    }
}
