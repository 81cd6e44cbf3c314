package com.pridebex.phoneandroid;
import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceCallback;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pridebex.androidlib.AutostartSettingsApp;
import com.pridebex.androidlib.MyConnectionService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PhoneAndroidService extends Service {

	public AutostartSettingsApp autostartSettingsApp;

	private String notificationTitle;
	private String notificationText;
	private Notification notif;
	private Notification.Builder notifBuilder;
	private PendingIntent notifContentIntent;
	private AudioManager audioManager;
	AudioManager.OnCommunicationDeviceChangedListener onCommunicationDeviceChangedListener;
	private TelephonyManager telephonyManager;
	private AlarmManager alarmManager;
    private PendingIntent timerPendingIntent;
	private AudioDeviceCallback audioDeviceCallback;
    private BluetoothProfile.ServiceListener bluetoothHeadsetServiceListener;
    private BluetoothProfile.ServiceListener bluetoothA2dpServiceListener;
	private PhoneStateListener phoneStateListener;
    CameraManager.AvailabilityCallback camera_availability_callback;
	private Runnable poll_thread_runnable;
    
	private Handler mHandler;

    public boolean push_notifications = true;
    public void setTimer(long ms) {
    	// Alarms are used only below API 34 and only when push notifications are off. ms is a
    	// trigger time on the elapsed-since-boot clock, not a delay. From API 23
    	// setAndAllowWhileIdle lets the alarm fire in Doze.
    	if (Build.VERSION.SDK_INT<34 && !push_notifications) {
			if (Build.VERSION.SDK_INT>=23) alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, ms, timerPendingIntent);
			else alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, ms, timerPendingIntent);
		}
    }

	// true if the number contains a character that is not a plain dialable one
	public static boolean number_is_h323(String number) {
    	int i;
		for (i=0;i<number.length();i++) {
			if (!((number.charAt(i)>='0' && number.charAt(i)<='9') || number.charAt(i)=='+' || number.charAt(i)=='-' || number.charAt(i)=='*' || number.charAt(i)=='/' || number.charAt(i)=='(' || number.charAt(i)==')' || number.charAt(i)=='#' || number.charAt(i)==' ' || number.charAt(i)==',')) break;
		}
		return i<number.length();
	}

	public byte[] readRawResource (String name) {
		byte[] ret = null;
		try {
			// The resource is found by name in the raw folder and read in 1024-byte chunks until
			// read returns -1.
			InputStream in = getResources().openRawResource(getResources().getIdentifier(name,  "raw", getPackageName()));
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			while (true) {
				int len = in.read(buf);
				if (len == -1) break;
				bout.write(buf, 0, len);
			}
			in.close();
			ret = bout.toByteArray();
		}
		catch (IOException e) {}
		// This is null if reading failed with an IOException.
		return ret;
	}

	public void bringApplicationToFront() {
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		try {
			List<ActivityManager.AppTask> tasks = am.getAppTasks();
			int tc = tasks.size();
			// Every task of this app is moved to front. The exceptions are swallowed, so this is
			// best effort.
			for (int i = 0; i < tc; i++) tasks.get(i).moveToFront();
		}
		catch (SecurityException ex) {}
		catch (IllegalArgumentException ex) {}
		catch (NullPointerException ex) {}
	}

	private void notifSetLatestEventInfo(Context context, CharSequence contentTitle, CharSequence contentText, PendingIntent contentIntent) {
		// The SDK string is parsed on each call here, while other checks use SDK_INT.
		if (Integer.parseInt(Build.VERSION.SDK)>=11) {
			notifBuilder.setContentTitle(contentTitle);
			notifBuilder.setContentText(contentText);
			notifBuilder.setContentIntent(contentIntent);
			// notif.number and notif.icon are read from the previous notification before notif is
			// replaced by the rebuilt one.
			notifBuilder.setNumber(notif.number);
			notifBuilder.setSmallIcon(notif.icon);
			notifBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),com.pridebex.myapps.R.drawable.icon));
			notifBuilder.setOngoing(false);
			notifBuilder.setOnlyAlertOnce(true);
			notifBuilder.setSound(null);
			notifBuilder.setPriority(Notification.PRIORITY_MIN);
			notifBuilder.setLocalOnly(true);
			// The group and the channel id follow notif.number: 0 gives "<app_name> status",
			// anything else gives "<app_name> badge".
			notifBuilder.setGroup(getString(com.pridebex.myapps.R.string.app_name)+(notif.number==0?" status":" badge"));
			notifBuilder.setGroupSummary(false);
			notifBuilder.setCategory(Notification.CATEGORY_STATUS);
			notifBuilder.setVisibility(Notification.VISIBILITY_SECRET);
			if (Build.VERSION.SDK_INT>=26) {
				notifBuilder.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
				String channel_id = getString(com.pridebex.myapps.R.string.app_name)+(notif.number==0?" status":" badge");
				notifBuilder.setChannelId(channel_id);
			}
			notif = notifBuilder.getNotification();
		 }
		else {
			// Below API 11 the notification is updated through reflection. Any failure leaves
			// notif unchanged.
			try {
				Method method = notif.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
				method.invoke(notif, this, contentTitle, contentText, contentIntent);
			}
			catch (NoSuchMethodException ex) {}
			catch (IllegalAccessException ex) {}
			catch (IllegalArgumentException ex) {}
			catch (InvocationTargetException ex) {}
		}
	}

	public String autostartSettingsAppName() {
		return autostartSettingsApp.name();
	}

	public int registrationStateValue;

	public boolean forms;

	public boolean headsetPresent;
	public void forms_create(int version) {
		// This guard makes the setup run once. Listeners and the poll runnable are registered only
		// on the first call.
		if (forms) return;
		forms = true;
		registrationStateValue = 1;
		registrationState(registrationStateValue);
		mHandler.postDelayed(poll_thread_runnable, 1000);
		// The connectivity state is reported only if it was already seen as up and there is an
		// active network. Wi-Fi, Ethernet, Bluetooth and WiMAX count as true for the second
		// argument.
		if (connectivityUp) {
			NetworkInfo netInfo = ((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if (netInfo != null) {
				connectivity(true, netInfo.getType() == ConnectivityManager.TYPE_WIFI || netInfo.getType() == ConnectivityManager.TYPE_ETHERNET || netInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH || netInfo.getType() == ConnectivityManager.TYPE_WIMAX);
				forms_event_registration_check();
			}
		}
		if (Integer.parseInt(Build.VERSION.SDK)>=11) {
			if (BluetoothAdapter.getDefaultAdapter() != null) {
				bluetoothHeadsetServiceListener = new BluetoothProfile.ServiceListener() {
					public void onServiceConnected(int profile, BluetoothProfile proxy) {
				 		bluetoothHeadsetProxy = (BluetoothHeadset)proxy;
						onHeadsetChange();
					}
					public void onServiceDisconnected(int profile) {
						bluetoothHeadsetProxy = null;
						onHeadsetChange();
					}
				};
				bluetoothA2dpServiceListener = new BluetoothProfile.ServiceListener() {
					public void onServiceConnected(int profile, BluetoothProfile proxy) {
				 		bluetoothA2dpProxy = (BluetoothA2dp)proxy;
						onHeadsetChange();
					}
					public void onServiceDisconnected(int profile) {
						bluetoothA2dpProxy = null;
						onHeadsetChange();
					}
				};
				try {
					BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, bluetoothHeadsetServiceListener, BluetoothProfile.HEADSET);
				}
				catch (SecurityException ex) {}
				try {
					BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, bluetoothA2dpServiceListener, BluetoothProfile.A2DP);
				}
				catch (SecurityException ex) {}
			}
		}
		// The Bluetooth proxies connect asynchronously, so this reports headsetPresent as it
		// stands now. The listeners call onHeadsetChange once the proxies are connected.
		if (Integer.parseInt(Build.VERSION.SDK)>=11) forms_event_headset_plugged(headsetPresent);
		try {telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);} catch (SecurityException ex) {}
		if (Build.VERSION.SDK_INT>=31) audioManager.addOnCommunicationDeviceChangedListener(getMainExecutor(), onCommunicationDeviceChangedListener);
		if (Build.VERSION.SDK_INT>=28) audioManager.registerAudioDeviceCallback(audioDeviceCallback, mHandler);
		notificationText = "";
		notifSetLatestEventInfo(this, notificationTitle, notificationText, notifContentIntent);
		// Touches are expected only when not on power and the screen was not on.
		expect_touches = !powerPlugged && !screenWasOnState;
		forms_event_expect_touches(expect_touches);
		forms_event_shown_locked(shown_locked = ((KeyguardManager)getSystemService(KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode());
		if (Integer.parseInt(Build.VERSION.SDK)>=21) ((CameraManager)getSystemService(Context.CAMERA_SERVICE)).registerAvailabilityCallback(camera_availability_callback,mHandler);
		update_forms_state();
		// This posts the notification rebuilt just above.
		notifyWrapper(1, notif);
	}

	public static boolean active_calls(Context context) {
		// cxCallData is a static list shared across threads, so every read locks on it. This
		// returns true if any entry is not disconnected.
		synchronized(cxCallData) {
			int i = 0;
			while (i<cxCallData.size() && cxCallData.get(i).disconnected) i++;
			return i<cxCallData.size();
		}
	}
	public boolean is_call_active(String uuid) {
		synchronized(cxCallData) {
			int i = 0;
			while (i<cxCallData.size() && !(!cxCallData.get(i).disconnected && cxCallData.get(i).uuid.equals(uuid))) i++;
			return i<cxCallData.size();
		}
	}

	public String fcmToken;
	public String gcmToken;
	public String hmsToken;
	public boolean hmsTokenSet;

	/**
	 * Both arguments are unused. Removing the pending runnable first folds repeated calls into one
	 * run.
	 */
	public void forms_event_push_token_delayed(String fcm_token, String hms_token) {
		mHandler.removeCallbacks(forms_event_push_token_runnable);
		mHandler.post(forms_event_push_token_runnable);
	}

	private void fcmGetToken() {
		try {
			if (GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
				FirebaseMessaging.getInstance().getToken().addOnCompleteListener(getTokenCompleteListener);
			}
		}
		catch (IllegalStateException ex) {}
	}

	public void hmsGetTokenComplete(String hmsToken) {
		this.hmsToken = hmsToken;
		hmsTokenSet = true;
		// The parameter shadows the field. After the assignment both hold the same value. FCM is
		// preferred over GCM, and GCM over HMS.
		if (fcmToken != null || gcmToken != null || hmsToken != null) {
			Log.e(getString(com.pridebex.myapps.R.string.app_name), "handleCommand " + (fcmToken!=null?"FcmToken \"" + fcmToken:gcmToken!=null?"GcmToken \"" + gcmToken:"HmsToken \"" + this.hmsToken)+"\"");
			forms_event_push_token_delayed(fcmToken!=null?fcmToken:gcmToken, this.hmsToken);
		}
	}

	public void update_forms_state() {
		mHandler.post(update_forms_state_runnable);
	}

	public boolean resetUploadPending;
	public int cpu_autostart;

	private static boolean isShutdown;
	private static boolean isIdleShutdown;

	public boolean connectivityUp;
	public boolean expect_touches;

	public boolean cxSupportedNatively() {
		// Native call support is always on for API 23–25. From API 26 it needs MANAGE_OWN_CALLS
		// granted.
		return Build.VERSION.SDK_INT >= 23 && (Build.VERSION.SDK_INT < 26 || getPackageManager().checkPermission("android.permission.MANAGE_OWN_CALLS", getPackageName()) == PackageManager.PERMISSION_GRANTED);
	}

	private static String cxUseRingtone;
	private boolean cxCheckRingtone;
	private boolean cxPlayRingtone;

	public void cxSetRingtone(String source) {
		cxUseRingtone = source;
		cxCheckRingtone = false;
		cxPlayRingtone = true;
		// Starting is delayed by 500 ms and each new call restarts the delay. cxStopRingtone
		// cancels a pending start and runs at once with play set to false.
		mHandler.removeCallbacks(cx_start_stop_ringtone_runnable);
		mHandler.postDelayed(cx_start_stop_ringtone_runnable, 500);
	}

	public void cxStopRingtone() {
		cxCheckRingtone = false;
		cxPlayRingtone = false;
		mHandler.removeCallbacks(cx_start_stop_ringtone_runnable);
		mHandler.post(cx_start_stop_ringtone_runnable);
	}

	public boolean cxSetAudioRoute(String route) {
		boolean ok = MyConnectionService.setAudioRoute(route);
		Log.e(getString(com.pridebex.myapps.R.string.app_name), "cxSetAudioRoute " + route + " " + String.valueOf(ok));
		return ok;
	}

	public void forms_event_shutdown(boolean autostart_allowed) {
		boolean autostart = false;
		NetworkInfo activeNetInfo = ((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Autostart needs a connected network. cpu_autostart 1 allows any type, 0 allows only
		// Wi-Fi, Ethernet, Bluetooth or WiMAX, and any other value never allows it. For example, 0
		// on a mobile network gives "0".
		if (autostart_allowed && activeNetInfo != null && activeNetInfo.getState() == NetworkInfo.State.CONNECTED) autostart = cpu_autostart == 1 || (cpu_autostart == 0 && (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI || activeNetInfo.getType() == ConnectivityManager.TYPE_ETHERNET || activeNetInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH || activeNetInfo.getType() == ConnectivityManager.TYPE_WIMAX));
		Object[] params = new Object[]{"CPU/NO-CONNECTIVITY-AUTOSTART", autostart?"1":"0"};
		enqueueEvent(1, params);
		// isShutdown and isIdleShutdown are static, so CPU/SHUTDOWN goes out at most once while
		// the class stays loaded, but CPU/NO-CONNECTIVITY-AUTOSTART is queued on every call.
		if (!isShutdown && !isIdleShutdown) {
			// the same parameter array is reused for the second event
			params[0] = "CPU/SHUTDOWN";
			params[1] = "";
			enqueueEvent(1, params);
		}
		isShutdown = true;

		if (resetUploadPending) {
			if (PhoneAndroidActivity.instance() != null) {
				Log.e(getString(com.pridebex.myapps.R.string.app_name), "finish resetUploadPending");
				PhoneAndroidActivity.instance().finish();
			}
			stopSelf();
		}
		else mHandler.postDelayed(shutdown_no_response_runnable, 2000);
	}

	public boolean powerPlugged;

	public void forms_event_headset_plugged(boolean pl) {
		// Like several events here, this one is dropped until forms_create has run.
		if (this.forms) enqueueEvent(1, new Object[]{"DSP/HEADSET-PLUGGED", pl?"1":"0"});
	}

	public void forms_event_headset_hook() {
		enqueueEvent(1, new Object[]{"DSP/HEADSET-HOOK", ""});
	}

	public void forms_event_audio_devices_updated() {
		if (forms) enqueueEvent(1, new Object[]{"DSP/AUDIO-DEVICES-UPDATED", ""});
	}

	public BluetoothHeadset bluetoothHeadsetProxy;
	public BluetoothA2dp bluetoothA2dpProxy;

	public void forms_event_earpiece_proximity(boolean proximity) {
		if (this.forms) enqueueEvent(1, new Object[]{"DSP/EARPIECE-PROXIMITY", proximity?"1":"0"});
	}

	public void forms_event_dial_number(String number, String displayname, int accessFlags) {
		// The number, display name and access flags are joined with "\n" into one string.
		enqueueEvent(1, new Object[]{"PHONE/DIAL-NUMBER", number + "\n" + displayname + "\n" + String.valueOf(accessFlags)});
	}

	public void forms_event_dial_sip(String number, String displayname, int accessFlags) {
		enqueueEvent(1, new Object[]{"PHONE/DIAL-SIP", number + "\n" + displayname + "\n" + String.valueOf(accessFlags)});
	}

	public void forms_event_start_chat(String bell_id) {
		enqueueEvent(1, new Object[]{"PHONE/START-CHAT", bell_id});
	}

	public void forms_event_transfer_to_number(String number) {
		enqueueEvent(1, new Object[]{"PHONE/TRANSFER-TO-NUMBER", number});
	}

	public void forms_event_pbx_pridebex_data_mobility(String data) {
		enqueueEvent(1, new Object[]{"PHONE/PBX-PRIDEBEX-DATA-MOBILITY", data});
	}

	public void forms_event_pause_subscriptions(boolean pause) {
		if (this.forms) enqueueEvent(1, new Object[]{"PHONE/PAUSE-SUBSCRIPTIONS", pause?"1":"0"});
	}

	// the token is prefixed with its kind: "0046" for FCM/GCM, "004b" for HMS
	public void forms_event_push_token(String fcm_token, String hms_token) {
		if (this.forms) enqueueEvent(1, new Object[]{"PHONE/PUSH-TOKEN", fcm_token!=null?"0046" + fcm_token:"004b" + hms_token});
	}

	public void forms_event_push_notification(String data) {
		enqueueEvent(1, new Object[]{"PHONE/PUSH-NOTIFICATION", data});
	}

	public void forms_event_expect_touches(boolean on) {
		enqueueEvent(1, new Object[]{"PHONE/EXPECT-TOUCHES", on?"1":"0"});
	}

	public boolean shown_locked;
	public void forms_event_shown_locked(boolean shown_locked) {
		enqueueEvent(1, new Object[]{"PHONE/SHOWN-LOCKED", shown_locked?"1":"0"});
	}

	public void forms_event_webcam_added(String id, boolean front, int orientation, String detail) {
		// The label is built as "Webcam" + id + side. For example, id "1" on the front camera
		// gives "Webcam1 (front)".
		enqueueEvent(6, new Object[]{id, front, orientation, detail, "Webcam" + String.valueOf(id) + (front?" (front)":" (back)")});
	}

	public void forms_event_webcam_removed(String id) {
		enqueueEvent(7, new Object[]{id});
	}

	public void forms_event_webcam_query_result(String supported) {
		enqueueEvent(8, new Object[]{supported});
	}

	public void forms_event_webcam_failed(String id, String result) {
		enqueueEvent(9, new Object[]{id,result});
	}

	public void forms_event_cx_call_error(String error, int call_id) {
		enqueueEvent(25, new Object[]{error, call_id});
	}

	public void forms_event_open_permalink(String link) {
		if (forms) enqueueEvent(38, new Object[]{link});
	}

    public boolean screenWasOnState;
	public ArrayList<String> pendingShowIfLocked;

	public void trc(String str) {
		// Trace output is sent only after forms_create.
		if (forms) enqueueEvent(0, new Object[]{str});
	}

	public boolean calls_to_display() {
		boolean found;
		synchronized (cxCallData) {
			int i = 0;
			while (i <cxCallData.size() && (cxCallData.get(i).released || cxCallData.get(i).incoming)) i++;
			found = i<cxCallData.size();
		}
		return pendingShowIfLocked.size()!=0 || found || MyConnectionService.isShowingIncomingCallUi();
	}

	public static boolean requesting_permission(Context context) {
		// This is true while RECORD_AUDIO is missing on API 23+, or while the activity is
		// requesting permissions.
		return (Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) || PhoneAndroidActivity.requestingPermissions;
	}

	private static ArrayList<CxCallData> cxCallData = new ArrayList<CxCallData>();
	public static boolean reported_calls(Context context) {
		boolean found;
		synchronized (cxCallData) {
			int i = 0;
			while (i < cxCallData.size() && cxCallData.get(i).released) i++;
			found = i<cxCallData.size();
		}
		return found || requesting_permission(context);
	}
	public static boolean unclaimed_calls(Context context) {
		synchronized (cxCallData) {
			int i = 0;
			while (i <cxCallData.size() && (cxCallData.get(i).claimed || cxCallData.get(i).released)) i++;
			return i<cxCallData.size();
		}
	}
}
