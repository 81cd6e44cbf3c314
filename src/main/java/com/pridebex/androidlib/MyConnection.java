/*
 * Telecom connection for one call that forwards framework callbacks to PhoneAndroidService, keyed
 * by uuid, and updates its own connection state. Most handlers act only on API 23 and later.
 * Answer, hold, DTMF, audio route and mute reports are sent only when the service is ready, while
 * the end-call paths call the static performEndCallAction, set a disconnect cause and destroy the
 * connection. The incoming-call UI is retried every 100 ms until the service returns a nonzero id.
 * Audio state changes are debounced over one second and compared with the last reported state.
 */
package com.pridebex.androidlib;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.util.Log;

import com.pridebex.phoneandroid.PhoneAndroidActivity;
import com.pridebex.phoneandroid.PhoneAndroidService;
import com.pridebex.phoneandroid.R;

public class MyConnection extends Connection {

    /**
     * Device ids for performAudioRouteChanged: the speaker route maps to Handsfree, Bluetooth
     * without a known address to Headset, and any other route to Handset.
     */
    public final static String AUDIO_DEVICE_ID_DEFAULT = "Default";
    public final static String AUDIO_DEVICE_ID_HANDSFREE = "Handsfree";
    public final static String AUDIO_DEVICE_ID_HANDSET = "Handset";
    public final static String AUDIO_DEVICE_ID_HEADSET = "Headset";

    public Context context;
    public String uuid;
    public int videoState;
    public boolean incoming;
    /**
     * Value returned by performShowIncomingCallUi, 0 until the UI has been shown; it is passed to
     * performEndCallAction when the call ends.
     */
    public int id;
    public boolean connected;
    /**
     * Set when the incoming-call UI flow starts; onStateChanged clears it on a non-ringing state
     * unless the keyguard is restricting input.
     */
    public boolean isShowingIncomingCallUi;
    /**
     * True while showIncomingCallUiRunnable is posted. It is set only right after handler exists,
     * so the removeCallbacks calls guarded by it never see a null handler.
     */
    private boolean performShowIncomingCallUi;
    public boolean claimed;
    public boolean dialing;
    /**
     * audioState is the latest value from the framework; reportedAudioState is the last value
     * handled by audioStateChanged and serves as the baseline for detecting changes.
     */
    public CallAudioState audioState;
    public CallAudioState reportedAudioState;
    /**
     * Address of the last active Bluetooth device seen on API 28+; used to detect switches between
     * devices and as a fallback id when the current state names none.
     */
    public String reportedActiveBluetoothDevice;
    /**
     * Created lazily on first use, bound to the calling thread's looper, and shared by both
     * delayed runnables.
     */
    private Handler handler;
    /**
     * True from the first audio change of a burst until audioStateChangedRunnable runs.
     */
    public boolean debounceAudioState;

    public MyConnection(Context c, boolean incoming) {
        super();
        this.context = c;
        this.incoming = incoming;
        this.isShowingIncomingCallUi = false;
        this.id = 0;
    }

    /**
     * Retry step for the incoming-call UI; it does nothing for outgoing connections.
     */
    private Runnable showIncomingCallUiRunnable = new Runnable() {
        @Override
        public void run() {
            if (MyConnection.this.incoming) MyConnection.this.onShowIncomingCallUi();
        }
    };

    @Override
    public void onStateChanged(int state) {
        super.onStateChanged(state);
        Log.e(context.getString(R.string.app_name), "MyConnection::onStateChanged " + uuid + " state=" + stateToString(state));
        // connected is only ever set here and nothing in this class clears it.
        if (state == STATE_ACTIVE) connected = true;
        if (state == STATE_RINGING) {
            // Below API 26 the framework does not call onShowIncomingCallUi, so the ringing state
            // schedules it after 800 ms.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (handler == null) handler = new Handler();
                isShowingIncomingCallUi = true;
                performShowIncomingCallUi = true;
                handler.postDelayed(showIncomingCallUiRunnable, 800);
            }
        } else if (isShowingIncomingCallUi) {
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (!km.inKeyguardRestrictedInputMode()) {
                isShowingIncomingCallUi = false;
            }
            if (performShowIncomingCallUi) {
                performShowIncomingCallUi = false;
                handler.removeCallbacks(showIncomingCallUiRunnable);
            }
        }
    }

    private Runnable audioStateChangedRunnable = new Runnable() {
        @Override
        public void run() {
            MyConnection.this.audioStateChanged();
            MyConnection.this.debounceAudioState = false;
        }
    };

    /**
     * Reports differences between audioState and reportedAudioState, then makes audioState the new
     * baseline. The first call only stores the baseline because reportedAudioState is still null,
     * and below API 23 nothing is reported. audioState must be non-null, which
     * onCallAudioStateChanged ensures by setting it first.
     */
    private void audioStateChanged() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (reportedAudioState != null) {
                boolean fSpeaker = (audioState.getRoute() == CallAudioState.ROUTE_SPEAKER);
                boolean rSpeaker = (reportedAudioState.getRoute() == CallAudioState.ROUTE_SPEAKER);
                boolean fBluetooth = (audioState.getRoute() == CallAudioState.ROUTE_BLUETOOTH);
                boolean rBluetooth = (reportedAudioState.getRoute() == CallAudioState.ROUTE_BLUETOOTH);
                boolean bluetoothDeviceChanged = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Two Bluetooth states with different device addresses count as a change even
                    // though the route is the same; for example, reported address A with active
                    // device B gives true.
                    bluetoothDeviceChanged = audioState.getRoute() == CallAudioState.ROUTE_BLUETOOTH &&
                            audioState.getActiveBluetoothDevice() != null && reportedActiveBluetoothDevice != null &&
                            !audioState.getActiveBluetoothDevice().getAddress().equals(reportedActiveBluetoothDevice);
                }
                // Example: a reported earpiece route and a new speaker route give fSpeaker true
                // and rSpeaker false, so Handsfree is sent. A switch between earpiece and wired
                // headset changes neither flag and is not reported.
                if (fSpeaker != rSpeaker || fBluetooth != rBluetooth || bluetoothDeviceChanged) {
                    if (PhoneAndroidService.isReady()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // On API 28+ the Bluetooth route reports the active device's address,
                            // falling back to the last known address and then to Headset.
                            PhoneAndroidService.instance().performAudioRouteChanged(uuid, audioState.getRoute() == CallAudioState.ROUTE_SPEAKER ? AUDIO_DEVICE_ID_HANDSFREE : audioState.getRoute() == CallAudioState.ROUTE_BLUETOOTH ? audioState.getActiveBluetoothDevice() != null ? audioState.getActiveBluetoothDevice().getAddress() : (reportedActiveBluetoothDevice != null ? reportedActiveBluetoothDevice : AUDIO_DEVICE_ID_HEADSET) : AUDIO_DEVICE_ID_HANDSET);
                        } else {
                            PhoneAndroidService.instance().performAudioRouteChanged(uuid, audioState.getRoute() == CallAudioState.ROUTE_SPEAKER ? AUDIO_DEVICE_ID_HANDSFREE : audioState.getRoute() == CallAudioState.ROUTE_BLUETOOTH ? AUDIO_DEVICE_ID_HEADSET : AUDIO_DEVICE_ID_HANDSET);
                        }
                    }
                }
            }
            // Mute is compared separately from the route, so a mute toggle alone is still
            // reported.
            if (reportedAudioState != null && audioState.isMuted() != reportedAudioState.isMuted() && PhoneAndroidService.isReady()) {
                PhoneAndroidService.instance().performSetMutedCallAction(uuid, audioState.isMuted());
            }
        }
        reportedAudioState = audioState;
        // When the current Bluetooth state names no device, the previous address is kept for use
        // as a fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && audioState.getRoute() == CallAudioState.ROUTE_BLUETOOTH && audioState.getActiveBluetoothDevice() != null) {
            reportedActiveBluetoothDevice = audioState.getActiveBluetoothDevice().getAddress();
        }
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        Log.e(context.getString(R.string.app_name), "MyConnection::onCallAudioStateChanged " + uuid + " state=" + state.toString());
        this.audioState = state;
        // The first change of a burst is processed at once; later ones only replace audioState and
        // restart the timer. For example, changes at 0, 300 and 500 ms are processed at 0 and at
        // 1500 ms, the second time with the 500 ms state.
        if (!debounceAudioState) {
            audioStateChanged();
            debounceAudioState = true;
        }
        if (handler == null) handler = new Handler();
        // Removing before posting leaves at most one pending run, scheduled one second after the
        // latest change.
        handler.removeCallbacks(audioStateChangedRunnable);
        handler.postDelayed(audioStateChangedRunnable, 1000);
    }

    @Override
    public void onExtrasChanged(Bundle extras) {
        Log.e(context.getString(R.string.app_name), "MyConnection::onExtrasChanged " + uuid);
    }

    @Override
    public void onShowIncomingCallUi() {
        Log.e(context.getString(R.string.app_name), "MyConnection::onShowIncomingCallUi " + uuid + " " + PhoneAndroidService.isReady());
        isShowingIncomingCallUi = true;
        // Below API 23 only the flag is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PhoneAndroidService.isReady()) {
                // Cancels a retry that is already queued, so this attempt does not run twice.
                if (performShowIncomingCallUi) {
                    performShowIncomingCallUi = false;
                    handler.removeCallbacks(showIncomingCallUiRunnable);
                }
                // The service is asked only while the activity instance exists; otherwise id stays
                // 0 and a retry follows.
                id = 0;
                if (PhoneAndroidActivity.instance() != null) {
                    id = PhoneAndroidService.instance().performShowIncomingCallUi(uuid, getAddress() != null ? getAddress().getSchemeSpecificPart() : null, getCallerDisplayName());
                }
                // A zero id means the UI was not shown, so the step repeats every 100 ms until a
                // nonzero id arrives or onStateChanged cancels it.
                if (id == 0) {
                    if (handler == null) handler = new Handler();
                    performShowIncomingCallUi = true;
                    handler.postDelayed(showIncomingCallUiRunnable, 100);
                }
            } else {
                // When the service is not ready, it is started (as a foreground service on API
                // 26+) and the step is retried after 100 ms.
                Intent intent = new Intent(Intent.ACTION_MAIN).setClass(context, PhoneAndroidService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
                else context.startService(intent);
                if (handler == null) handler = new Handler();
                performShowIncomingCallUi = true;
                handler.postDelayed(showIncomingCallUiRunnable, 100);
            }
        }
    }

    @Override
    public void onHandoverComplete() {
        Log.e(context.getString(R.string.app_name), "MyConnection::onHandoverComplete " + uuid);
    }

    @Override
    public void onHold() {
        // The hold is reported only when the service is ready, but on API 23+ the connection state
        // changes either way; onUnhold and onAnswer follow the same pattern with setActive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PhoneAndroidService.isReady()) {
                PhoneAndroidService.instance().performSetHeldCallAction(uuid, true);
            }
            setOnHold();
        }
    }

    @Override
    public void onUnhold() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PhoneAndroidService.isReady()) {
                PhoneAndroidService.instance().performSetHeldCallAction(uuid, false);
            }
            setActive();
        }
    }


    @Override
    public void onPlayDtmfTone(char c) {
        // Sends the digit to the service when it is ready; nothing happens below API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PhoneAndroidService.isReady()) {
                PhoneAndroidService.instance().performPlayDTMFCallAction(uuid, c);
            }
        }
    }

    @Override
    public void onStopDtmfTone() {

    }

    @Override
    public void onAnswer(int videoState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PhoneAndroidService.isReady()) {
                PhoneAndroidService.instance().performAnswerCallAction(uuid);
            }
            setActive();
        }
    }

    @Override
    public void onAnswer() {
        // Delegates with a video state of 0.
        onAnswer(0);
    }

    @Override
    public void onReject(String replyMessage) {
        Log.e(context.getString(R.string.app_name), "MyConnection::onReject " + uuid);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Unlike the other handlers, the end-call report is a static call that takes the
            // context and does not check isReady; id is the value from the incoming-call UI step,
            // or 0.
            PhoneAndroidService.performEndCallAction(context, uuid, 6, id);
            // Marks the connection rejected, then destroys it.
            setDisconnected(new android.telecom.DisconnectCause(android.telecom.DisconnectCause.REJECTED));
            destroy();
        }
    }

    @Override
    public void onReject() {
        onReject(null);
    }

    @Override
    public void onPostDialContinue(boolean proceed) {

    }

    @Override
    public void onDisconnect() {
        Log.e(context.getString(R.string.app_name), "MyConnection::onDisconnect " + uuid);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A local hang-up follows the same sequence as onReject, with code 2 and a LOCAL
            // cause.
            PhoneAndroidService.performEndCallAction(context, uuid, 2, id);
            setDisconnected(new android.telecom.DisconnectCause(android.telecom.DisconnectCause.LOCAL));
            destroy();
        }
    }

    @Override
    public void onAbort() {
        Log.e(context.getString(R.string.app_name), "MyConnection::onAbort " + uuid);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // An abort takes exactly the same path as onDisconnect.
            PhoneAndroidService.performEndCallAction(context, uuid, 2, id);
            setDisconnected(new android.telecom.DisconnectCause(android.telecom.DisconnectCause.LOCAL));
            destroy();
        }
    }

    @Override
    public void onCallEvent(String event, Bundle extras) {
        // Call events, deflection, external pulls and separation are only logged.
        Log.e(context.getString(R.string.app_name), "MyConnection::onCallEvent " + uuid + " " + event);
    }

    @Override
    public void onDeflect(Uri address) {
        Log.e(context.getString(R.string.app_name), "MyConnection::onDeflect " + uuid);
    }

    @Override
    public void onPullExternalCall() {
        Log.e(context.getString(R.string.app_name), "MyConnection::onPullExternalCall " + uuid);
    }

    @Override
    public void onSeparate() {
        Log.e(context.getString(R.string.app_name), "MyConnection::onSeparate " + uuid);
    }

}
