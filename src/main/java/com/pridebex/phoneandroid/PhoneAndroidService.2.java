package com.pridebex.phoneandroid;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;
import com.pridebex.androidhms.MyHmsMessageService;
import com.pridebex.androidlib.MyConnectionService;
import com.pridebex.androidlib.PendingLocalNotification;
import com.pridebex.myapps.R;
import java.util.ArrayList;
import java.util.List;

public class PhoneAndroidService extends Service {

	public boolean forms;
	public String gcmToken;
	public boolean fcmTokenSet;
	public String fcmToken;
	public String hmsToken;
	public boolean hmsTokenSet;
	public String gcmMessage;
	/**
	 * When false, the runnable always keeps the service alive.
	 */
	public boolean push_notifications = true;
	public boolean headsetPresent;
	public boolean screenIsOn;
	private boolean activityStateActive;
	public boolean callPresentation;
	public boolean communicationUp;
	public boolean connectivityUp;
	public boolean avoidNativeCallScreen;

    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;

    // ---------------------------------------------------------------------------
	// update_forms_state_runnable
	// keeps the service alive or schedules the idle shutdown, reports tokens,
	// push notifications and connectivity
	// ---------------------------------------------------------------------------

	private Runnable update_forms_state_runnable = new Runnable() {
		public void run() {
			PowerManager pm;
			boolean newScreenIsOn;
			ConnectivityManager conMan;
			NetworkInfo network;
			if (forms == true) {
				pm = (PowerManager)getSystemService(POWER_SERVICE);
				newScreenIsOn = pm.isScreenOn();
				// Any of these conditions keeps the service running; with push notifications
				// turned off it is always kept alive.
				boolean keepAlive = callPresentation || communicationUp || active_calls(PhoneAndroidService.instance()) || (newScreenIsOn && PhoneAndroidActivity.instance()!=null) || 
						requesting_permission(PhoneAndroidService.instance()) || !push_notifications;
				if (!keepAlive) {
					if (Build.VERSION.SDK_INT >= 34) { // UPSIDE_DOWN_CAKE
						// On API 34 and later, idle shutdown follows 3000 ms after the last check
						// when the service has no foreground service type, else 10000 ms.
						mHandler.postDelayed(idle_shutdown_runnable, (getForegroundServiceType() == 0) ? 3000 : 10000);
					} else {
						mHandler.postDelayed(idle_shutdown_runnable, 10000);
					}
				}
				else {
					mHandler.removeCallbacks(idle_shutdown_runnable);
				}
				if (newScreenIsOn && PhoneAndroidActivity.instance()!=null && PhoneAndroidActivity.instance().activityStateActive == true) {
					// Connectivity is reported and the registration rechecked only on the change
					// from inactive to active. Wi-Fi, WiMAX, Bluetooth and Ethernet all count as
					// true.
					if (activityStateActive==false && connectivityUp==true) {
						conMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
						network = conMan.getActiveNetworkInfo();
						if (network != null) {
							PhoneAndroidService.connectivity(true, network.getType()==ConnectivityManager.TYPE_WIFI || network.getType()==ConnectivityManager.TYPE_WIMAX || network.getType()==ConnectivityManager.TYPE_BLUETOOTH || network.getType()==ConnectivityManager.TYPE_ETHERNET);
							forms_event_registration_check();
						}
					}
					activityStateActive = true;
				}
				else {
					activityStateActive = false;
				}
				if (fcmTokenSet == false)
					fcmGetToken();
				if (hmsTokenSet == false)
					MyHmsMessageService.hmsGetToken();
				// The token is sent on every run once a token has arrived. The FCM token is
				// preferred over the GCM token.
				if ((fcmTokenSet || hmsTokenSet) && (fcmToken != null || gcmToken != null || hmsToken != null)) {
					trc("handleCommand "+(fcmToken != null ? "FcmToken \""+fcmToken : (gcmToken != null ? "GcmToken \""+gcmToken : "HmsToken \""+hmsToken))+"\"");
					forms_event_push_token((fcmToken != null ? fcmToken : gcmToken), hmsToken);
				}
				if (gcmMessage != null) {
					trc("handleCommand GcmMessage \""+gcmMessage+"\"");
					forms_event_push_notification(gcmMessage);
					// Cleared so each push message is delivered only once.
					gcmMessage = null;
				}
				if (cxSupported()) {
					enqueueEvent(17, new Object[] { true });
				}
				if (cxSupportedNatively()) update_notif();
				if (activityStateActive) {
					// While the activity is in front, every pending remote local notification is
					// cancelled, and so is notification 4 with no tag.
					while (remoteLocalNotifications.size() != 0) {
						notificationManager.cancel(remoteLocalNotifications.get(0).ref, remoteLocalNotifications.get(0).id);
						remoteLocalNotifications.remove(0);
					}
					notificationManager.cancel(null, 4);
				}
				if (incomingCallActivityUuid != null && !is_call_active(incomingCallActivityUuid)) {
					// Cleared before restarting the activity so it is brought to the front only
					// once after the call ends.
					incomingCallActivityUuid = null;
					Intent i = new Intent().setClass(PhoneAndroidService.instance(), IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					PhoneAndroidService.this.startActivity(i);
				}
				if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().update_calls_to_display();
			}
		}
    };

	private Runnable cx_start_stop_ringtone_runnable = new Runnable() {
		public void run() {
			if (cxRingtone != null) {
				try {
					if (!cxPlayRingtone) {
						trc("cxStopRingtone runnable " + String.valueOf(cxRingtone.isPlaying()) + " " + cxCheckRingtone);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							audioManager.abandonAudioFocusRequest(audioFocusRequest);
                        } else {
                            audioManager.abandonAudioFocus(null);
                        }
					}
					if (cxRingtone.isPlaying()) {
						// While ringing is wanted and the check is armed, a playing ringtone is
						// left alone; this is the branch the one-second re-post keeps hitting.
						if (cxPlayRingtone && cxCheckRingtone) return;
						cxRingtone.stop();
					}
					else if (cxCheckRingtone) {
						trc("cxStartRingtone runnable not playing");
					}
					cxRingtone = null;
					cxCheckRingtone = false;
				}
				catch (IllegalStateException e) {
					Log.e(getString(R.string.app_name), "cxStopRingtone runnable", e);
					// The ringtone is kept, not cleared, so the next run retries stopping or
					// playing it one second later.
					mHandler.postDelayed(cx_start_stop_ringtone_runnable, 1000);
					return;
				}
			}
			if (cxPlayRingtone) {
				boolean native_caller_screen = cxAccountHandle != null && avoidNativeCallScreen == false && 
						temporary_phone_account(PhoneAndroidService.instance(), avoidNativeCallScreen) == false;
				if (Build.VERSION.SDK_INT >= 34 && cxAccountHandle != null) { // UPSIDE_DOWN_CAKE
					if (native_caller_screen && Build.VERSION.SDK_INT >= 23) {
						boolean contains = false;
						TelecomManager telecomManager = (TelecomManager)PhoneAndroidService.this.getSystemService(Context.TELECOM_SERVICE);
						try {
							// the native call screen is only used if our phone account is still registered
							List<PhoneAccountHandle> accounts = telecomManager.getCallCapablePhoneAccounts();
							int i;
							// The loop breaks only on an account of MyConnectionService whose id
							// equals cxAccountHandle; running off the end means it is no longer
							// registered.
							for (i = 0; i < accounts.size(); i++) {
								contains = accounts.get(i).getComponentName().getClassName().equals(MyConnectionService.class.getCanonicalName());
								if (contains && accounts.get(i).getId().equals(cxAccountHandle.getId()))
									break;
							}
							if (i == accounts.size()) native_caller_screen = false;
						}
						catch (SecurityException x) {
						}
					}
				}
				trc("cxStartRingtone runnable "+String.valueOf(cxSupported())+" "+String.valueOf(native_caller_screen)+" "+String.valueOf(MyConnectionService.isShowingIncomingCallUi())+" "+String.valueOf(audioManager.getMode())+" "+ (cxUseRingtone != null ? cxUseRingtone : "null"));
				// The app plays its own ringtone only when the native incoming call screen is not
				// in use, or is neither showing nor about to show.
				if (cxSupported() && (native_caller_screen == false || !MyConnectionService.isShowingIncomingCallUi()) && 
						(native_caller_screen == false || !soon_showing_incoming_call_ui(PhoneAndroidService.instance()))) {
					// During a call or communication session the ringtone goes to the voice call
					// stream, and audio mode and routing are left untouched.
					boolean isModeInCall = audioManager.getMode() == AudioManager.MODE_IN_CALL || audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(
                                new AudioAttributes.Builder()
                                        .setLegacyStreamType(isModeInCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING)
                                        .build()).build();
                        audioManager.requestAudioFocus(audioFocusRequest);
                    }
                    else {
                        audioManager.requestAudioFocus(null, isModeInCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    }
					if (!isModeInCall) {
						// With a headset present the ring is routed over Bluetooth SCO in normal
						// mode; otherwise SCO is turned off and ringtone mode is used.
						if (headsetPresent) {
							audioManager.setMicrophoneMute(false);
							audioManager.setMode(AudioManager.MODE_NORMAL);
							audioManager.setSpeakerphoneOn(false);
							audioManager.setBluetoothScoOn(true);
							audioManager.startBluetoothSco();
						}
						else {
							audioManager.setBluetoothScoOn(false);
							audioManager.stopBluetoothSco();
							audioManager.setSpeakerphoneOn(false);
							audioManager.setMicrophoneMute(false);
							audioManager.setMode(AudioManager.MODE_RINGTONE);
						}
					}
					if (cxUseRingtone != null && !cxUseRingtone.equals("")) {
						Uri ringtone_uri = Uri.parse(cxUseRingtone);
						cxRingtone = RingtoneManager.getRingtone(PhoneAndroidService.instance(), ringtone_uri);
					}
					// Fallback order: the configured URI, then the actual default ringtone, then a
					// valid ringtone URI, then the generic default ringtone URI.
					if (cxRingtone == null) {
						Uri default_ringtone_uri = null;
						try {
							default_ringtone_uri = RingtoneManager.getActualDefaultRingtoneUri(PhoneAndroidService.instance(), RingtoneManager.TYPE_RINGTONE); 
						}
						catch (SecurityException | NullPointerException e) {
						}
						if (default_ringtone_uri == null){
							default_ringtone_uri = RingtoneManager.getValidRingtoneUri(PhoneAndroidService.instance());
							if (default_ringtone_uri == null)
								default_ringtone_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
						}
						cxRingtone = RingtoneManager.getRingtone(PhoneAndroidService.instance(), default_ringtone_uri);
					}
					if (cxRingtone != null) {
						try {
							cxRingtone.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(isModeInCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING).build());
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) cxRingtone.setVolume(1.0f);
						}
						catch (RuntimeException e) {
						}
						try {
							cxRingtone.play();
						}
						catch (IllegalStateException e) {
							Log.e(getString(R.string.app_name), "cxStartRingtone runnable", e);
							mHandler.postDelayed(cx_start_stop_ringtone_runnable, 1000);
							return;
						}
						catch (RuntimeException e) {
						}
						// Arms the check and keeps exactly one pending run, so the ringtone is
						// checked every second while it should play.
						cxCheckRingtone = true;
						mHandler.removeCallbacks(cx_start_stop_ringtone_runnable);
						mHandler.postDelayed(cx_start_stop_ringtone_runnable, 1000);
					}
				}
			}
		}
	};

	// ---------------------------------------------------------------------------
	// shutdown_no_response_runnable
	// finishes the activity and stops the service
	// ---------------------------------------------------------------------------
	
	private Runnable shutdown_no_response_runnable = new Runnable() {
		public void run() {
			if (PhoneAndroidActivity.instance() != null) {
				Log.e(getString(R.string.app_name), "finish shutdown no response");
				PhoneAndroidActivity.instance().finish();
			}
			stopSelf();
		}
    };

	private static PhoneAndroidService instance = null;

	private Handler mHandler;
	private NotificationManager notificationManager;
	private static ArrayList<PendingLocalNotification> remoteLocalNotifications = new ArrayList<PendingLocalNotification>();

	public static String incomingCallActivityUuid;
	private static PhoneAccountHandle cxAccountHandle = null;
  	private static String cxUseRingtone = null;
	private Ringtone cxRingtone;
	private boolean cxPlayRingtone;
	private boolean cxCheckRingtone;

}
