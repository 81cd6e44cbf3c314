package com.pridebex.phoneandroid;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.Settings;
import com.pridebex.androidlib.MyConnection;
import com.pridebex.androidlib.MyConnectionService;
import java.util.ArrayList;

public class PhoneAndroidService extends Service {
	// external call state 2: call ringing
	public static int ExternalCallState;
	
	private static PhoneAndroidService instance = null;
	private static ArrayList<CxCallData> cxCallData = new ArrayList<>();

	private Handler mHandler = null;
	private IntentFilter batteryChangedFilter;
	private AudioManager audioManager;
	public BluetoothHeadset bluetoothHeadsetProxy;
	public BluetoothA2dp bluetoothA2dpProxy;

	private Class<? extends Activity> callPresentationActivity = PhoneAndroidActivity.class;

	public boolean screenWasOnState;
	public boolean shown_locked;
	public boolean callPresentation;
	public boolean callPresentationExtended;
	public boolean hookstateOffhook;
	public boolean powerPlugged;
	public boolean handsetMode;
	public boolean speakerphoneMode;
	public boolean headsetMode;
	public boolean dialingGSM;

	public boolean docking_switches_hook;
	public int display_on_if_charging;
	
	public boolean avoidNativeCallScreen;
	
	public int dialer_claim;
	
	private static boolean isIdleShutdown;
	public boolean registrationStateUp;
	public boolean communicationUp;
	
	public boolean forms;
	
	public boolean uploadStart;
	public boolean uploadComplete;
	public boolean resetUploadPending;

	private Notification notif;
	private PendingIntent notifContentIntent;
	private NotificationManager notificationManager;
	private String notificationText;
	private String notificationTitle;
	private String lastNotificationText;
	private int lastNotificationIcon;
	private int lastNotificationNumber;
	
	public boolean connectivityUp;
	private WifiManager wifiManager;
	private boolean headsetConnected = false;

	private String wifiSSID = "";
	private SupplicantState wifiSupplicantState = SupplicantState.UNINITIALIZED;
	private int wifiRssiLevel = 0;
	private int wifiIpAddress = 0;

	public boolean headsetPresent;
	private boolean prevHeadset;

	private boolean newPlugged;

	private ComponentName dial_intent_activity_component;	

	private Runnable call_presentation_end_runnable;
	private Runnable onPowerConnectedRunnable;
	private Runnable onHeadsetChangeRunnable;
	private Runnable bluetoothAclChangedRunnable;
	private Runnable update_expect_touches_runnable;
	
	public void forms_cx_request_set_held_call(int callreference, String callguid, boolean held) {
		int pos = 0;
		boolean ch = false;
		synchronized (cxCallData) {
			// Linear search by uuid under the list lock. An unknown callguid changes nothing and
			// notifies no one.
			while (pos < cxCallData.size() && !cxCallData.get(pos).uuid.equals(callguid)) {
				pos++;
			}
			if (pos < cxCallData.size()) {
				ch =  held != cxCallData.get(pos).held;
				cxCallData.get(pos).held = held;
			}
		}
		// Listeners are told only when the held flag really changed. They are called outside the
		// lock.
		if (ch) {
			if (Build.VERSION.SDK_INT >= 23) {
				MyConnection connection = MyConnectionService.findConnection(callguid);
				if (connection != null) {
					if (held) {
						connection.setOnHold();					
					}
					else {
						connection.setActive();					
					}
				}
			}
			PhoneAndroidActivity a = PhoneAndroidActivity.instance();
			if (a != null) {
				a.cxRequestSetHeldCall(callguid, held);
			}
		}
	}		

	public static boolean isReady() {
		return instance != null;
	}

	public static PhoneAndroidService instance() {
		// Callers that may run before onCreate must check isReady first, because this throws.
		if (!isReady()) {
			throw new RuntimeException("PhoneAndroidService not created yet");
		}
		return instance;
	}
	
	//
	//  internet
	//
	public void connectivityChanged() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		if (net != null && forms) {			
			boolean cup = connectivityUp;	
			 
			// States other than CONNECTED and DISCONNECTED, such as CONNECTING, leave
			// connectivityUp as it is. The no-media state is still updated.
			if (net.getState() == NetworkInfo.State.CONNECTED) {
				connectivityUp = true;
				boolean wlan = net.getType() == ConnectivityManager.TYPE_WIFI || net.getType() == ConnectivityManager.TYPE_WIMAX || net.getType() == ConnectivityManager.TYPE_ETHERNET || net.getType() == ConnectivityManager.TYPE_BLUETOOTH;   
				connectivity(true, wlan);
				forms_event_registration_check();
			}
			else if (net.getState() == NetworkInfo.State.DISCONNECTED) {
				connectivityUp = false;
				boolean wlan = net.getType() == ConnectivityManager.TYPE_WIFI || net.getType() == ConnectivityManager.TYPE_WIMAX || net.getType() == ConnectivityManager.TYPE_ETHERNET || net.getType() == ConnectivityManager.TYPE_BLUETOOTH;   
				connectivity(false, wlan);
			}			
			// The notification is refreshed only when the up/down state flips.
			if (connectivityUp != cup && forms) {
				update_notif();
			}						
			update_no_media_call();
		}
	}		
	
	private void pollWifiInfo() {				
		WifiInfo info = null;
		try {
			info = wifiManager.getConnectionInfo();
		}
		catch(RuntimeException e) {
			// ignored, info stays null
		}
		if (info != null) {
			int rssiLevel = 0;
			int r = info.getRssi();			
			// Maps rssi to level 0..10. Below -81 it is 0, from -48 up it is 10, and in between it
			// is (r + 81) / 3. For example, -60 gives 21 / 3 = 7.
			if (r >= -81) {
				if (r >= -48) {
					rssiLevel = 10;
				}
				else {
					rssiLevel += (r + 81) / 3;        
				}
			}
			// hysteresis: keep the previous level while the rssi stays near it
			if (r >= wifiRssiLevel * 3 - 81 + 1 - 3 && r < wifiRssiLevel * 3 - 81 + 1 + 3) {
				rssiLevel = wifiRssiLevel;					
			}
			String ssid = info.getSSID();
			if (ssid == null) {
				ssid = "";
			}
			// Reports only when the SSID, supplicant state, level or IP changes. The raw rssi r is
			// passed on, not the level, so small rssi moves inside one level are not reported.
			if (!ssid.equals(wifiSSID) || info.getSupplicantState() != wifiSupplicantState || rssiLevel != wifiRssiLevel || info.getIpAddress() != wifiIpAddress) {					
				wifiSSID = ssid;
				wifiSupplicantState = info.getSupplicantState();
				wifiRssiLevel = rssiLevel;
				wifiIpAddress = info.getIpAddress();
				wifiInfoChange(wifiSSID, wifiSupplicantState.toString(), r, wifiIpAddress);				
			}
		}		
	}

	public boolean enable_dial_intent() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// dialer_claim 1 always disables the dial intent. dialer_claim 4 allows it only on wifi,
		// wimax, ethernet or bluetooth networks, and not on mobile data or with no network. A GSM
		// dial in progress also disables it.
		return registrationStateUp && dialer_claim != 1 && ((dialer_claim != 4) || (net != null && (net.getType() == ConnectivityManager.TYPE_WIFI || net.getType() == ConnectivityManager.TYPE_WIMAX || net.getType() == ConnectivityManager.TYPE_ETHERNET || net.getType() == ConnectivityManager.TYPE_BLUETOOTH))) && !dialingGSM;
	}

	public void update_dial_intent_enabled() {
		getPackageManager().setComponentEnabledSetting(dial_intent_activity_component,
				enable_dial_intent() ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);			
	}

	//
	// cx registration
	//
	public void registrationState(int state) {
		boolean e = enable_dial_intent();		
		switch (state) {
		case 1:
			registrationStateUp = true;
			break;

		default:
			registrationStateUp = false;
			break;
		}
		// The component setting is written only when the dial intent result actually flips. Both
		// values are computed around the state update.
		boolean ch = enable_dial_intent() ^ e;
		if (ch) {
			update_dial_intent_enabled();
		}		
		PhoneAndroidActivity a = PhoneAndroidActivity.instance();
		if (a != null) {
			a.registrationState();
		}
		update_no_media_call();
	}
	
	//
	// vibrator
	//
	private boolean shouldVibrateWhenRinging() {
		// Order matters. A ringing external call or silent mode suppresses vibration before any
		// vibrate setting is looked at.
		if (ExternalCallState == 2 || audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) return false;
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE || audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0) return true;
		if (Build.VERSION.SDK_INT < 23 && audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_ON) return true;
		if (Settings.System.getInt(getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0) == 1) return true;
		return false;
	}
	
	private void updateVibrator() {
		Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);		
				
		if (callPresentation && shouldVibrateWhenRinging() && audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
			// Repeat index 2: after the first pulse the pattern loops 500 ms off, 500 ms on. The
			// normal-mode pattern below loops 3000 ms off, 1000 ms on.
			long pattern[] = {0, 500, 500, 500};
			vibrator.vibrate(pattern, 2);
		} else if (callPresentation && shouldVibrateWhenRinging() && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			long pattern[] = {0, 1000, 3000, 1000};
			vibrator.vibrate(pattern, 2);
		} else {
			vibrator.cancel();
		}
	}
	
	public void setCallPresentationActivity(Class<? extends Activity> c) {
		callPresentationActivity = c;
		Intent intent = new Intent(this, callPresentationActivity);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);				
		intent.putExtra("NotificationRef", "00000000000000000000000000000001");
		// Putting the intent's own URI into its data makes the extra part of the intent identity.
		// Pending intents with other extras are then not merged with this one.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		// Request code 0. FLAG_IMMUTABLE is only set from API 23, where it exists.
		notifContentIntent = PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
		notifSetLatestEventInfo(this, notificationTitle, notificationText, notifContentIntent);		
	}
	
	public void onCallPresentationStart() {
		updateScreenWasOn();
		mHandler.post(update_expect_touches_runnable);		
		// Runs while callPresentation is still the old value, so an earlier presentation is ended
		// before the flag is set again.
		clearPhoneModes();
		callPresentation = true;
		callPresentationExtended = true;
		update_forms_state();
		updateVibrator();
		KeyguardManager mKeyguardManager = (KeyguardManager)getSystemService(Activity.KEYGUARD_SERVICE);
		// The presentation activity is brought up unless an external call is ringing while on
		// hook, and never while the keyguard restricts input.
		if ((hookstateOffhook || ExternalCallState != 2) && !mKeyguardManager.inKeyguardRestrictedInputMode()) {
			startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));				
		}
		PhoneAndroidActivity a = PhoneAndroidActivity.instance();
		if (a != null) {
			a.onCallPresentationStart();
		}
		
		// Must come after clearPhoneModes. That call posts call_presentation_end_runnable when a
		// presentation was already active, and this cancels it so a new presentation is not ended
		// one second later.
		mHandler.removeCallbacks(call_presentation_end_runnable);
	}
	
	public void onCallPresentationEnd() {
		callPresentation = false;
		update_forms_state();
		updateVibrator();
		if ((hookstateOffhook || ExternalCallState != 2) && !shown_locked) {
			startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));				
		}
		PhoneAndroidActivity a = PhoneAndroidActivity.instance();
		if (a != null) {
			a.onCallPresentationEnd();
		}
		
		mHandler.postDelayed(call_presentation_end_runnable, 1000);
	}

	public void onCommunicationStart() {
		updateScreenWasOn();
		mHandler.post(update_expect_touches_runnable);
		communicationUp = true;
		KeyguardManager mKeyguardManager = (KeyguardManager)getSystemService(Activity.KEYGUARD_SERVICE);
		if ((hookstateOffhook || ExternalCallState != 2) && !mKeyguardManager.inKeyguardRestrictedInputMode()) {
			startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));			
		}
		PhoneAndroidActivity a = PhoneAndroidActivity.instance();
		if (a != null) {
			a.onCommunicationStart();
		}
				
		update_forms_state();
		update_notif();
	}
	
	public void onCommunicationEnd() {
		communicationUp = false;
		PhoneAndroidActivity a = PhoneAndroidActivity.instance();
		if (a != null) {
			a.onCommunicationEnd();
		}
		update_forms_state();
		update_notif();
	}
	
	public void doStartActivity() {		
		startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));				
		PhoneAndroidActivity a = PhoneAndroidActivity.instance();
		if (a != null) {
			if (hookstateOffhook || ExternalCallState != 2) {
				KeyguardManager mKeyguardManager = (KeyguardManager)getSystemService(Activity.KEYGUARD_SERVICE);
				
				// With no restricting keyguard, or when the native call screen is avoided, the
				// task stays in front. Otherwise it is moved back if the system incoming call UI
				// shows.
				if (!mKeyguardManager.inKeyguardRestrictedInputMode() || avoidNativeCallScreen || temporary_phone_account(instance(), avoidNativeCallScreen)) {
					return;
				}
			}
			if (MyConnectionService.isShowingIncomingCallUi()) a.runMoveTaskToBack();
		}
	}
	
	public void onHandsetStart() {
		// setIncomingCallsActive runs only on the switch from no audio mode to the first one, not
		// when moving between handset, speaker and headset.
		if (!handsetMode && !speakerphoneMode && !headsetMode && Build.VERSION.SDK_INT >= 23) {
			MyConnectionService.setIncomingCallsActive();
		}
		clearPhoneModes();
		handsetMode = true;
		PhoneAndroidActivity a = PhoneAndroidActivity.instance();
		if (a != null) {
			a.onHandsetStart();
		}
	}
	
	public void onHandsetEnd() {
		handsetMode = false;
		PhoneAndroidActivity a = PhoneAndroidActivity.instance();
		if (a != null) {
			a.onHandsetEnd();
		}
	}
	
	public void onSpeakerphoneStart() {
		if (!handsetMode && !speakerphoneMode && !headsetMode && Build.VERSION.SDK_INT >= 23) {
			MyConnectionService.setIncomingCallsActive();
		}
		clearPhoneModes();
		speakerphoneMode = true;
		PhoneAndroidActivity a = PhoneAndroidActivity.instance();
		if (a != null) {
			a.onSpeakerphoneStart();
		}
	}
	
	public void onSpeakerphoneEnd() {
		speakerphoneMode = false;
		PhoneAndroidActivity a = PhoneAndroidActivity.instance();
		if (a != null) {
			a.onSpeakerphoneEnd();
		}
	}
	
	public void onHeadsetStart() {
		if (!handsetMode && !speakerphoneMode && !headsetMode && Build.VERSION.SDK_INT >= 23) {
			MyConnectionService.setIncomingCallsActive();
		}		
		clearPhoneModes();
		headsetMode = true;
		PhoneAndroidActivity a = PhoneAndroidActivity.instance();
		if (a != null) {
			a.onHeadsetStart();
		}
	}
	
	public void onHeadsetEnd() {
		headsetMode = false;
		PhoneAndroidActivity a = PhoneAndroidActivity.instance();
		if (a != null) {
			a.onHeadsetEnd();
		}
	}

	
	public BluetoothHeadset getBluetoothHeadsetProxy() {
		return bluetoothHeadsetProxy;
	}
	
	public BluetoothA2dp getBluetoothA2dpProxy() {
		return bluetoothA2dpProxy;
	}
	
	
	private void clearPhoneModes() {
		// An active presentation is not ended at once. Its end runnable fires one second later
		// unless a new presentation cancels it.
		if (callPresentation) {
			callPresentation = false;
			mHandler.postDelayed(call_presentation_end_runnable, 1000);
		}
		handsetMode = false;
		speakerphoneMode = false;
		headsetMode = false;
		update_forms_state();
		updateVibrator();
	}

	
	public void onUploadStart() {
		uploadStart = true;
		PhoneAndroidActivity a = PhoneAndroidActivity.instance();
		if (a != null) {
			a.onUploadChange();
		}
	}
	
	public void onUploadComplete(boolean success) {
		uploadStart = false;
		uploadComplete = success;
		if (uploadComplete && forms) {
			update_notif();
		}
		PhoneAndroidActivity a = PhoneAndroidActivity.instance();
		if (a != null) {
			a.onUploadChange();
		}
	}
	private synchronized void notifyWrapper(int id, Notification notification) {
		// The service instance is gone, so nothing is posted.
		if (instance == null) {
			return;
		}
		// Posts only when the text, icon or number differs from the last post. Changes to when,
		// flags or the content intent alone are not reposted. notificationText must not be null
		// here.
		if (!notificationText.equals(lastNotificationText) || notif.icon != lastNotificationIcon || notif.number != lastNotificationNumber) {
			lastNotificationText = notificationText;
			lastNotificationIcon = notif.icon;
			lastNotificationNumber = notif.number;
			notificationManager.notify(null, id, notification);
		}
	}
		
	public void onResetNotify(boolean send_back) {
		// Any pending no-response shutdown is cancelled first, whichever branch follows.
		mHandler.removeCallbacks(shutdown_no_response_runnable);
		resetUploadPending = send_back;
		// send_back keeps the service running with an ongoing notification. Otherwise the service
		// stops itself, and the activity is told only when this is not an idle shutdown.
		if (send_back) {
			startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
			PhoneAndroidActivity a = PhoneAndroidActivity.instance();
			if (a != null) {
				a.onResetNotify();
			}
			notif.when = System.currentTimeMillis();									
			notif.flags = Notification.FLAG_ONGOING_EVENT;
			notif.defaults = Notification.DEFAULT_ALL;
			notif.audioStreamType = -1;
			notif.icon = status_icons[1];					
			notif.number = 0;
			notificationText = "";
			notifSetLatestEventInfo(this, notificationTitle, notificationText, notifContentIntent);				
			notifyWrapper(1, notif);
		}
		else {
			if (!isIdleShutdown) {
				PhoneAndroidActivity a = PhoneAndroidActivity.instance();
				if (a != null) {
					a.onResetNotify();
				}
			}
			stopSelf();
		}
	}
	
	public void onResetCompleted() {
		PhoneAndroidActivity a = PhoneAndroidActivity.instance();
		if (a != null) {
			a.onResetCompleted();
		}
	}
	
	public void onPowerConnected() {
		// Guarded by powerPlugged, so repeated connect events act once. onPowerDisconnected works
		// the same way.
		if (!powerPlugged) {
			powerPlugged = true;
			update_expect_touches(false);
			if (!shown_locked && (docking_switches_hook || display_on_if_charging != 0) && !reported_calls(this)) { 
				startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
			}
			PhoneAndroidActivity a = PhoneAndroidActivity.instance();
			if (a != null) {
				a.onPowerConnected();
			}		
		}
	}

	private void pollBattery() {
		try {
			Intent batteryIntent = null;
			if (Build.VERSION.SDK_INT >= 33) {
				// A null receiver only reads the last sticky battery broadcast and registers
				// nothing. API 33 needs the exported flag.
				batteryIntent = registerReceiver(null, 
					batteryChangedFilter,
					RECEIVER_EXPORTED);
			}
			else {
				batteryIntent = registerReceiver(null, batteryChangedFilter);
			}
			boolean plugged = batteryIntent != null && batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) != 0;
			// newPlugged tracks the polled value apart from powerPlugged. The runnable is posted
			// only when the polled state flips.
			if (plugged ^ newPlugged) {
				newPlugged = plugged;
				mHandler.post(onPowerConnectedRunnable);
			}		
		}
		catch(RuntimeException e) {
			// ignored, battery state not available
		}
	}
	
	public void onPowerDisconnected() {
		trc("onPowerDisconnected " + Boolean.toString(powerPlugged));
		if (powerPlugged) {
			powerPlugged = false;
			update_expect_touches(!screenWasOnState);
			if (!shown_locked && (docking_switches_hook || display_on_if_charging != 0) && !reported_calls(this)) { 
				startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));		
			}
			PhoneAndroidActivity a = PhoneAndroidActivity.instance();
			if (a != null) {
				a.onPowerDisconnected();
			}		
		}
	}
	
	public void onHeadsetChange() {
		headsetPresent = headsetConnected || audioManager.isBluetoothA2dpOn();
		if (Integer.parseInt(Build.VERSION.SDK) >= 11) {			
			try {
				if ((Integer.parseInt(Build.VERSION.SDK) < 14 || BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED)
						&& bluetoothHeadsetProxy != null && !bluetoothHeadsetProxy.getConnectedDevices().isEmpty()) {
					headsetPresent = true;
				}
				else {
					headsetPresent = (Integer.parseInt(Build.VERSION.SDK) < 14 || BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED)
							&& bluetoothA2dpProxy != null && !bluetoothA2dpProxy.getConnectedDevices().isEmpty();
				}
			}
			catch(SecurityException e) {
				// no permission, do not know what the state is
			}
		}
		if (prevHeadset ^ headsetPresent) {
			prevHeadset = headsetPresent;
			PhoneAndroidActivity a = PhoneAndroidActivity.instance();
			if (a != null) {
				a.onHeadsetChange();
			}
			else if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
				mHandler.removeCallbacks(bluetoothAclChangedRunnable);
				forms_event_headset_plugged(headsetPresent);
			}						
		}
	}
	
	private void pollHeadset() {
		mHandler.post(onHeadsetChangeRunnable);
	}
	
	public void onBluetoothStateChange(int state) {
		// A connecting device already counts as a connected headset.
		headsetConnected = (state == BluetoothAdapter.STATE_CONNECTING) || (state == BluetoothAdapter.STATE_CONNECTED);
		pollHeadset();
	}
	
	public void onBluetoothConnectionChange(Parcelable device, int state, int prevState) {
		headsetConnected = (state == BluetoothHeadset.STATE_CONNECTING) || (state == BluetoothHeadset.STATE_CONNECTED);
		pollHeadset();
	}
}
