package com.pridebex.phoneandroid;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothHeadset;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import com.pridebex.androidilib.XmlIo;
import com.pridebex.androidlib.AlarmReceiver;
import com.pridebex.androidlib.MyConnection;
import com.pridebex.androidlib.MyConnectionService;
import com.pridebex.androidlib.UsedCamera;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// This file holds one section of the PhoneAndroidService class, covering Bluetooth headset events,
// keyguard and screen state, dialing and number handling, and incoming call UI display.
// The members below are declared elsewhere in the class and are used by this section:
//   public void bringApplicationToFront()
//   public void update_forms_state()
//   public void forms_event_dial_number(String s, String s1, int i)
//   public void forms_event_transfer_to_number(String s)
//   public void forms_event_pbx_pridebex_data_mobility(String s)
//   public void forms_event_expect_touches(boolean z)
//   public void forms_event_shown_locked(boolean z)
//   public void trc(String s)
//   public boolean calls_to_display()
//   public static boolean requesting_permission(Context context)
//   private boolean startCamera(String id, int i, int i1, boolean z)
//   public void forms_event_registration_check()
//   public static boolean temporary_phone_account(Context context, boolean z)
//   public static void register_phone_account(Context context, boolean z, boolean z1, boolean z2, boolean z3)
//   public static PhoneAndroidService instance()
//   public boolean enable_dial_intent()
//   public void update_dial_intent_enabled()
//   public static void performEndCallAction(Context context, String s, int disconnect_cause, int i)
//   public static native void enqueueEvent(int p0, Object[] p1)
public class PhoneAndroidService extends Service {

    public static int ExternalCallState;
    public static boolean choosingDialer;
    public static String incomingCallActivityUuid;
    private static PhoneAndroidService instance;
    private static PhoneAccountHandle cxAccountHandle = null;
    private AlarmManager alarmManager;
    private AudioManager audioManager;
    public boolean avoidNativeCallScreen;
    public boolean bluetoothHeadsetHangup;
    private boolean bluetooth_audio_toggling;
    public int bluetooth_headset_mode;
    public boolean callPresentation;
    public boolean callPresentationExtended;
    private int callthrough_check_request;
    private String callthrough_phone_number;
    public String dial_location_area_code;
    public String dial_location_country_code;
    public String dial_location_international_prefix;
    public String dial_location_national_prefix;
    public String dial_location_subscriber_numbers;
    public boolean dialingGSM;
    public boolean expect_touches;
    public boolean forms;
    public int gsm_call_method;
    public int gsm_use;
    public boolean hideFromNativeCallList;
    public boolean hookstateOffhook;
    private Handler mHandler;
    public String mobility_device_id;
    public String mobility_phone_number;
    private NotificationManager notificationManager;
    public boolean registrationStateUp;
    private int registration_check_request;
    public boolean screenWasOnState;
    public boolean shown_locked;
    private boolean transferToNormalizedNumber;
    private ArrayList<UsedCamera> usedCameras;
    /**
     * Numbers up to this length are treated as internal by the gsm_use 2 rule.
     */
    public int dial_location_internal_length = 3;
    private Runnable bluetooth_audio_runnable;
    private Runnable choosing_dialer_runnable;
    private Runnable dialing_gsm_runnable;
    private Runnable dial_callthrough_runnable;
    private Runnable performStartCallActionRunnable;

    public void onBluetoothAudioChange(Parcelable device, int state, int prevState) {
		// When the own ConnectionService account is among the call-capable accounts, headset audio
		// changes are not handled here. If the account list cannot be read, found stays false and
		// handling goes on.
		if (cxAccountHandle != null && Build.VERSION.SDK_INT >= 23) {
			TelecomManager manager = (TelecomManager)getSystemService(Context.TELECOM_SERVICE);
			boolean found = false;
			try {
				List<PhoneAccountHandle> accounts = manager.getCallCapablePhoneAccounts();
				for (int i = 0; i < accounts.size(); i++) {
					if (accounts.get(i).getComponentName().getClassName().equals(MyConnectionService.class.getCanonicalName())
							&& accounts.get(i).getId().equals(cxAccountHandle.getId())) {
						found = true;
						break;
					}
				}
			}
			catch (SecurityException e) { }
			if (found) {
				// own phone account is in use
				return;
			}
		}

		// Cleared on every event that gets this far. It is only set again by a disconnect while
		// call presentation is extended.
		bluetoothHeadsetHangup = false;
		if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED && prevState == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
			// Mode 0 always reports the disconnect. Mode 1 ignores it while toggling. This block
			// runs before the toggling block below, so the disconnect that ends a toggle is never
			// reported as pickup or hangup.
			if ((this.bluetooth_headset_mode == 0 ||
				this.bluetooth_headset_mode == 1 && !bluetooth_audio_toggling) &&
				PhoneAndroidActivity.instance() != null) {
				if (this.callPresentation) {
					PhoneAndroidActivity.instance().onHeadsetPickup();
				}
				else if (this.callPresentationExtended) {
					bluetoothHeadsetHangup = true;
				}
				else {
					PhoneAndroidActivity.instance().onHeadsetHangup();
				}
			}
		}

		// in mode 1 an audio reconnect during toggling restarts Bluetooth SCO
		if (this.bluetooth_headset_mode == 1) {
			// Connecting to connected in mode 1 opens a 2000 ms toggling window. A disconnect
			// inside that window cancels the pending runnable and restarts SCO.
			if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED && prevState == BluetoothHeadset.STATE_AUDIO_CONNECTING) {
				bluetooth_audio_toggling = true;
				mHandler.postDelayed(bluetooth_audio_runnable, 2000);
			}
			else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED && bluetooth_audio_toggling) {
				bluetooth_audio_toggling = false;
				mHandler.removeCallbacks(bluetooth_audio_runnable);
				trc("restartBluetoothSco");
				audioManager.stopBluetoothSco();
				audioManager.startBluetoothSco();
			}
		}
	}

	public void onBluetoothPlayingChange(Parcelable device, int state, int prevState) {
		if (state == BluetoothA2dp.STATE_PLAYING && prevState == BluetoothA2dp.STATE_NOT_PLAYING) {
			PhoneAndroidActivity.instance();
		}
	}

	public void onBluetoothVendorEvent(Parcelable device, String eventName, int valueType, Parcelable value) {
		if (PhoneAndroidActivity.instance() != null) {
			PhoneAndroidActivity.instance().onHeadsetVendorEvent(eventName);
		}
	}

    public void update_expect_touches(boolean expect) {
        // The event fires only on a real change. The assignment stores the new value before the
        // event is sent.
        if (this.expect_touches ^ expect) {
            this.forms_event_expect_touches(this.expect_touches = expect);
        }
        // Lock state is checked on every call, even when expect_touches is unchanged.
        update_shown_locked();
    }
    
    public void update_shown_locked() {
        boolean locked = ((KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
        // Only a change from the last reported keyguard state is sent. After the flip shown_locked
        // equals locked.
        if (locked ^ this.shown_locked) {
            this.forms_event_shown_locked(this.shown_locked = !this.shown_locked);
            // On unlock, cameras in use are restarted with their saved settings. An incoming call
            // screen held back while locked is opened once, and its uuid is cleared first so it is
            // not reopened.
            if (!this.shown_locked) {
                for (int i = 0; i < usedCameras.size(); i++) {
                    startCamera(usedCameras.get(i).id, usedCameras.get(i).preferredWidth, usedCameras.get(i).preferredHeight, usedCameras.get(i).hdVideo);
                }
                if (incomingCallActivityUuid != null) {
                    incomingCallActivityUuid = null;
                    startActivity(new Intent().setClass(this, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }
            }
        }
    }

    public void onUserPresent() {
        // This also updates the lock state, which restarts cameras and any held-back incoming call
        // screen.
        this.update_expect_touches(false);
        if (calls_to_display() && !requesting_permission(this)) {
            startActivity(new Intent().setClass(instance(), instance().callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
            if (PhoneAndroidActivity.instance() != null) {
                PhoneAndroidActivity.instance().onUserPresent();
            }
        }
    }

    private void updateScreenWasOn() {
        this.screenWasOnState = ((PowerManager)getSystemService(Context.POWER_SERVICE)).isScreenOn();
    }

    public boolean screenWasOn() {
        return this.screenWasOnState;
    }

    public void scheduleResetAlarm() {
        Intent scheduledIntent = new Intent("com.pridebex.clientandroid.RESET_ALARM");
        scheduledIntent.setComponent(new ComponentName(this, AlarmReceiver.class));
        int flags = 0;
        // FLAG_IMMUTABLE exists from API 23. Request code 0 with the same intent gives the same
        // PendingIntent, so a new call replaces the pending alarm.
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent alarmIntent = PendingIntent.getBroadcast(getBaseContext(), 0, scheduledIntent, flags);
        long checkTimerInterval = 1000;
        // Fires about 1000 ms of elapsed time from now and wakes the device.
        long when = SystemClock.elapsedRealtime() + checkTimerInterval;
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, alarmIntent);
    }

    public void choosingDialerNow() {
        choosingDialer = true;
        mHandler.postDelayed(choosing_dialer_runnable, 3000);
    }

    public void dialDirectGSM(String num) {
        // The state is read before dialingGSM is set, so update_dial_intent_enabled only runs when
        // setting the flag changes the result.
        boolean enable = enable_dial_intent();

        this.dialingGSM = true;
        if (enable ^ enable_dial_intent()) {
            update_dial_intent_enabled();
        }
        // The number goes into the tel URI unencoded. A "," in the combined mobility number is a
        // pause, so the dialer calls the first number and then sends the rest.
        Uri callUri = Uri.parse("tel:" + num);
        Intent intent = new Intent(Intent.ACTION_CALL, callUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // ACTION_CALL needs the call permission. Without it the SecurityException is caught and
        // nothing is dialed, but the 10 s runnable is still posted.
        try {
            startActivity(intent);
        }
        catch (SecurityException e) {
            PhoneAndroidActivity.instance();
        }
        mHandler.postDelayed(dialing_gsm_runnable, 10000);
    }

    public void dialGSM(String num, String callthrough) {
        // A null num throws here. An empty num, no activity, or a GSM dial already under way drops
        // the request.
        if (PhoneAndroidActivity.instance() == null || num.equals("")) {
            // no action
        }
        else if (this.dialingGSM) {
            // no action
        }
        else if (gsm_call_method == 2) {
            if (this.registrationStateUp) {
                StringBuilder request = new StringBuilder(1024);
                XmlIo xml = new XmlIo();
                int rootIx = xml.add_tag(65535, "callback");
                xml.add_attrib(rootIx, "num", callthrough);
                if (this.mobility_device_id != null && !this.mobility_device_id.equals("")) {
                    xml.add_attrib(rootIx, "hw", this.mobility_device_id);
                }
                xml.encode_to_string(0, request);
                String contentXml = request.toString();
                this.forms_event_pbx_pridebex_data_mobility(contentXml);
                PhoneAndroidActivity.instance();
            }
            else {
                this.dialDirectGSM(this.mobility_phone_number + "," + callthrough);
            }
        }
        else if (gsm_call_method == 1 && this.mobility_phone_number != null && !this.mobility_phone_number.equals("")) {
            if (this.registrationStateUp) {
                StringBuilder request = new StringBuilder(1024);
                XmlIo xml = new XmlIo();
                int rootIx = xml.add_tag(65535, "callthru");
                xml.add_attrib(rootIx, "num", callthrough);
                if (this.mobility_device_id != null && !this.mobility_device_id.equals("")) {
                    xml.add_attrib(rootIx, "hw", this.mobility_device_id);
                }
                xml.encode_to_string(0, request);
                String contentXml = request.toString();
                this.forms_event_pbx_pridebex_data_mobility(contentXml);
                this.callthrough_phone_number = callthrough;
                // The request counter is read after the check is sent, so it reflects any change
                // the check makes to it.
                forms_event_registration_check();
                this.callthrough_check_request = this.registration_check_request;
                mHandler.postDelayed(dial_callthrough_runnable, 2000);
            }
            else {
                this.dialDirectGSM(this.mobility_phone_number + "," + callthrough);
            }
        }
        else {
            this.dialDirectGSM(num);
        }
    }

    public String contactNumber(String num) {
        String normalizedNum = PhoneNumberUtils.stripSeparators(num);
        if (normalizedNum.startsWith("+")) {
            // no action
        }
        else if (this.dial_location_country_code == null || this.dial_location_country_code.length() == 0 ||
            this.dial_location_national_prefix == null ||
            this.dial_location_international_prefix == null) {
            // no location information available
        }
        else if (this.dial_location_international_prefix.length() != 0 &&
            normalizedNum.startsWith(this.dial_location_international_prefix)) {
            // With international prefix "00", "0049 89 123" becomes "+4989123".
            normalizedNum = "+" + normalizedNum.substring(this.dial_location_international_prefix.length());
        }
        else if (normalizedNum.startsWith(this.dial_location_national_prefix)) {
            // For country code 39 the national prefix stays in the number: "0612345" becomes
            // "+390612345".
            if (this.dial_location_country_code.equals("39")) {
                normalizedNum = "+" + this.dial_location_country_code + normalizedNum;
            }
            else {
                // With national prefix "0" and country code "49", "089123" becomes "+4989123". An
                // empty national prefix matches every number, so the country code is put in front
                // of any number left.
                normalizedNum = "+" + this.dial_location_country_code + normalizedNum.substring(this.dial_location_national_prefix.length());
            }
        }
        return normalizedNum;
    }

    public boolean callIsInternal(String normalizedNum) {
        if (this.dial_location_country_code == null || this.dial_location_country_code.length() == 0 ||
            this.dial_location_national_prefix == null ||
            this.dial_location_international_prefix == null) {
            // no location information available
        }
        else if (this.dial_location_subscriber_numbers == null || this.dial_location_subscriber_numbers.length() == 0) {
            // no subscriber numbers set up, no internal information available
        }
        else {
            // Subscriber entries are comma-separated. A match is a prefix match, so entry "123"
            // with area code "89" and country code "49" also matches extension "+498912345".
            String[] subscribers = dial_location_subscriber_numbers.split("\\,");
            for (int i = 0; i < subscribers.length; i++) {
                if (this.dial_location_international_prefix.length() != 0 &&
                    subscribers[i].startsWith(this.dial_location_international_prefix)) {
                    if (normalizedNum.startsWith("+" + subscribers[i].substring(this.dial_location_international_prefix.length()))) {
                        return true;
                    }
                }
                else if (this.dial_location_national_prefix.length() != 0 &&
                    subscribers[i].startsWith(this.dial_location_national_prefix)) {
                    // Both forms are accepted: with the national prefix kept, as contactNumber
                    // does for country code 39, and with it removed.
                    if (normalizedNum.startsWith("+" + this.dial_location_country_code + subscribers[i]) ||
                        normalizedNum.startsWith("+" + this.dial_location_country_code + subscribers[i].substring(this.dial_location_national_prefix.length()))) {
                        return true;
                    }
                }
                else if (subscribers[i].startsWith("+") ||
                    (this.dial_location_country_code.length() == 0 && this.dial_location_area_code.length() == 0)) {
                    if (normalizedNum.startsWith(subscribers[i])) {
                        return true;
                    }
                }
                else if (normalizedNum.startsWith(
                    "+" + this.dial_location_country_code +
                        ((this.dial_location_area_code != null) ? this.dial_location_area_code : "") +
                        subscribers[i]) ||
                    normalizedNum.startsWith(
                        "+" + this.dial_location_country_code +
                            ((this.dial_location_national_prefix != null) ? this.dial_location_national_prefix : "") +
                            ((this.dial_location_area_code != null) ? this.dial_location_area_code : "") +
                            subscribers[i])) {
                        return true;
                }
            }
        }
        return false;
    }

    public void dialContact(String phoneNumber, String callerAddress, int sessId) {
        ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (PhoneNumberUtils.isEmergencyNumber(phoneNumber)) {
            // emergency call
            dialDirectGSM(phoneNumber);
        }
        else if (phoneNumber.length() == 3
            && PhoneNumberUtils.getFormatTypeForLocale(Locale.getDefault()) == PhoneNumberUtils.FORMAT_NANP
            && phoneNumber.charAt(1) == '1' && phoneNumber.charAt(2) == '1') {
            // special service call
            dialDirectGSM(phoneNumber);
        }
        else {
            String normalizedNum = contactNumber(phoneNumber);
            // GSM is only chosen when the PBX cannot place the call (method 0 or not registered).
            // gsm_use 3 always chooses it. 2 chooses it for external numbers longer than
            // dial_location_internal_length. 4 chooses it when the active network is none of the
            // listed types, including no network at all. Any non-zero value chooses it while
            // unregistered. The raw number is dialed, not the normalized one.
            if ((gsm_call_method == 0 || !registrationStateUp) &&
                (gsm_use == 3 ||
                gsm_use == 2 && phoneNumber.length() > dial_location_internal_length && !callIsInternal(normalizedNum) ||
                gsm_use == 4 && !(networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                networkInfo.getType() == ConnectivityManager.TYPE_WIMAX ||
                networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH ||
                networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)) ||
                gsm_use != 0 && !registrationStateUp)) {
                // dial external
                dialDirectGSM(phoneNumber);
            }
            else if (normalizedNum.startsWith("+")) {
                // dial connected
                this.transferToNormalizedNumber = false;
                dialNormalizedNumber(normalizedNum, callerAddress, sessId);
            }
            else {
                if (PhoneAndroidActivity.instance() != null) {
                    PhoneAndroidActivity.instance().dialNumber(normalizedNum, callerAddress, sessId);
                }
                else {
                    forms_event_dial_number(normalizedNum, callerAddress, sessId);
                }
            }
        }
    }

    public void transferToContact(String phoneNumber) {
        String normalizedNum = contactNumber(phoneNumber);
        if (normalizedNum.startsWith("+")) {
            // The flag stays set until dialContact clears it, so a later direct dialNumber call
            // also transfers.
            this.transferToNormalizedNumber = true;
            // transfer connected
            dialNormalizedNumber(normalizedNum, "", 0);
        }
        else {
            if (PhoneAndroidActivity.instance() != null) {
                PhoneAndroidActivity.instance().transferToNumber(normalizedNum);
            }
            else {
                forms_event_transfer_to_number(normalizedNum);
            }
        }
    }

    public void dialNormalizedNumber(String normalizedNum, String callerAddress, int sessId) {
        dialNumber(normalizedNum, callerAddress, sessId);
    }

    public void dialNumber(String normalizedNum, String callerAddress, int sessId) {
        if (this.transferToNormalizedNumber) {
            if (PhoneAndroidActivity.instance() != null) {
                PhoneAndroidActivity.instance().transferToNumber(normalizedNum);
            }
            else {
                forms_event_transfer_to_number(normalizedNum);
            }
            return;
        }
        if (PhoneAndroidActivity.instance() != null) {
            PhoneAndroidActivity.instance().dialNumber(normalizedNum, callerAddress, sessId);
        }
        else {
            forms_event_dial_number(normalizedNum, callerAddress, sessId);
        }
    }

    public void performStartCallAction(String normalizedNum, String callerAddress, String localAddress, boolean useNativeDialerIfHookstateOn, boolean allowRepetition) {
        // allowRepetition is not sent with the event.
        enqueueEvent(18, new Object[]{ normalizedNum, callerAddress, localAddress, useNativeDialerIfHookstateOn });
        if (!this.shown_locked) {
            // Posting the same Runnable twice schedules two runs. removeCallbacks would cancel
            // both. Nothing is posted while the lock screen is shown.
            mHandler.postDelayed(performStartCallActionRunnable, 100);
            mHandler.postDelayed(performStartCallActionRunnable, 800);
        }
    }

    /**
     * Shared by all service instances and guarded by synchronizing on the list itself.
     */
    private static ArrayList<CxCallData> cxCallData = new ArrayList<CxCallData>();

    public int performShowIncomingCallUi(String callId, String callerInfo, String localInfo) {

        // Returns 0 when forms is off and 1 for every handled request.
        if (!forms) {
            return 0;
        }
        boolean unknownCall;
        boolean released = false;
        boolean claimed = false;
        int disconnectCode = 0;
        MyConnection connection = null;
        if (Build.VERSION.SDK_INT >= 23) {
            // Before API 23 there is no connection, so released and claimed stay false.
            connection = MyConnectionService.findConnection(callId);
        }
        // The call data is only read and changed while holding this lock. The Telecom calls
        // further down run after the lock is released.
        synchronized (cxCallData) {
            int callDataIx = 0;
            while (callDataIx < cxCallData.size() && !cxCallData.get(callDataIx).uuid.equals(callId)) {
                callDataIx++;
            }
            if (callDataIx < cxCallData.size()) {
                unknownCall = false;
                cxCallData.get(callDataIx).soon_showing_incoming_call_ui = false;

                if (connection != null) {
                    if (cxCallData.get(callDataIx).claimed) {
                        claimed = true;
                    }
                    else {
                        cxCallData.get(callDataIx).show_incoming_call_ui = true;
                    }
                    // Setting disconnected under the lock makes the release be handled once, even
                    // if the UI is asked to show again for the same call.
                    if (cxCallData.get(callDataIx).released && !cxCallData.get(callDataIx).disconnected) {
                        cxCallData.get(callDataIx).disconnected = true;
                        disconnectCode = cxCallData.get(callDataIx).disconnect_cause;
                        released = true;
                    }
                }
            }
            else {
                unknownCall = true;
            }
        }

        boolean useTempAccount = temporary_phone_account(this, avoidNativeCallScreen);

        trc("cxShowIncomingCallUi " + callId + " " + String.valueOf(unknownCall) + " " + String.valueOf(connection != null) + " " + String.valueOf(ExternalCallState == 2) + " " + String.valueOf(claimed) + " " + String.valueOf(released) + " " + String.valueOf(useTempAccount) + " " + String.valueOf(this.hookstateOffhook));
        // claimed and released can only be true when a connection was found, so connection is not
        // null in these branches.
        if (claimed) {
            connection.claimed = true;
        }
        if (released) {
            if (Build.VERSION.SDK_INT >= 23) {
                trc("Clear released connection cxReportCallEnded " + callId);

                if (connection.id != 0) {
                    notificationManager.cancel(callId, connection.id);
                }

                // A missed cause is reported as a remote disconnect for outgoing calls and for
                // answered incoming ones, so only an unanswered incoming call ends up as missed.
                connection.setDisconnected(new DisconnectCause(disconnectCode == DisconnectCause.MISSED && (!connection.incoming || connection.connected) ? DisconnectCause.REMOTE : disconnectCode));
                connection.destroy();
            }
            register_phone_account(this, false, avoidNativeCallScreen, hideFromNativeCallList, useTempAccount);
            update_forms_state();
        }
        else if (unknownCall || ((connection == null || useTempAccount) && !this.hookstateOffhook && ExternalCallState == 2)) {
            if (Build.VERSION.SDK_INT >= 23) {
                trc("cxShowIncomingCallUi reject " + callId);
                if (connection != null) {
                    if (connection.id != 0) {
                        notificationManager.cancel(callId, connection.id);
                    }
                    connection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
                    connection.destroy();
                }
            }
            register_phone_account(this, false, avoidNativeCallScreen, hideFromNativeCallList, useTempAccount);
            update_forms_state();
            performEndCallAction(this, callId, 2, 0);
            if (PhoneAndroidActivity.instance() != null) {
                PhoneAndroidActivity.instance().moveTaskToBack(true);
            }
        }
        else {
            if (MyConnectionService.isShowingIncomingCallUi()) {
                // The app goes to the back while the system incoming UI shows, but only if on-hook
                // with ExternalCallState 2 or locked with the native call screen. Without an
                // activity nothing happens.
                if (((this.hookstateOffhook || ExternalCallState != 2) && !(this.shown_locked && !avoidNativeCallScreen && !useTempAccount)) ||
                    PhoneAndroidActivity.instance() == null) {
                    // no action
                }
                else {
                    Log.e(PhoneAndroidActivity.instance().getString(com.pridebex.myapps.R.string.app_name), "cxShowIncomingCallUi moveTaskToBack");
                    PhoneAndroidActivity.instance().moveTaskToBack(true);
                }
            }
            else {
                bringApplicationToFront();
            }
            if (claimed) {
                String uuid = callId;
                enqueueEvent(26, new Object[]{ uuid });
            }
        }

        return (1);
    }
}
