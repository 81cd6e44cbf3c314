/*
 * Builds self-managed VoIP Telecom connections and keeps a static registry of live service
 * instances, so static helpers can find, route, claim or cancel connections across all of them. An
 * incoming request becomes a ringing connection at once. An outgoing request starts a call right
 * away when a UUID is known, from the extras or from PhoneAndroidService. Without a UUID it stays
 * "free" (not incoming, STATE_NEW, no UUID): LauncherActivity is opened after 0.5 s and a cancel
 * timer is armed. A free connection is later claimed by proceedOutgoingCall, or removed by
 * cancelOutgoingCall or that timer. Each instance's Handler is made in onCreate, and every posted
 * runnable relies on it.
 */
package com.pridebex.androidlib;

import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.StatusHints;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import com.pridebex.phoneandroid.LauncherActivity;
import com.pridebex.phoneandroid.PhoneAndroidActivity;
import com.pridebex.phoneandroid.PhoneAndroidService;
import com.pridebex.phoneandroid.R;

import java.util.ArrayList;
import java.util.Collection;

public class MyConnectionService extends ConnectionService {

    /**
     * Services created and not yet destroyed: onCreate adds and onDestroy removes. The static
     * helpers scan this list by index.
     */
    private static ArrayList<MyConnectionService> instances = new ArrayList<>();
    private Handler mHandler;
    public static final String EXTRA_UUID = "com.pridebex.phoneandroid.extra.UUID";
    public static final String EXTRA_NAME = "com.pridebex.phoneandroid.extra.NAME";
    public static final String EXTRA_SUPPORTS_HOLD = "com.pridebex.phoneandroid.extra.SUPPORTS_HOLD";

    /**
     * Disconnects with cause LOCAL and destroys this instance's free outgoing connections. Ones
     * claimed by proceedOutgoingCall have a UUID and are skipped. It is posted 1.5 s or 10 s after
     * createConnection, 1.5 s after onRegistrationStateUp and 100 ms after onRccAppConnected, each
     * time replacing the pending run.
     */
    private Runnable cancel_outgoing_connections_runnable = new Runnable() {
        @Override
        public void run() {
            for (MyConnection connection : (Collection<MyConnection>) (Collection<?>) MyConnectionService.this.getAllConnections()) {
                if (!connection.incoming && connection.getState() == Connection.STATE_NEW && connection.uuid == null) {
                    connection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
                    connection.destroy();
                }
            }
        }
    };

    /**
     * Posted 500 ms after a free outgoing connection is created. It scans every instance, not only
     * this one, and opens LauncherActivity with the free connection's address as intent data.
     */
    private Runnable start_outgoing_connection_runnable = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < MyConnectionService.instances().size(); i++) {
                MyConnectionService svc = MyConnectionService.instances().get(i);
                for (MyConnection connection : (Collection<MyConnection>) (Collection<?>) svc.getAllConnections()) {
                    android.util.Log.e(getString(R.string.app_name), "MyConnectionService::start_outgoing_connection_runnable " + String.valueOf(connection.incoming) + " " + String.valueOf(connection.getState()) + " " + String.valueOf(connection.uuid != null));
                    if (!connection.incoming && connection.getState() == Connection.STATE_NEW && connection.uuid == null) {
                        Intent intent = new Intent().setClass(svc, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION).setData(connection.getAddress());
                        // setIntent makes getIntent on the existing activity return this
                        // address-bearing intent, with its checked flag reset first.
                        if (PhoneAndroidActivity.instance() != null) {
                            PhoneAndroidActivity.instance().outgoingCallIntentChecked = false;
                            PhoneAndroidActivity.instance().setIntent(intent);
                        }
                        startActivity(intent);
                    }
                }
            }
        }
    };

    /**
     * Bluetooth device address from the last setAudioRoute call. It is static, so a runnable
     * posted by any instance reads the latest value when it fires.
     */
    private static String setAudioRouteDeviceId;
    /**
     * Runs 300 or 600 ms after a Bluetooth request in setAudioRoute. Every ringing, dialing or
     * active connection in all instances is switched to ROUTE_BLUETOOTH. On API 28+ it then asks
     * for the supported device whose address equals setAudioRouteDeviceId. If none matches, only
     * the generic Bluetooth route is set.
     */
    private Runnable setAudioRouteRunnable = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < MyConnectionService.instances().size(); i++) {
                MyConnectionService svc = MyConnectionService.instances().get(i);
                for (MyConnection connection : (Collection<MyConnection>) (Collection<?>) svc.getAllConnections()) {
                    switch (connection.getState()) {
                        case Connection.STATE_RINGING:
                        case Connection.STATE_DIALING:
                        case Connection.STATE_ACTIVE:
                            connection.setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && connection.getCallAudioState() != null) { // selecting a Bluetooth device needs API 28
                                for (BluetoothDevice device : connection.getCallAudioState().getSupportedBluetoothDevices()) {
                                    android.util.Log.e(getString(R.string.app_name), "MyConnectionService::setAudioRoute " + connection.uuid + " " + setAudioRouteDeviceId + " " + device.getAddress());
                                    if (device.getAddress().equals(setAudioRouteDeviceId)) {
                                        connection.requestBluetoothAudio(device);
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        }
    };

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        android.util.Log.e(getString(R.string.app_name), "MyConnectionService::onCreateIncomingConnection");
        return createConnection(request, true);
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        android.util.Log.e(getString(R.string.app_name), "MyConnectionService::onCreateIncomingConnectionFailed");
        super.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request);
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        android.util.Log.e(getString(R.string.app_name), "MyConnectionService::onCreateOutgoingConnection");
        return createConnection(request, false);
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        android.util.Log.e(getString(R.string.app_name), "MyConnectionService::onCreateOutgoingConnectionFailed");
        super.onCreateOutgoingConnectionFailed(connectionManagerPhoneAccount, request);
    }

    /**
     * Builds the connection from a Telecom request, then picks one of three paths: ringing for
     * incoming, immediate start for outgoing with a UUID, or free outgoing with launcher and
     * cancel timers.
     */
    private Connection createConnection(ConnectionRequest request, boolean incoming) {
        MyConnection connection = new MyConnection(getApplicationContext(), incoming);
        // PROPERTY_SELF_MANAGED exists only from API 25, so older devices get a plain connection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        }
        connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        connection.setAudioModeIsVoip(true);
        connection.videoState = request.getVideoState();
        connection.setExtras(request.getExtras());

        // Mute is offered on every connection. Hold is added below only on request.
        connection.setConnectionCapabilities(connection.getConnectionCapabilities() | Connection.CAPABILITY_MUTE);

        // With no extras, uuid stays null, so an outgoing call always takes the free-connection
        // path below.
        Bundle extras = request.getExtras();
        if (extras != null) {
            String uuid = extras.getString(EXTRA_UUID);
            // For outgoing calls with a ready service, a UUID in the extras wins over the staged
            // cxPlaceCallUUID. The staged value is cleared either way, so one connection consumes
            // it.
            if (!incoming && PhoneAndroidService.isReady()) { 
                if (uuid == null) uuid = PhoneAndroidService.instance().cxPlaceCallUUID; 
                PhoneAndroidService.instance().cxPlaceCallUUID = null; 
            }
            if (uuid != null) {
                connection.uuid = uuid;
            }

            String name = extras.getString(EXTRA_NAME);
            // Same consume-once rule as the UUID, applied to the staged cxPlaceCallName.
            if (!incoming && PhoneAndroidService.isReady()) { 
                if (name == null) name = PhoneAndroidService.instance().cxPlaceCallName; 
                PhoneAndroidService.instance().cxPlaceCallName = null; 
            }
            // A name sets both the caller display name and status hints carrying the app icon.
            if (name != null) {
                connection.setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED);
                Icon icon = Icon.createWithResource(getApplicationContext(), R.drawable.icon);
                connection.setStatusHints(new StatusHints(name, icon, null));
            }

            // Hold capabilities are added only when the extra is true; it defaults to false.
            boolean supportsHold = extras.getBoolean(EXTRA_SUPPORTS_HOLD, false);
            android.util.Log.e(getString(R.string.app_name), "MyConnectionService::createConnection " + uuid + " incoming=" + String.valueOf(incoming) + " hold=" + String.valueOf(supportsHold));
            if (supportsHold) {
                connection.setConnectionCapabilities(connection.getConnectionCapabilities() | Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD);
            }
        }

        // Incoming connections ring immediately and wait for the user to answer.
        if (incoming) {
            connection.setRinging();
        }
        else {
            // setInitialized moves the connection to STATE_NEW. With a ready service, the call
            // then starts with the number from the address's scheme-specific part: "tel:1234"
            // gives "1234". Video is requested when videoState is not audio-only.
            if (connection.uuid != null) {
                connection.setInitialized();
                if (PhoneAndroidService.isReady()) PhoneAndroidService.instance().performStartCallAction(connection.uuid, connection.getAddress().getSchemeSpecificPart(), connection.getCallerDisplayName(), connection.videoState != VideoProfile.STATE_AUDIO_ONLY, false);
            }
            else {
                // No UUID yet: the connection becomes a free outgoing one, waiting for
                // proceedOutgoingCall. If the service is not ready, it is started, as a foreground
                // service on API 26+.
                connection.setInitializing();
                if (PhoneAndroidService.isReady()) {
                    PhoneAndroidService.instance().setCallPresentationActivity(PhoneAndroidActivity.class);
                    PhoneAndroidService.choosingDialer = false;
                }
                else {
                    Intent intent = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intent);
                    }
                    else {
                        startService(intent);
                    }
                }
                connection.setInitialized();
                // Removing before posting keeps at most one pending cancel per instance. A new
                // free connection restarts the timer for all free ones in this service.
                mHandler.removeCallbacks(cancel_outgoing_connections_runnable);
                // Ready service with registration up gives 1500 ms; any other case gives 10000 ms.
                // The 500 ms launcher runnable fires before the cancel in both cases.
                boolean wait_short = PhoneAndroidService.isReady() && PhoneAndroidService.instance().registrationStateUp;
                mHandler.postDelayed(cancel_outgoing_connections_runnable, wait_short ? 1500 : 10000);// cancel after 1.5s or 10s of waiting
                mHandler.postDelayed(start_outgoing_connection_runnable, 500);// start activity after 0.5s waiting
            }
        }
        android.util.Log.e(getString(R.string.app_name), "MyConnectionService::createConnection " + connection.uuid + " " + connection.toString());
        return connection;
    }

    /**
     * Returns the shared static list itself, so callers see additions and removals as they happen.
     */
    public static ArrayList<MyConnectionService> instances() {
        return instances;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The no-argument Handler binds to the looper of the thread running onCreate, so posted
        // runnables run on that thread.
        mHandler = new Handler();
        instances.add(this);
    }

    @Override
    synchronized public void onDestroy() {
        instances.remove(this);
        // Dropping every pending callback here keeps the runnables from firing for a destroyed
        // instance.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Returns the first connection in any instance whose UUID equals the argument. Returns null if
     * none matches; a null argument never matches.
     */
    public static MyConnection findConnection(String uuid) {
        for (int i = 0; i < MyConnectionService.instances().size(); i++) {
            MyConnectionService svc = MyConnectionService.instances().get(i);
            for (MyConnection connection : (Collection<MyConnection>) (Collection<?>) svc.getAllConnections()) {
                if (connection.uuid != null && connection.uuid.equals(uuid)) {
                    return connection;
                }
            }
        }
        return null;
    }

    /**
     * Maps a device id to a route: the handsfree id gives speaker, the handset id gives wired or
     * earpiece, and any other value is treated as a Bluetooth address. Non-Bluetooth routes apply
     * at once and cancel a pending Bluetooth run. Bluetooth is deferred 600 ms for dialing and 300
     * ms for ringing or active connections. Returns true if at least one such connection was
     * found. Below API 26 it does nothing and returns false.
     */
    public static boolean setAudioRoute(String deviceId) {
        boolean done = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Stored before the scan, so a Bluetooth runnable already pending also picks up the
            // new address.
            setAudioRouteDeviceId = deviceId;

            // Bluetooth routing is applied later by setAudioRouteRunnable
            int innovaAudioMode = CallAudioState.ROUTE_BLUETOOTH;
            if (deviceId.equals(MyConnection.AUDIO_DEVICE_ID_HANDSFREE)) {
                innovaAudioMode = CallAudioState.ROUTE_SPEAKER;
            }
            if (deviceId.equals(MyConnection.AUDIO_DEVICE_ID_HANDSET)) {
                innovaAudioMode = CallAudioState.ROUTE_WIRED_OR_EARPIECE;
            }

            for (int i = 0; i < MyConnectionService.instances().size(); i++) {
                MyConnectionService svc = MyConnectionService.instances().get(i);
                for (MyConnection connection : (Collection<MyConnection>) (Collection<?>) svc.getAllConnections()) {
                    switch (connection.getState()) {
                        case Connection.STATE_DIALING:
                            done = true;
                            if (innovaAudioMode == CallAudioState.ROUTE_BLUETOOTH) {
                                svc.mHandler.postDelayed(svc.setAudioRouteRunnable, 600);
                            }
                            else {
                                svc.mHandler.removeCallbacks(svc.setAudioRouteRunnable);
                                connection.setAudioRoute(innovaAudioMode);
                            }
                            break;

                        case Connection.STATE_RINGING:
                        case Connection.STATE_ACTIVE:
                            done = true;
                            if (innovaAudioMode == CallAudioState.ROUTE_BLUETOOTH) {
                                svc.mHandler.postDelayed(svc.setAudioRouteRunnable, 300);
                            }
                            else {
                                svc.mHandler.removeCallbacks(svc.setAudioRouteRunnable);
                                connection.setAudioRoute(innovaAudioMode);
                            }
                            break;
                    }
                }
            }
        }
        return done;
    }

    /**
     * Reschedules each instance's cancel timer to 1500 ms from now. A free connection that was
     * waiting the 10 s case is thus cut short once registration is up.
     */
    public static void onRegistrationStateUp() {
        for (int i = 0; i < MyConnectionService.instances().size(); i++) {
            MyConnectionService svc = MyConnectionService.instances().get(i);
            svc.mHandler.removeCallbacks(svc.cancel_outgoing_connections_runnable);
            svc.mHandler.postDelayed(svc.cancel_outgoing_connections_runnable, 1500);
        }
    }

    /**
     * Same as onRegistrationStateUp but with 100 ms, so free connections are dropped almost at
     * once.
     */
    public static void onRccAppConnected() {
        for (int i = 0; i < MyConnectionService.instances().size(); i++) {
            MyConnectionService svc = MyConnectionService.instances().get(i);
            svc.mHandler.removeCallbacks(svc.cancel_outgoing_connections_runnable);
            svc.mHandler.postDelayed(svc.cancel_outgoing_connections_runnable, 100);
        }
    }

    /**
     * Two passes. The first, skipped when address is null, looks only for a free outgoing
     * connection with that exact address; the second takes any free one. Setting the UUID claims
     * the connection, so the cancel and launcher runnables no longer touch it. Returns null when
     * nothing is free.
     */
    public static MyConnection proceedOutgoingCall(Uri address, String uuid) { // search with address or proceed with any free connection
        if (address != null) {
            for (int i = 0; i < MyConnectionService.instances().size(); i++) {
                MyConnectionService svc = MyConnectionService.instances().get(i);
                for (MyConnection connection : (Collection<MyConnection>) (Collection<?>) svc.getAllConnections()) {
                    if (!connection.incoming && connection.getState() == Connection.STATE_NEW && connection.uuid == null && connection.getAddress().equals(address)) {
                        connection.uuid = uuid;
                        return connection;
                    }
                }
            }
        }
        for (int i = 0; i < MyConnectionService.instances().size(); i++) {
            MyConnectionService svc = MyConnectionService.instances().get(i);
            for (MyConnection connection : (Collection<MyConnection>) (Collection<?>) svc.getAllConnections()) {
                if (!connection.incoming && connection.getState() == Connection.STATE_NEW && connection.uuid == null) {
                    connection.uuid = uuid;
                    return connection;
                }
            }
        }
        return null;
    }

    /**
     * Same two-pass search as proceedOutgoingCall. The first match is disconnected with LOCAL and
     * destroyed, so at most one connection is cancelled per call. Returns true if one was.
     */
    public static boolean cancelOutgoingCall(Uri address) { // search with address or cancel any existing free outgoing call
        if (address != null) {
            for (int i = 0; i < MyConnectionService.instances().size(); i++) {
                MyConnectionService svc = MyConnectionService.instances().get(i);
                for (MyConnection connection : (Collection<MyConnection>) (Collection<?>) svc.getAllConnections()) {
                    if (!connection.incoming && connection.getState() == Connection.STATE_NEW && connection.uuid == null && connection.getAddress().equals(address)) {
                        connection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
                        connection.destroy();
                        return true;
                    }
                }
            }
        }
        for (int i = 0; i < MyConnectionService.instances().size(); i++) {
            MyConnectionService svc = MyConnectionService.instances().get(i);
            for (MyConnection connection : (Collection<MyConnection>) (Collection<?>) svc.getAllConnections()) {
                if (!connection.incoming && connection.getState() == Connection.STATE_NEW && connection.uuid == null) {
                    connection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
                    connection.destroy();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True as soon as any connection in any instance has its incoming-UI flag set.
     */
    public static boolean isShowingIncomingCallUi() {
        for (int i = 0; i < MyConnectionService.instances().size(); i++) {
            MyConnectionService svc = MyConnectionService.instances().get(i);
            for (MyConnection connection : (Collection<MyConnection>) (Collection<?>) svc.getAllConnections()) {
                if (connection.isShowingIncomingCallUi) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Activates every ringing connection whose incoming UI is shown. Ringing connections without
     * that flag keep ringing.
     */
    public static void setIncomingCallsActive() {
        for (int i = 0; i < MyConnectionService.instances().size(); i++) {
            MyConnectionService svc = MyConnectionService.instances().get(i);
            for (MyConnection connection : (Collection<MyConnection>) (Collection<?>) svc.getAllConnections()) {
                if (connection.getState() == Connection.STATE_RINGING && connection.isShowingIncomingCallUi) {
                    connection.setActive();
                }
            }
        }
    }

    /**
     * Every incoming connection not marked claimed is ended as MISSED and destroyed. Its
     * notification, keyed by UUID tag and id, is cancelled first when id is non-zero.
     */
    public static void clearUnclaimedConnections(NotificationManager notificationManager) {
        for (int i = 0; i < MyConnectionService.instances().size(); i++) {
            MyConnectionService svc = MyConnectionService.instances().get(i);
            for (MyConnection connection : (Collection<MyConnection>) (Collection<?>) svc.getAllConnections()) {
                if (connection.incoming && !connection.claimed) {
                    if (connection.id != 0) notificationManager.cancel(connection.uuid, connection.id);
                    connection.setDisconnected(new DisconnectCause(DisconnectCause.MISSED));
                    connection.destroy();
                }
            }
        }
    }
}
