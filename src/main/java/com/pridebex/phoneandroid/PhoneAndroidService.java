package com.pridebex.phoneandroid;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.ImageReader;
import android.media.Ringtone;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.telecom.PhoneAccountHandle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.pridebex.androidlib.ActiveCamera;
import com.pridebex.androidlib.AutostartSettingsApp;
import com.pridebex.androidlib.PendingLocalNotification;
import com.pridebex.androidlib.RingtoneData;
import com.pridebex.androidlib.TranscodingSession;
import com.pridebex.androidlib.UsedCamera;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telecom.TelecomManager;
import com.pridebex.androidhms.MyHmsMessageService;
import com.pridebex.androidlib.MyConnectionService;
import com.pridebex.myapps.R;
import android.content.BroadcastReceiver;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceCallback;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.media.AudioDeviceInfo;
import android.telecom.DisconnectCause;
import com.pridebex.androidlib.MyConnection;
import com.pridebex.androidlib.MyUncaughtExceptionHandler;
import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.graphics.BitmapFactory;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.messaging.FirebaseMessaging;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import android.app.RemoteInput;
import android.hardware.Camera;
import com.pridebex.androidilib.XmlIo;
import android.webkit.WebView;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjectionManager;
import android.view.WindowManager;
import com.pridebex.androidilib.JsonIo;
import android.content.ContentUris;
import android.provider.ContactsContract;
import android.telecom.PhoneAccount;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import java.util.Arrays;
import android.telecom.Connection;
import android.telecom.StatusHints;
import android.net.wifi.WifiInfo;
import android.os.BatteryManager;
import android.os.Parcelable;
import android.os.Vibrator;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import com.pridebex.androidlib.AlarmReceiver;
import java.util.Locale;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.media.MediaScannerConnection;
import android.text.format.Time;
import java.io.FileOutputStream;
import java.util.Iterator;
import android.content.ContentResolver;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.text.Html;
import androidx.core.content.FileProvider;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import com.pridebex.androidilib.Cipher;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import android.app.NotificationChannel;
import android.bluetooth.BluetoothDevice;
import android.os.Environment;
import com.pridebex.androidlib.TimerReceiver;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.media.Image;
import android.os.IBinder;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import android.graphics.PixelFormat;
import android.view.OrientationEventListener;

public class PhoneAndroidService extends Service {

    public final static String SCHEME_H323 = "sip";

    /**
     * Parameter type lists for reflective method lookup; mStartFgSign matches
     * Service.startForeground(int, Notification) and mStopFgSign matches stopForeground(boolean),
     * so order and types must stay exactly as listed or no method matches.
     */
    private final static Class<?>[] mSetFgSign = new Class<?>[] {
        boolean.class};
    private final static Class<?>[] mStartFgSign = new Class<?>[] {
            int.class, Notification.class};
    private final static Class<?>[] mStopFgSign = new Class<?>[] {
            boolean.class};

    /**
     * These ids must stay distinct, since posting a notification with an id already shown replaces
     * that notification.
     */
    private final static int NOTIF_ID = 1;
    private final static int INCALL_NOTIF_ID = 2;
    private final static int REMOTE_NOTIF_ID = 4;
    private final static int CUSTOM_NOTIF_ID = 6;
    public final static String NOTIF_REF =      "00000000000000000000000000000001";

    private Class<? extends Activity> callPresentationActivity = PhoneAndroidActivity.class;
    public boolean callPresentationExtended = false;
    public boolean callPresentation = false;
    public boolean avoidNativeCallScreen = false;
    public boolean hideFromNativeCallList = false;
    private boolean useSignalingApp;

    private boolean transferToNormalizedNumber = false;

    private boolean prevPlugged = false;

    private boolean activityStateActive;

    private PowerManager.WakeLock startupWakeLock = null;
    public String connInfoSec = null;
    public String connInfoPri = null;
    public String connInfoCur = null;
    public String connInfoMaster = null;
    public boolean connInfoUp = false;
    public boolean connInfoStandby = false;
    public boolean resetUploadPending = false;
    public boolean uploadStart = false;
    public boolean uploadComplete = false;
    public boolean connectivityUp = false;
    public boolean communicationUp = false;
    public boolean powerPlugged = false;
    public String browse_uri = null;
    public boolean handsetMode = false;
    public boolean headsetMode = false;
    public boolean headsetEnabled;
    public boolean headsetSwitched;
    public boolean headsetPresent = false;
    public boolean hookstateOffhook;
    public boolean bluetoothHeadsetHangup = false;
    public int bluetooth_headset_mode;
    public BluetoothHeadset bluetoothHeadsetProxy;
    private BluetoothProfile.ServiceListener bluetoothHeadsetServiceListener;
    public BluetoothA2dp bluetoothA2dpProxy;
    private BluetoothProfile.ServiceListener bluetoothA2dpServiceListener;
    public boolean speakerphoneMode = false;
    public boolean speakerphoneSwitched;
    public boolean speakerphoneEnabled;
    public boolean docking_switches_hook = false;
    public boolean microphoneDisabled = false;
    public boolean microphoneMuted = false;
    public boolean dialingGSM = false;
    public boolean dirDialMode = false;
    public boolean dirDialModeSoftKeyboard = false;
    private boolean headsetConnected = false;
    public boolean hideDialKeypad = false;
    public boolean showDialKeypadForMessages = false;
    public boolean dtmfActive = false;
    public String ExternalCallNumber = null;
    public boolean disclaimerAgreed = false;
    public boolean statusBarHidden = false;
    public boolean statusBarDarkText = false;
    public int statusBarColor = -1;
    public boolean forms = false;
    public boolean registrationStateUp = false;
    public int registrationStateValue = 0;
    public int dial_location_internal_length = 3;
    public String dial_location_country_code = null;
    public String dial_location_area_code = null;
    public String dial_location_subscriber_numbers = null;
    public String dial_location_national_prefix = null;
    public String dial_location_international_prefix = null;
    public boolean log_browser = false;
    public boolean expect_touches;
    public  String appCodepath = null;
    public AutostartSettingsApp autostartSettingsApp = null;
    public int gsm_call_method;
    private String commands = null;

    /**
     * Public so other components can build the same action; a receiver filter must match this
     * string exactly.
     */
    public static final String resetAlarmIntent = "com.pridebex.clientandroid.RESET_ALARM";
    private AlarmManager alarmManager = null;
    private final static String timerAlarmIntent = "com.pridebex.clientandroid.TIMER_ALARM";
    private Intent timerIntent = null;
    private PendingIntent timerPendingIntent = null;

    private AudioManager audioManager = null;
    private boolean bluetooth_audio_toggling = false;

    public int last_key_code;
    public int last_key_flag;

    public boolean webserver_started = false;
    public boolean push_notifications = true;
    public String cert_string = "";
    public String start_fix_cert_url = "";
    public String webserver_url = "";
    public String user_agent = "";
    public String url_to_load = "";
    public boolean userLeaveHint = false;

    public boolean screen_capture_started = false;

    public int dirDomain = 0;

    public boolean initDirDomain = false;
    public int dirDomainInit = 0;

    public Editable dirSearchText = new SpannableStringBuilder();

    public String mobility_phone_number = null;
    public String mobility_device_id = null;

    public boolean fcmTokenSet = false;
    public String fcmToken;

    public String gcmToken;
    public String gcmMessage;

    public boolean hmsTokenSet = false;
    public String hmsToken;

    public static final String FIRMWARE_FILE_NAME = "myapps.apk";
    public static final String CODEPATH_FILE_NAME = "phone_codepath.tag";
    public static final String CONFIG_FILE_NAME = "config.json";
    public static final String STARTLOG_FILE_NAME = "phone_startlog.txt";
    public static final String JNI_LIB_FILE_NAME = "client_android-jni";

    public static final String EXCEPTIONS_FILE_NAME = "phone_exceptions.txt";
    public static final String LOGCAT_FILE_TEMPLATE = "phone_logcat";
    public static final String LOGCAT_FILE_EXT = ".txt";
    public static final int LOGCAT_FILE_COUNT = 4;
    public static final String CRASHLOG_FILE_TEMPLATE = "phone_crashlog";
    public static final String CRASHLOG_FILE_EXT = ".txt";
    public static final int CRASHLOG_FILE_COUNT = 4;

    public File appExternalDirectory = null;
    private ArrayList<ActiveCamera> activeCameras = null;
    private ArrayList<UsedCamera> usedCameras = null;
    private boolean camerasBlanked = false;
    private boolean camerasPaused = false;

    public ArrayList<RingtoneData> ringtone_data = null;
    public ArrayList<RingtoneData> tone_data = null;

    public String new_contact_name = null;
    public String new_contact_e164 = null;
    public String new_contact_h323 = null;

    public boolean shown_locked = false;
    public ArrayList<String> pendingShowIfLocked;

    public Context appContext = null;

    private boolean proximityNearby = false;
    private String performAudioRouteChangedDeviceId = null;
    private String performAudioRouteChangedUUID = null;

    private boolean performSetMutedCallActionMuted = false;
    private String performSetMutedCallActionUUID = null;

    private boolean performSetHeldCallActionHeld = false;
    private String performSetHeldCallActionUUID = null;

    IntentFilter packageChangedFilter = null;

    IntentFilter userPresentFilter = null;

    IntentFilter connectivityChangedFilter;
    IntentFilter bluetoothAclChangedFilter;
    IntentFilter bluetoothStateChangedFilter;

    public boolean screenIsOn;
    public boolean screenWasOnState;
    IntentFilter screenOnOffFilter = null;
    IntentFilter ringerChangedFilter = null;

    private String wifiSSID = "";
    private SupplicantState wifiSupplicantState = SupplicantState.UNINITIALIZED;
    private int wifiRssiLevel = 0;
    private int wifiIpAddress = 0;

    public String dial_location = null;

    private ComponentName dial_intent_activity_component;

    private NotificationManager notificationManager;
    private Notification notif;
    private Notification.Builder notifBuilder;
    private String notificationTitle = null;
    private String notificationText = null;
    private int lastNotificationIcon = 0;
    private int lastNotificationNumber = 0;
    private String lastNotificationText = null;

    private final static int IC_LEVEL_RSSI_0 = 0;
    private final static int IC_LEVEL_RSSI_COUNT = 11;
    /**
     * Shares index 0 with IC_LEVEL_RSSI_0, and status_icons maps both 0 and 2 to the registered
     * icon, so waiting for registration and being registered show the same icon.
     */
    private final static int IC_LEVEL_WAIT_REG = 0;
    private final static int IC_LEVEL_NO_REG = 1;
    private final static int IC_LEVEL_REGISTERED = 2;
    private final static int IC_LEVEL_UPLOAD_PENDING = 3;
    private final static int IC_LEVEL_MISSED_1 = 4;
    private final static int IC_LEVEL_MISSED_2 = 5;
    private final static int IC_LEVEL_MISSED_3 = 6;
    private final static int IC_LEVEL_MISSED_4 = 7;
    private final static int IC_LEVEL_MISSED_5 = 8;
    private final static int IC_LEVEL_MISSED_5PLUS = 9;
    private final static int IC_LEVEL_COMMUNICATION = 10;
    /**
     * Highest level index; status_icons holds one entry per level, 12 in all, so a new level needs
     * a matching entry at the same position or the lookup throws ArrayIndexOutOfBoundsException.
     */
    private final static int IC_LEVEL_NO_CONNECTIVITY = 11;

    private final static int RSSI_STEP = 3;
    private final static int RSSI_BASE = -81;

    // indexed by the IC_LEVEL_* values
    private final static int status_icons[] = { com.pridebex.myapps.R.drawable.status_registered,
            com.pridebex.myapps.R.drawable.status_no_reg, com.pridebex.myapps.R.drawable.status_registered,
            com.pridebex.myapps.R.drawable.status_upload_pending, com.pridebex.myapps.R.drawable.status_missed_1,
            com.pridebex.myapps.R.drawable.status_missed_2, com.pridebex.myapps.R.drawable.status_missed_3,
            com.pridebex.myapps.R.drawable.status_missed_4, com.pridebex.myapps.R.drawable.status_missed_5,
            com.pridebex.myapps.R.drawable.status_missed_5plus, com.pridebex.myapps.R.drawable.status_communication,
            com.pridebex.myapps.R.drawable.status_no_connectivity
    };


    int phonelist_number_column;
    int phonelist_type_column;
    int phonelist_date_column;
    int phonelist_cached_name_column;
    int phonelist_duration_column;
    int phonelist_is_new_column;
    int phonelist_is_read_column;
    Cursor phonelist_cursor;
    private PhonelistContentObserver phonelist_content_observer = null;

    private final static String KEY_REMOTE_INPUT_REPLY = "com.pridebex.phoneandroid.REPLY";

    private ArrayList<TranscodingSession> transcodingSessions = null;

    private ArrayList<PendingLocalNotification> pendingLocalNotifications;
    private ArrayList<PendingLocalNotification> presentedLocalNotifications;
    /**
     * Static and created at class load, unlike the two lists above, so it exists before any
     * service instance and is shared by all of them.
     */
    private static ArrayList<PendingLocalNotification> remoteLocalNotifications = new ArrayList<>();

    private int change_localized_texts_index = 0;
    public List<String> localized_texts = null;

    private int registration_check_request;
    private int registration_check_confirm;

    private ArrayList<WebserverGetData> webserverGetQueue;
    /**
     * Chunk size in bytes; at this size 150000 bytes split into 64000, 64000 and 22000.
     */
    private static final int webserverGetChunkSize = 64000;
    private byte[] webserverGetData;
    private int webserverGetPos = 0;

    /**
     * 10*60*1000 = 600000 ms, a ten-minute window; the product stays well inside int range.
     */
    private static final int DROPBOX_READ_HISTORY_MS = 10*60*1000;

    private MediaProjection mediaProjection = null;
    private VirtualDisplay virtualDisplay = null;
    private ImageReader imageReader = null;
    private long lastCaptureTime = 0;
    private int displayRotation;

    private ArrayList<BadgeCount> pendingBadgeCounts = null;

    private static boolean android_opensles_loaded;

    private OrientationChangeCallback orientationChangeCallback = null;

    private LogcatThread logcatThread;

    private int callthrough_check_request = 0;
    private String callthrough_phone_number = null;

    public int dialer_claim = 0;
    public static boolean choosingDialer = false;
    public boolean orientation_adaptation_off = false;
    public int cpu_autostart = 0;
    public boolean cpu_shutdown = false;
    public int gsm_use = 0;
    public int display_on_if_charging = 0;



    private ArrayList<ContactsSearchData> contactsSearchQueue = null;
    private final static int contactsSearchStateIdle = 0;
    private final static int contactsSearchStatePlus = 1;
    private final static int contactsSearchStateIntl = 2;
    private final static int contactsSearchStateNtl = 3;
    private final static int contactsSearchStateSubs = 4;
    private Cursor contactsSearchCursor = null;
    private static final int phonelist_import_chunk_size = 100;

    private static PhoneAccountHandle cxAccountHandle = null;
    private static ArrayList<CxCallData> cxCallData = new ArrayList<>();
    private static String cxUseRingtone = null;
    private static boolean cxSupportsVideo = true;
    public String cxPlaceCallUUID = null;
    public String cxPlaceCallName = null;
    private Ringtone cxRingtone = null;
    private boolean cxCheckRingtone = false;
    private boolean cxPlayRingtone;
    private Notification.Builder cxNotificationBuilder;

    /**
     * Tags must match the DropBoxManager entry tags exactly, including case.
     */
    private static final String[] DROPBOX_READ_SYSTEM_TAGS = {
            "system_app_anr", "system_app_wtf", "system_app_crash",
            "system_server_anr", "system_server_wtf", "system_server_crash",
            "BATTERY_DISCHARGE_INFO", "SYSTEM_RECOVERY_LOG",
            "SYSTEM_BOOT", "SYSTEM_LAST_KMSG", "APANIC_CONSOLE",
            "APANIC_THREADS", "SYSTEM_RESTART", "SYSTEM_TOMBSTONE",
            "data_app_strictmode" };

    /**
     * A narrower set holding only the tombstone tag from the list above.
     */
    private final static String[] DROPBOX_READ_TAGS = {
            "SYSTEM_TOMBSTONE" };

    // WifiManager
    private WifiManager wifiManager = null;

    private Runnable idle_shutdown_runnable = new Runnable() {
        @Override
        public void run() {
            // All three checks are needed: no active call may be cut off, and the two flags stop a
            // second shutdown event when the runnable runs more than once.
            if (!active_calls(PhoneAndroidService.instance()) && !isShutdown && !isIdleShutdown) {
                trc( "idle_shutdown");
                // Set before the event is queued so a repeated run sees it; being static, it
                // outlasts this service instance.
                isIdleShutdown = true;
                enqueueEvent(1, new Object[]{"CPU/SHUTDOWN", "1"});
            }
        }
    };

    private Handler mHandler = null;

    private static boolean isIdleShutdown = false;
    private static boolean isShutdown = false;

    private AudioFocusRequest audioFocusRequest;

    private Method mStartForeground;
    private Method mStopForeground;
    private Method mSetForeground;

    private boolean prevPhoneAccountEnabled;

    private PendingIntent notifContentIntent = null;

    private Runnable async_signal_runnable = new Runnable() {
        @Override
        public void run() {
            // Drains the async queue on whichever thread this runnable is posted to; the runnable
            // itself holds no state.
            PhoneAndroidService.dequeueAsync();
        }
    };

    // pushes a token that was received before it could be delivered
    private Runnable forms_event_push_token_runnable = new Runnable() {
        @Override
        public void run() {
            // Pushes only once a token fetch has completed and at least one token exists;
            // otherwise the run does nothing.
            if ((fcmTokenSet || hmsTokenSet) && (fcmToken != null || gcmToken != null || hmsToken != null)) {
                trc((fcmToken != null ? ("FcmToken delayed \"" + fcmToken) : (gcmToken != null ? ("GcmToken delayed \"" + gcmToken) : ("HmsToken delayed \"" + hmsToken))) + "\"");
                forms_event_push_token((fcmToken != null) ? fcmToken : gcmToken, hmsToken);
            }
        }
    };

    private class PhonelistContentObserver extends ContentObserver {

        PhonelistContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Changes caused by this app's own writes are ignored, and nothing is queued until
            // forms is set.
            if (!selfChange && forms) {
                enqueueEvent(32, new Object[]{0});
            }
        }
    }

    private TelephonyManager telephonyManager = null;

    private IntentFilter batteryChangedFilter = null;
    private boolean newPlugged = false;

    private OnCompleteListener<String> getTokenCompleteListener = new OnCompleteListener<String>() {
        @Override
        public void onComplete(Task<String> task) {
            if (task.isSuccessful()) {
                fcmToken = task.getResult();
            }
            else {
                // Logged under the app name as tag; the token field is left unchanged.
                Log.e(getString(com.pridebex.myapps.R.string.app_name), "getToken failed", task.getException());
            }
            // Set even when the fetch fails, so the push-token step and the delayed runnable treat
            // the fetch as finished; on failure fcmToken keeps its earlier value, which may still
            // be null.
            fcmTokenSet = true;
            // A failed FCM fetch can still push a GCM or HMS token already held; with no token at
            // all nothing is sent.
            if (fcmToken != null || gcmToken != null || hmsToken != null) {
                trc("handleCommand " + (fcmToken != null ? ("FcmToken \"" + fcmToken) : (gcmToken != null ? ("GcmToken \"" + gcmToken) : ("HmsToken \"" + hmsToken))) + "\"");
                // FCM wins over GCM for the first argument and the HMS token always goes as the
                // second, so either argument can be null.
                forms_event_push_token((fcmToken != null) ? fcmToken : gcmToken, hmsToken);
            }
        }
    };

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
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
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
					notificationManager.cancel(null, REMOTE_NOTIF_ID);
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
						// left alone and checked again one second later.
						if (cxPlayRingtone && cxCheckRingtone) {
							mHandler.postDelayed(cx_start_stop_ringtone_runnable, 1000);
							return;
						}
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
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && cxAccountHandle != null) {
					if (native_caller_screen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
            notif.audioStreamType = Notification.STREAM_DEFAULT;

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
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && !Settings.canDrawOverlays(instance())) {
                critical_notif = true;
            }

            // Since && binds tighter than ||, any one of three cases picks icon 11: a phone
            // account that was enabled earlier and is now missing (unless the native call screen
            // is avoided), a missing overlay permission, or the activity reporting
            // unexpectedInCommunication. Lost connectivity uses the same icon.
            if (prevPhoneAccountEnabled && !phone_account_ok && !avoidNativeCallScreen || critical_notif || PhoneAndroidActivity.instance() != null && PhoneAndroidActivity.instance().unexpectedInCommunication) {
                notif.icon = status_icons[IC_LEVEL_NO_CONNECTIVITY];
            }
            else if (connectivityUp) {
                // Counts 1 to 4 map to icons 4 to 7, exactly 5 maps to 8, and anything above 5
                // maps to 9. With a count of zero, the registration state chooses between icons 2
                // and 0.
                if (activityBadgeCount > 5) {
                    notif.icon = status_icons[IC_LEVEL_MISSED_5PLUS];
                }
                else if (activityBadgeCount >= 5) {
                    notif.icon = status_icons[IC_LEVEL_MISSED_5];
                }
                else if (activityBadgeCount >= 4) {
                    notif.icon = status_icons[IC_LEVEL_MISSED_4];
                }
                else if (activityBadgeCount >= 3) {
                    notif.icon = status_icons[IC_LEVEL_MISSED_3];
                }
                else if (activityBadgeCount >= 2) {
                    notif.icon = status_icons[IC_LEVEL_MISSED_2];
                }
                else if (activityBadgeCount >= 1) {
                    notif.icon = status_icons[IC_LEVEL_MISSED_1];
                }
                else if (registrationStateUp) {
                    notif.icon = status_icons[IC_LEVEL_REGISTERED];
                }
                else {
                    notif.icon = status_icons[0];
                }
                // An active communication overrides the badge and registration icon, but only
                // while connectivity is up.
                if (communicationUp) {
                    notif.icon = status_icons[IC_LEVEL_COMMUNICATION];
                }
            }
            else {
                notif.icon = status_icons[IC_LEVEL_NO_CONNECTIVITY];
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
                notifyWrapper(NOTIF_ID, notif);
            else {
                notifyWrapper(NOTIF_ID, notif);
            }
        }
    };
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
    private Runnable registration_check_confirm_runnable = new Runnable() {
        public void run() {
            // Equal request and confirm values mean this runnable has run since the last request
            // was set.
            registration_check_confirm = registration_check_request;
        }
    };
    static {
        // The OpenSL ES library is optional, and its absence only leaves android_opensles_loaded
        // false. The JNI library load is not caught, so a missing library makes class
        // initialisation fail.
        try {
            System.loadLibrary("client_android_opensles");
            android_opensles_loaded = true;
        }
        catch (UnsatisfiedLinkError e) { }
        System.loadLibrary(JNI_LIB_FILE_NAME);
    }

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
    private Runnable startCallPresentationActivityRunnable = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent().setClass(PhoneAndroidService.instance(), callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
        }
    };

    /**
     * Build.VERSION.SDK is parsed as an int. The callback stays null below API 21, where
     * CameraManager does not exist, so code that registers it must check for null.
     */
    CameraManager.AvailabilityCallback camera_availability_callback = Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.LOLLIPOP ? null : new CameraManager.AvailabilityCallback() {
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

    private VirtualDisplayStateCallback virtualDisplayStateCallback = new VirtualDisplayStateCallback();

    private Runnable restart_media_projection_runnable = new Runnable() {
        @Override
        public void run() {
            trc("Restart MediaProjection");

            // From API 34 the screen capture permission is requested again through the activity.
            // Below that, capture restarts as if permission were granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (PhoneAndroidActivity.instance() != null)
                    PhoneAndroidActivity.instance().requestScreenCapturePermission();
            }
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
            // onPowerConnected() or onPowerDisconnected() runs on the edge. A repeated post with
            // no change does nothing.
            if (newPlugged ^ prevPlugged) {
                prevPlugged = !prevPlugged;

                trc("onPowerConnected "+powerPlugged+" "+prevPlugged);

                if (prevPlugged)
                    onPowerConnected();
                else
                    onPowerDisconnected();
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
    AudioManager.OnCommunicationDeviceChangedListener onCommunicationDeviceChangedListener = Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.S ? null : new android.media.AudioManager.OnCommunicationDeviceChangedListener() {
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

    // The adapter, headset and A2DP broadcasts are handed on with their extras.
    BroadcastReceiver bluetoothStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Parcelable device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
            int prevState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
            if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction()))
                onBluetoothStateChange(intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1));
            else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction()))
                onBluetoothConnectionChange(device, state, prevState);
            else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(intent.getAction()))
                onBluetoothAudioChange(device, state, prevState);
            else if (BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED.equals(intent.getAction()))
                onBluetoothPlayingChange(device, state, prevState);
            else if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(intent.getAction()))
                onBluetoothVendorEvent(device, intent.getStringExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD),
                    intent.getIntExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD_TYPE, -1), null);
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
    private AudioDeviceCallback audioDeviceCallback = Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.M ? null : new AudioDeviceCallback() {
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
                int call_index = 0;

                while (call_index < cxCallData.size() && !cxCallData.get(call_index).uuid.equals(uuid))
                    call_index++;

                if (call_index < cxCallData.size()) {
                    // An event is sent only if the held state really changes. An unknown uuid
                    // changes nothing and sends nothing.
                    held_state_changed = (hold != cxCallData.get(call_index).held);

                    cxCallData.get(call_index).held = hold;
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
                    if (cxAccountHandle != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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

            if (cxAccountHandle != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
    public void setTimer(long ms) {
    	// Alarms are used only below API 34 and only when push notifications are off. ms is a
    	// trigger time on the elapsed-since-boot clock, not a delay. From API 23
    	// setAndAllowWhileIdle lets the alarm fire in Doze.
    	if (Build.VERSION.SDK_INT<Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !push_notifications) {
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, ms, timerPendingIntent);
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
		if (Integer.parseInt(Build.VERSION.SDK)>=Build.VERSION_CODES.HONEYCOMB) {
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
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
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
		if (Integer.parseInt(Build.VERSION.SDK)>=Build.VERSION_CODES.HONEYCOMB) {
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
		if (Integer.parseInt(Build.VERSION.SDK)>=Build.VERSION_CODES.HONEYCOMB) forms_event_headset_plugged(headsetPresent);
		try {telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);} catch (SecurityException ex) {}
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) audioManager.addOnCommunicationDeviceChangedListener(getMainExecutor(), onCommunicationDeviceChangedListener);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) audioManager.registerAudioDeviceCallback(audioDeviceCallback, mHandler);
		phonelist_content_observer = new PhonelistContentObserver(mHandler);
		try {getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, phonelist_content_observer);} catch (SecurityException ex) {}
		notificationText = "";
		notifSetLatestEventInfo(this, notificationTitle, notificationText, notifContentIntent);
		// Touches are expected only when not on power and the screen was not on.
		expect_touches = !powerPlugged && !screenWasOnState;
		forms_event_expect_touches(expect_touches);
		forms_event_shown_locked(shown_locked = ((KeyguardManager)getSystemService(KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode());
		if (Integer.parseInt(Build.VERSION.SDK)>=Build.VERSION_CODES.LOLLIPOP) ((CameraManager)getSystemService(Context.CAMERA_SERVICE)).registerAvailabilityCallback(camera_availability_callback,mHandler);
		update_forms_state();
		// This posts the notification rebuilt just above.
		notifyWrapper(NOTIF_ID, notif);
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

	public boolean cxSupportedNatively() {
		// Native call support is always on for API 23–25. From API 26 it needs MANAGE_OWN_CALLS
		// granted.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().checkPermission(Manifest.permission.MANAGE_OWN_CALLS, getPackageName()) == PackageManager.PERMISSION_GRANTED);
	}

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
	public void forms_event_shown_locked(boolean shown_locked) {
		enqueueEvent(1, new Object[]{"PHONE/SHOWN-LOCKED", shown_locked?"1":"0"});
	}

	public void forms_event_webcam_added(String id, boolean front, int orientation, String detail) {
		// The label is built as "Webcam" + id + side. For example, id "1" on the front camera
		// gives "Webcam1 (front)".
		enqueueEvent(6, new Object[]{id, front, orientation, detail, "Webcam" + id + (front?" (front)":" (back)")});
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
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) || PhoneAndroidActivity.requestingPermissions;
	}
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

	public static boolean claimed_calls(Context context) {
		// Every access to the static cxCallData list must hold its lock.
		synchronized (cxCallData) {
			int i = 0;
			while (i < cxCallData.size() && (!cxCallData.get(i).claimed || cxCallData.get(i).released)) i++;
			return i < cxCallData.size();
		}
	}

	public static boolean soon_showing_incoming_call_ui(Context context)
	{
		synchronized (cxCallData) {
			int i = 0;
			while (i < cxCallData.size() && (!cxCallData.get(i).soon_showing_incoming_call_ui || cxCallData.get(i).released)) i++;
			return i < cxCallData.size();
		}
	}

	public void update_notif()
	{
		mHandler.post(update_notif_runnable);
	}

	private void removeLocalNotification(String id) // removes all notifications whose ref starts with the id argument
	{
		// The index advances only when nothing was removed, so the element that shifts into slot i
		// is still checked.
		for (int i = 0; i < pendingLocalNotifications.size();)
		{
			if (pendingLocalNotifications.get(i).ref.startsWith(id))
			{
				pendingLocalNotifications.remove(i);
				continue;
			}
			++i;
		}
		for (int i = 0; i < presentedLocalNotifications.size();)
		{
			if (presentedLocalNotifications.get(i).ref.startsWith(id))
			{
				presentedLocalNotifications.get(i).cancelNotify();
		    	notificationManager.cancel(presentedLocalNotifications.get(i).ref, presentedLocalNotifications.get(i).id);
		    	presentedLocalNotifications.remove(i); 
				continue;
			}
			++i;
		}
	}


	private void cancelAllLocalNotifications()
	{
		stopForegroundCompat(NOTIF_ID);
		// cancelAll also removes notification 1, so it is posted again from notif right after.
		notificationManager.cancelAll();

		notificationManager.notify(null, NOTIF_ID, notif);
	}

	public void removeAllLocalNotifications()
	{
		pendingLocalNotifications.clear();
		
		while (presentedLocalNotifications.size() != 0)
		{
			presentedLocalNotifications.get(0).cancelNotify();
	    	notificationManager.cancel(presentedLocalNotifications.get(0).ref, presentedLocalNotifications.get(0).id);
	    	presentedLocalNotifications.remove(0); 
		}
		presentedLocalNotifications.clear();

		cancelAllLocalNotifications();
	}

	public boolean no_media_call_mode()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		// When gsm_use is 3, the result is always true. When it is 4, the result is true only with
		// no active network or one that is not Wi-Fi, WiMAX, Bluetooth or Ethernet. Other values
		// always give false.
		if (gsm_use == 3 || (gsm_use == 4 && (info == null || (info.getType() != ConnectivityManager.TYPE_WIFI && info.getType() != ConnectivityManager.TYPE_WIMAX 
			&& info.getType() != ConnectivityManager.TYPE_BLUETOOTH && info.getType() != ConnectivityManager.TYPE_ETHERNET))))
				return true;
		return false;
	}

	public void update_no_media_call()
	{
		if(registrationStateUp)
		{
			StringBuilder mobility = new StringBuilder(1024);
			XmlIo xmlIo = new XmlIo();
			xmlIo.add_attrib_bool(xmlIo.add_tag(0xFFFF, "no-media-call"), "on", no_media_call_mode());
			xmlIo.encode_to_string(0, mobility);
			forms_event_pbx_pridebex_data_mobility(mobility.toString());
		}
	}

	// true for every camera that is not facing back
	private boolean cameraFacingFront(String cameraId)
	{
		// The camera2 API, which supplies CameraManager, is used from API 21. Older versions use
		// android.hardware.Camera with a numeric id.
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);

		if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
		{
			CameraManager m = (CameraManager)getSystemService(Context.CAMERA_SERVICE);
			boolean isFront;

			try {
				CameraCharacteristics chars = m.getCameraCharacteristics(cameraId);
				// Any lens not facing back, including external ones, counts as front. An unknown
				// id or an access failure counts as not front.
				isFront = chars.get(CameraCharacteristics.LENS_FACING).intValue() != CameraCharacteristics.LENS_FACING_BACK;
			} catch ( CameraAccessException e){
				isFront = false;
			} catch ( IllegalArgumentException e){
				isFront = false;
			}

			return isFront;
		}
		else
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(Integer.valueOf(cameraId), info);
			return (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
		}
	}

	private void stopCamera(String id)
	{
		// While locked, paused, or blanked for a front camera, nothing is stopped. startCamera
		// likewise returns true without starting anything.
		if (shown_locked || camerasPaused || (camerasBlanked && cameraFacingFront(id)))
			return;
		int i;
		for (i = 0; i < activeCameras.size() && !activeCameras.get(i).id.equals(id); i++);
		if (i < activeCameras.size())
		{
			ActiveCamera c = activeCameras.get(i);
			c.stop();
			activeCameras.remove(c);
		}
	}

	private boolean startCamera(String id, int width, int height, boolean hdVideo)
	{
		if (shown_locked || camerasPaused || (camerasBlanked && cameraFacingFront(id)))
			return true;
		int i;
		for (i = 0; i < activeCameras.size() && !activeCameras.get(i).id.equals(id); i++);
		if (i >= activeCameras.size())
		{
			ActiveCamera c = new ActiveCamera();
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.LOLLIPOP)
				c.cameraManager = (CameraManager)getSystemService(Context.CAMERA_SERVICE);
			c.id = id;
			if (cameraFacingFront(id))
				c.blankOutVideo(proximityNearby);
			activeCameras.add(c);
			return c.start(mHandler, width, height, hdVideo, true);
		}
		return true;
	}

	public void pauseCameras()
	{
		if (!camerasPaused)
		{
			int i;
			for (i = 0; i < usedCameras.size(); i++)
			{
				stopCamera(usedCameras.get(i).id);
			}
			camerasPaused = true;
			// Dropping any pending resume keeps an earlier resumeCameras from restarting cameras
			// after this pause.
			mHandler.removeCallbacks(resumeCamerasRunnable);
		}
	}

	public void resumeCameras()
	{
		if (forms && getPackageManager().checkPermission(Manifest.permission.CAMERA, getPackageName()) == PackageManager.PERMISSION_GRANTED)
		{
			report_webcams(null);
		}

		if (camerasPaused)
		{
			camerasPaused = false;
			// Removing before posting keeps repeated calls from queuing more than one resume,
			// which runs 2000 ms after the last call.
			mHandler.removeCallbacks(resumeCamerasRunnable);
			mHandler.postDelayed(resumeCamerasRunnable, 2000);
		}
	}

	public void onProximityChange(boolean near)
	{
		// Repeated reports of the same state are ignored.
		if (near != proximityNearby)
		{
			forms_event_earpiece_proximity(near);
			proximityNearby = near;
			
			// blank out the video of front cameras while something is near
			for (int i = 0; i < activeCameras.size(); i++)
			{
				if (cameraFacingFront(activeCameras.get(i).id))
					activeCameras.get(i).blankOutVideo(proximityNearby);
			}

			// The blank toggle runs 2000 ms after the last change. It is posted only when the new
			// proximity state differs from camerasBlanked, so bouncing back within 2 s cancels it.
			mHandler.removeCallbacks(blankCamerasRunnable);
			if (proximityNearby)
			{
				if (!camerasBlanked)
					mHandler.postDelayed(blankCamerasRunnable, 2000);
			}
			else
			{
				if (camerasBlanked)
					mHandler.postDelayed(blankCamerasRunnable, 2000);
			}
			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().on_orientation_adaptation();
		}
	}

	public void deleteTranscodingSession(TranscodingSession ts)
	{
		ts.stop();
		transcodingSessions.remove(ts);
	}


	public void forms_video_transcode(int blackwhite, int session_id, int param1, int param2, int param3, byte[] data, int data_len, int restart, int adjust_U, int adjust_V, int adjust_Y_scale, int adjust_Y_floor, int adjust_Y_ceiling, int fps)
	{
		int i;
		for (i = 0; i < transcodingSessions.size() && transcodingSessions.get(i).sessionID != session_id; i++);
		// restart == 0 ends the session if one exists and always enqueues event 12 with zeroed
		// arguments.
		if (restart == 0)
		{
			if (i < transcodingSessions.size())
			{
				deleteTranscodingSession(transcodingSessions.get(i));
			}
			enqueueEvent(12, new Object[]{session_id, 0, 0, 0, 0, 0, null, 0, 0, 0, 0});			
		}
		else
		{		
			TranscodingSession transcodingSession = null;
			if (i < transcodingSessions.size())
				transcodingSession = transcodingSessions.get(i);
			else
			{
				// An unknown session_id creates and starts a new session before the first
				// transcode call.
				transcodingSession = new TranscodingSession();
				transcodingSession.sessionID = session_id;
				transcodingSessions.add(transcodingSession);
				transcodingSession.start(mHandler);
			}
			transcodingSession.transcode(param1, param2, param3, data, data_len, restart, adjust_U, adjust_V, adjust_Y_scale, adjust_Y_floor, adjust_Y_ceiling, fps);
		}
	}

	// type 1: ringing call, types 4 and 6: messages that can be replied to
	private static void PrepareLocalNotification(Context context, Notification.Builder b, PendingLocalNotification pn, int type, String title, String body, String small_icon, String large_icon, String sound, String label_reply_or_decline, String label_accept, String label_decline, String confId)
	{					

		Uri sound_uri = null;
		if (sound != null && !sound.equals(""))	
		{
			sound_uri = Uri.parse(sound);
			
			try
			{
				// If the requested sound cannot be loaded, type 1 falls back in order to the
				// actual default ringtone, then a valid ringtone, then the default ringtone URI.
				// Other types use the notification sound instead. Any exception leaves the parsed
				// URI in place.
				if (RingtoneManager.getRingtone(context, sound_uri) == null) // sound not available, fall back to a default one
				{
					if (type == 1)
					{
						try
						{
							sound_uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
						}
						catch (SecurityException e)
						{
						} 
						catch (NullPointerException e)
						{
						}
						if (sound_uri == null)
						{
							sound_uri = RingtoneManager.getValidRingtoneUri(context);
							if (sound_uri == null)
								sound_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);	
						}
					}
					else
					{
						try
						{
							sound_uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
						}					
						catch (SecurityException e)
						{
						} 
						catch (NullPointerException e)
						{
						}
						
						if (sound_uri == null)
							sound_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);	
					}
				}
			}
			catch(Exception ex)
			{
			}
		}


		Intent mainActivityIntent = new Intent(context, PhoneAndroidActivity.class);
		mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		mainActivityIntent.putExtra("NotificationRef", pn.ref != null ? pn.ref : "");
		if (confId != null && !confId.equals(""))
			mainActivityIntent.putExtra("NotificationLink", confId);
		// The data URI encodes the extras, including NotificationRef and NotificationLink. This
		// keeps PendingIntents for different refs from being treated as equal and merged, because
		// data is part of intent matching.
		mainActivityIntent.setData(Uri.parse(mainActivityIntent.toUri(Intent.URI_INTENT_SCHEME)));
		
		PendingIntent contentIntent = null;
		// FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_ONE_SHOT alone.
		final int CONTENT_INTENT_FLAG = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT;
		contentIntent = PendingIntent.getActivity(context, pn.id, mainActivityIntent, CONTENT_INTENT_FLAG);
		b.setContentIntent(contentIntent);
												   
		b.extend(new Notification.WearableExtender());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			b.extend(new Notification.CarExtender());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			b.setChannelId(context.getString(com.pridebex.myapps.R.string.app_name) + " events");

		if (label_accept != null && !label_accept.equals(""))
		{
			Intent actionIntent = new Intent(Intent.ACTION_MAIN).setClass(context, PhoneAndroidService.class);
			actionIntent.putExtra("NotificationRef", pn.ref != null ? pn.ref : "");
			if (confId != null && !confId.equals(""))
				actionIntent.putExtra("NotificationLink", confId);
			actionIntent.putExtra("NotificationAction", 4);
			actionIntent.setData(Uri.parse(mainActivityIntent.toUri(Intent.URI_INTENT_SCHEME)));

			final int INTENT_FLAG = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT;
			PendingIntent deleteIntent = PendingIntent.getService(context, pn.id, actionIntent, INTENT_FLAG);
			b.setDeleteIntent(deleteIntent);
		}
		b.setNumber(0);
		b.setSmallIcon(com.pridebex.myapps.R.drawable.status_registered);
		b.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), com.pridebex.myapps.R.drawable.icon));
		
		b.setContentTitle(title);
		b.setContentText(body);
		// A sound other than empty or "*" drops DEFAULT_SOUND so the URI passed to setSound is
		// used. Empty or "*" keeps the system default sound.
		b.setDefaults(sound != null && !sound.equals("") && !sound.equals("*") ? (Notification.DEFAULT_VIBRATE|Notification.DEFAULT_LIGHTS) : (Notification.DEFAULT_VIBRATE|Notification.DEFAULT_SOUND|Notification.DEFAULT_LIGHTS));
		if (sound_uri != null)
			b.setSound(sound_uri);
		b.setOngoing(false);
		b.setPriority(Notification.PRIORITY_HIGH);
		b.setAutoCancel(false);

		
		boolean missed = false;

		if (label_accept != null && !label_accept.equals(""))
		{
			Intent actionIntent = new Intent(Intent.ACTION_MAIN).setClass(context, PhoneAndroidService.class);
			actionIntent.putExtra("NotificationRef", pn.ref != null ? pn.ref : "");
			if (confId != null && !confId.equals(""))
				actionIntent.putExtra("NotificationLink", confId);
			actionIntent.putExtra("NotificationAction", 3);
			actionIntent.setData(Uri.parse(mainActivityIntent.toUri(Intent.URI_INTENT_SCHEME)));

			Intent actionIntent2 = new Intent(Intent.ACTION_MAIN).setClass(context, PhoneAndroidService.class);
			actionIntent2.putExtra("NotificationRef", pn.ref != null ? pn.ref : "");
			if (confId != null && !confId.equals(""))
				actionIntent2.putExtra("NotificationLink", confId);
			actionIntent2.putExtra("NotificationAction", 4);
			actionIntent2.setData(Uri.parse(mainActivityIntent.toUri(Intent.URI_INTENT_SCHEME)));
			final int INTENT_FLAG = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT;
			
			b.addAction(type == 1 ? com.pridebex.myapps.R.drawable.notification_action_hangup : com.pridebex.myapps.R.drawable.notification_action_close, label_decline, 
													   PendingIntent.getService(context, pn.id,  actionIntent2, INTENT_FLAG));
													   
			// Both service intents carry the same action, class and data and differ only in
			// extras, which PendingIntent matching ignores. So they are told apart only by request
			// code: pn.id for decline, pn.id | 0x1 for accept.
			b.addAction(type == 1 ? com.pridebex.myapps.R.drawable.notification_action_hookoff : com.pridebex.myapps.R.drawable.notification_action_check, label_accept, 
													   PendingIntent.getService(context, pn.id | 0x1,  actionIntent, INTENT_FLAG));
			
		}
		else if (label_reply_or_decline != null && !label_reply_or_decline.equals(""))
		{
			int pos = -1;
			if (pn.ref != null)
				pos = pn.ref.lastIndexOf('\n');
			String alt_ref = pos != -1 ? pn.ref.substring(pos + 1) : "";
			// A reply action counts as a missed call when the ref is null or empty, or when the
			// ref or its last line starts with tel: or sip:. For example, "x\nsip:a@b" gives
			// alt_ref "sip:a@b", so missed is true.
			missed = pn.ref == null || pn.ref.length() == 0 || pn.ref.startsWith("tel:") || pn.ref.startsWith("sip:") || alt_ref.startsWith("tel:") || alt_ref.startsWith("sip:");
			
			Intent actionIntent = new Intent(Intent.ACTION_MAIN).setClass(context, PhoneAndroidService.class);
			actionIntent.putExtra("NotificationRef", pn.ref != null ? pn.ref : "");
			if (confId != null && !confId.equals(""))
				actionIntent.putExtra("NotificationLink", confId);
			// Message types 4 and 6 always use action 5. Other types use 3 when missed and 2
			// otherwise.
			actionIntent.putExtra("NotificationAction", type != 4 && type != 6 ? (missed ? 3 : 2) : 5);
			actionIntent.setData(Uri.parse(mainActivityIntent.toUri(Intent.URI_INTENT_SCHEME)));

			// the reply action carries a RemoteInput, so its PendingIntent must be mutable
			final int INTENT_FLAG = type != 4 && type != 6 ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT) : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_ONE_SHOT);
			
			Notification.Action.Builder action = new Notification.Action.Builder(
					type == 1 ? com.pridebex.myapps.R.drawable.notification_action_hangup :
					type == 4 || type == 6 ? com.pridebex.myapps.R.drawable.notification_action_message :
					missed ? com.pridebex.myapps.R.drawable.notification_action_callback : com.pridebex.myapps.R.drawable.notification_action_check, 
					label_reply_or_decline,
					PendingIntent.getService(context, pn.id, actionIntent, INTENT_FLAG));

			if (type == 4 || type == 6)
			{
				RemoteInput.Builder remoteInput = new RemoteInput.Builder(KEY_REMOTE_INPUT_REPLY).setLabel(label_reply_or_decline);
				action.addRemoteInput(remoteInput.build());
			}
														   
			b.addAction(action.build());
			
		}

		// CATEGORY_MISSED_CALL needs API 31. Below that, a missed call falls back to
		// CATEGORY_EVENT.
		b.setCategory(type == 1 ? Notification.CATEGORY_CALL : type == 4 || type == 6 ?  Notification.CATEGORY_MESSAGE : Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && missed ? Notification.CATEGORY_MISSED_CALL : Notification.CATEGORY_EVENT);
		b.setVisibility(Notification.VISIBILITY_PUBLIC);
	}

	public void forms_set_forms_property(int consumer, String property, String value)
	{
		int i;

		if (property.equals("FORMS/ORIENTATION-ADAPTATION-OFF")) {
			orientation_adaptation_off = !value.equals("") && !value.equals("0");
			if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().on_orientation_adaptation();
		}
		else if (property.equals("FORMS/DISPLAY-ON-IF-CHARGING")) {
			display_on_if_charging = !value.equals("") ? Integer.parseInt(value) : 0;
			if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().on_display_on_if_charging();
		}
		else if (property.equals("FORMS/NEW-CONTACT-NAME")) {
			new_contact_name = value;
		}
		else if (property.equals("FORMS/NEW-CONTACT-H323")) {
			new_contact_h323 = value;
		}
		else if (property.equals("FORMS/NEW-CONTACT-E164")) {
			new_contact_e164 = value;
			if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().on_new_contact();
		}
		else if (property.equals("CPU/LOG-BROWSER")) {
			log_browser = !(value.equals("") || value.equals("0"));
			try {
				// Any exception from enabling WebView debugging is ignored; the flag is still kept
				// and passed on.
				WebView.setWebContentsDebuggingEnabled(log_browser);
			} catch (Exception e) {
			}
			if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().log_browser = log_browser;
		}
		else if (property.equals("CPU/SAVE-LOG")) {
			save_log(!(value.equals("") || value.equals("0")));
		}
		else if (property.equals("CPU/EMAIL-LOGS")) {
			email_logs();
			copyToExternal("appproxy");
		}
		else if (property.equals("CPU/CLEAR-LOGS")) {
			clearLogs();
		}
		else if (property.equals("CPU/AUTOSTART")) {
			cpu_autostart = !value.equals("") ? Integer.valueOf(value) : 0;
		}
		else if (property.equals("ANDROID/DIALER-CLAIM")) {
			boolean old_enable = enable_dial_intent();
			dialer_claim = !value.equals("") ? Integer.valueOf(value) : 0;
			// The XOR is true only when the dial intent result changed, so the update runs just on
			// a real change.
			if (old_enable ^ enable_dial_intent())
				update_dial_intent_enabled();
			if (dialer_claim == 0) {
				try {
					// A SecurityException is ignored, leaving the preferred activities as they
					// were.
					getPackageManager().clearPackagePreferredActivities(getPackageName());
				} catch (SecurityException  e) {
				}
			}
		}
		else if (property.equals("ANDROID/GSM-USE")) {
			gsm_use = !value.equals("") ? Integer.valueOf(value) : 0;
			update_no_media_call();
		}
		else if (property.equals("FORMS/GSM-CALL-METHOD")) {
			gsm_call_method = !value.equals("") ? Integer.valueOf(value) : 0;
		}
		else if (property.equals("FORMS/MOBILITY-DEVICE-ID")) {
			mobility_device_id = value;
		}
		else if (property.equals("FORMS/MOBILITY-PHONE-NUMBER")) {
			mobility_phone_number = value;
		}
		else if (property.equals("ANDROID/DOCKING-SWITCHES-HOOK")) {
			docking_switches_hook = !(value.equals("") || value.equals("0"));
		}
		else if (property.equals("ANDROID/BLUETOOTH-HEADSET-MODE")) {
			bluetooth_headset_mode = !value.equals("") ? Integer.parseInt(value) : 0;
		}
		else if (property.equals("CPU/SHUTDOWN")) {
			// Unlike the other flags, only "0" turns this off; an empty value counts as on.
			cpu_shutdown = !value.equals("0");
			if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().on_cpu_shutdown();
		}
		else if (property.equals("CPU/PUSH-NOTIFICATIONS")) {
			boolean new_push = false;
			int notify = value.equals("") ? 0 : Integer.valueOf(value);
			// Only values 1 and 3 turn push on; the forms state is only updated when the setting
			// actually changes.
			if (notify == 1 || notify == 3) {
				new_push = true;
			}
			if (new_push != push_notifications) {
				push_notifications = new_push;
				update_forms_state();
			}
		}
		else if (property.equals("PHONE/DIAL-LOCATION")) {
			dial_location = value;
			// Every field is reset first, so an attribute left out of the new value falls back to
			// empty or to length 3.
			dial_location_country_code = "";
			dial_location_area_code = "";
			dial_location_national_prefix = "";
			dial_location_international_prefix = "";
			dial_location_subscriber_numbers = "";
			dial_location_internal_length = 3;
			// Parses space-separated attribute/value pairs, e.g. "cc 49 ac 7031 len 2" gives
			// country code "49", area code "7031" and internal length 3. Unknown attributes and a
			// trailing attribute with no value are skipped.
			for (i = 0; i < dial_location.length() && dial_location.charAt(i) == ' ' ; i++)
				;
			while (i < dial_location.length()) {	// loop attribute value pairs
				String attribute, v;
				int a_begin = i;
				for (i++; i < dial_location.length() && dial_location.charAt(i) != ' '; i++)
					;
				attribute = dial_location.substring(a_begin, i);
				for (; i < dial_location.length() && dial_location.charAt(i) == ' ' ; i++)
					;
				if (i < dial_location.length()) {
					int v_begin = i;
					for (i++; i < dial_location.length() && dial_location.charAt(i) != ' '; i++)
						;
					v = dial_location.substring(v_begin, i);
					if (attribute.equalsIgnoreCase("cc"))
						dial_location_country_code = v;
					else if (attribute.equalsIgnoreCase("ac"))
						dial_location_area_code = v;
					else if (attribute.equalsIgnoreCase("ntp"))
						dial_location_national_prefix = v;
					else if (attribute.equalsIgnoreCase("itp"))
						dial_location_international_prefix = v;
					else if (attribute.equalsIgnoreCase("pbx"))
						dial_location_subscriber_numbers = v;
					else if (attribute.equalsIgnoreCase("len")) {
						dial_location_internal_length = Integer.parseInt(v);
						if (dial_location_internal_length < 3) dial_location_internal_length = 3;	// internal length is at least 3
					}
					for (; i < dial_location.length() && dial_location.charAt(i) == ' ' ; i++)
						;
				}
			}
		}
		else if (property.equals("PHONE/ACTIVE-USER-REGSTATE")) {
			// The state is the value reported; only value 1 counts as registered and claims calls.
			registrationStateValue = Integer.valueOf(value);
			registrationState(registrationStateValue);
			if (Integer.valueOf(value) == 1) {
				if (unclaimed_calls(this)) {
					// Removing first keeps a single pending clear, restarting the 3 second delay.
					mHandler.removeCallbacks(clear_unclaimed_calls_runnable);
					mHandler.postDelayed(clear_unclaimed_calls_runnable, 3000);
				}
				String claimed_uuid;
				// Each pass takes one call under the lock and marks check_incoming_call, so every
				// call gets event 37 only once and the loop ends when none are left; the event is
				// queued outside the lock.
				do {
					claimed_uuid = null;
					synchronized (cxCallData) {
						for (i = 0; i < cxCallData.size(); i++)
							if (!cxCallData.get(i).claimed && !cxCallData.get(i).check_incoming_call && !cxCallData.get(i).released) {
								claimed_uuid = cxCallData.get(i).uuid;
								cxCallData.get(i).check_incoming_call = true;
								break;
							}
					}
					if (claimed_uuid != null) {
						enqueueEvent(37, new Object[]{ claimed_uuid });
					}
				} while(claimed_uuid != null);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					MyConnectionService.onRegistrationStateUp();
				}
			}
			update_notif();
		}
		else if (property.equals("PHONE/RAS-REGISTRATION-CHECK-CONFIRM")) {
			mHandler.removeCallbacks(registration_check_confirm_runnable); // remove already posted check confirm check
			// Counts confirms one at a time until they reach the request count, so several
			// requests made while one check was outstanding are answered by successive checks, not
			// one.
			if (registration_check_request != registration_check_confirm)
				registration_check_confirm++;	// registration check confirmed...
			trc("Registration check confirm " + String.valueOf(registration_check_request) + " " + String.valueOf(registration_check_confirm));
			// The dialback fires once, when the confirms reach the request recorded for it;
			// clearing the number prevents a second dial.
			if (callthrough_phone_number != null && registration_check_confirm == callthrough_check_request) {
				// dialback to mobile phone if a number is set
				mHandler.removeCallbacks(dial_callthrough_runnable);
				dialDirectGSM(mobility_phone_number);
				callthrough_phone_number = null;
			}
			// Requests are still ahead of confirms, so the next check is sent here and given a
			// fresh 60 second timeout.
			if (registration_check_request != registration_check_confirm) { // continue registration check if needed
				enqueueEvent(1, new Object[]{ "PHONE/RAS-REGISTRATION-CHECK", "" });
				mHandler.postDelayed(registration_check_confirm_runnable, 60000); // check confirm
			}
		}
		else if (property.equals("PHONE/DIAL-GSM")) {
			// The value must contain ';'; the part before it is the first argument and the rest
			// the second.
			for (i = 0; value.charAt(i) != ';'; i++)
				;
			dialGSM(value.substring(0, i), value.substring(i + 1, value.length()));
		}
		else if (property.equals("PHONE/DIAL-DIRECT-GSM")) {
			dialDirectGSM(value);
		}
		else if (property.equals("FORMS/CERTIFICATE")) {
			cert_string = value;
		}
		else if (property.equals("FORMS/SHOW-IF-LOCKED") || property.equals("FORMS/HIDE-IF-LOCKED")) {
			if (property.equals("FORMS/SHOW-IF-LOCKED")) {
				// The first entry starting with value is replaced or appended, and the loop below
				// removes later matches, so at most one such entry remains. HIDE starts at index 0
				// and removes every match.
				for (i = 0; i < pendingShowIfLocked.size(); i++)
					if (pendingShowIfLocked.get(i) != null && pendingShowIfLocked.get(i).startsWith(value))
						break;
				if (i < pendingShowIfLocked.size())
					pendingShowIfLocked.set(i, value);
				else
					pendingShowIfLocked.add(value);
				i++;
			}
			else {
				i = 0;
			}
			while (i < pendingShowIfLocked.size()) {
				if (pendingShowIfLocked.get(i) != null && pendingShowIfLocked.get(i).startsWith(value))
					pendingShowIfLocked.remove(i);
				else
					i += 1;
			}
			if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().update_calls_to_display();
		}
		else if (property.equals("FORMS/SHOW-UNLOCK")) {
			if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().check_restricted_use();
		}
		else if (property.equals("FORMS/START-AUTOSTART-SETTINGS-APP")) {
			// The phone account is registered again first when calls can be handled natively.
			if (cxSupportedNatively()) {
				register_phone_account(this, false, avoidNativeCallScreen, hideFromNativeCallList, temporary_phone_account(this, avoidNativeCallScreen));
			}
			autostartSettingsApp.start(value);
		}
		else if (property.equals("FORMS/STATUS-BAR-APPEARANCE")) {
			int appearance = value.equals("") ? 0 : Integer.valueOf(value);
			// Bits 24 and 25 carry the flags; the color takes the low bytes with full alpha, e.g.
			// 0x02336699 gives dark text and color 0xFF336699.
			statusBarHidden = (appearance & 0x01000000) != 0;
			statusBarDarkText = (appearance & 0x02000000) != 0;
			statusBarColor = 0xFF000000 | appearance;
			if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().setStatusBarAppearance();
		}
		else if (property.equals("FORMS/SOFTWARE-UPDATE")) {
			onResetNotify(true);
		}
		else if (property.equals("PHONE/RCC-APP-CONNECTED")) {
			if (Integer.valueOf(value) == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				MyConnectionService.onRccAppConnected();
			}
		}
		else if (property.equals("FORMS/AVOID-NATIVE-CALL-SCREEN")) {
			boolean newValue = !(value.equals("") || value.equals("0"));
			if (newValue != avoidNativeCallScreen) {
				avoidNativeCallScreen = newValue;
				requestEnablePhoneAccount();
			}
		}
		else if (property.equals("FORMS/HIDE-FROM-NATIVE-CALL-LIST")) {
			boolean newValue = !(value.equals("") || value.equals("0"));
			if (newValue != hideFromNativeCallList) {
				hideFromNativeCallList = newValue;
				if (cxSupportedNatively()) {
					register_phone_account(this, false, avoidNativeCallScreen, hideFromNativeCallList, temporary_phone_account(this, avoidNativeCallScreen));
				}
			}
		}
	}

	public void forms_event_registration_check()
	{
		// only start a new check if no check is outstanding
		if (registration_check_request == registration_check_confirm) {
			enqueueEvent(1, new Object[]{ "PHONE/RAS-REGISTRATION-CHECK", "" });
			mHandler.postDelayed(registration_check_confirm_runnable, 60000); // check confirm
		}
		registration_check_request++;
		trc("Registration check request " + String.valueOf(registration_check_request) + " " + String.valueOf(registration_check_confirm));
	}

	public void forms_webserver_started(int consumer, String url_to_load, String user_agent, String webserver_url, String start_fix_cert_url)
	{
		int i;
		boolean found_cx = false;

		this.start_fix_cert_url = start_fix_cert_url;
		this.webserver_url = webserver_url;
		this.user_agent = user_agent;
		webserver_started = true;
		if (!fcmTokenSet) {
			fcmGetToken();
		}
		if (!hmsTokenSet) {
			MyHmsMessageService.hmsGetToken();
		}
		// Sends a token only if one has been set and at least one is non-null; the FCM token is
		// preferred over the GCM one.
		if ((fcmTokenSet || hmsTokenSet) && (fcmToken != null || gcmToken != null || hmsToken != null)) {
			if (fcmToken != null) {
				trc("handleCommand FcmToken \"" + fcmToken + "\"");
			}
			else if (gcmToken != null) {
				trc("handleCommand GcmToken \"" + gcmToken + "\"");
			}
			else {
				trc("handleCommand HmsToken \"" + hmsToken + "\"");
			}
			forms_event_push_token(fcmToken == null ? gcmToken : fcmToken, hmsToken);
		}
		this.url_to_load = url_to_load;
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().on_webserver_started();
		else
			trc("on_webserver_started waiting...");

		synchronized(cxCallData) {
			for (i = 0; i < cxCallData.size(); i++)
				if (!cxCallData.get(i).claimed && !cxCallData.get(i).released) {
					found_cx = true;
					break;
				}
		}

		// One event 27 is queued however many unclaimed, unreleased calls there are.
		if (found_cx) {
			enqueueEvent(27, new Object[1]);
		}

		// Commands saved from onNewIntent before the web server started are replayed once here,
		// then cleared.
		if (commands != null) {
			forms_event_open_permalink(commands);
			commands = null;
		}
	}

	public void forms_add_local_notification(int consumer, String ref, int icon, String title, String body, String subtitle, String icon_url,
			String big_text, String big_title, String big_subtitle, String big_url, String image_url)
	{
		PendingLocalNotification pending_notification = new PendingLocalNotification();

		pending_notification.id = next_notif_id;
		// Ids advance by two; a value below 6, including a negative one after overflow, is raised
		// back to 6.
		next_notif_id += 2;
		if (next_notif_id < CUSTOM_NOTIF_ID) {	// ids below CUSTOM_NOTIF_ID are not used for local notifications
			next_notif_id = CUSTOM_NOTIF_ID;
		}
		pending_notification.ref = ref;
		pendingLocalNotifications.add(pending_notification);
		presentedLocalNotifications.add(pending_notification);
		Notification.Builder builder = new Notification.Builder(this);
		PrepareLocalNotification(this, builder, pending_notification, icon, title, body, subtitle, icon_url, big_text, big_title, big_subtitle, big_url, image_url);

		// The public version, used on the lock screen, is built from the same content.
		Notification.Builder public_builder = new Notification.Builder(this);
		PrepareLocalNotification(this, public_builder, pending_notification, icon, title, body, subtitle, icon_url, big_text, big_title, big_subtitle, big_url, image_url);
		builder.setPublicVersion(public_builder.getNotification());

		// With an icon URL the notify is left to loadIconNotify; otherwise it is posted right
		// away.
		if (icon_url != null && !icon_url.equals(""))
			pending_notification.loadIconNotify(notificationManager, builder, icon_url);
		else
			notificationManager.notify(pending_notification.ref, pending_notification.id, builder.getNotification());
	}

	public void forms_remove_local_notification(int consumer, String id)
	{
		removeLocalNotification(id);
	}

	public void forms_set_badge_count(int consumer, String ref, int count, String text)
	{
		int i = 0;
		if (count != 0 || (text != null && !text.equals(""))) {
			// Same scheme as SHOW-IF-LOCKED: the first match by ref prefix is updated. A zero
			// count with empty or null text skips this, so the loop below removes every match.
			for (; i < pendingBadgeCounts.size(); i++)
				if (pendingBadgeCounts.get(i).ref != null && pendingBadgeCounts.get(i).ref.startsWith(ref))
					break;
			if (i < pendingBadgeCounts.size()) {
				pendingBadgeCounts.get(i).ref = ref;
				pendingBadgeCounts.get(i).count = count;
				pendingBadgeCounts.get(i).text = text;
			}
			else {
				BadgeCount b = new BadgeCount();
				b.ref = ref;
				b.count = count;
				b.text = text;
				pendingBadgeCounts.add(b);
			}
			i++;
		}
		// remove further matching badge counts
		while (i < pendingBadgeCounts.size()) {
			if (pendingBadgeCounts.get(i).ref != null && pendingBadgeCounts.get(i).ref.startsWith(ref))
				pendingBadgeCounts.remove(i);
			else
				i += 1;
		}
		update_notif();
	}

	public static int next_notif_id = 0;
	private int contactsSearchChunkSize = 100;


	public void report_webcams(String context) {

		/*
		 * enumerate webcams and report them
		 */

		// check for USB cameras
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_EXTERNAL)) {
			trc("USB cameras supported");
		}

		// Build.VERSION.SDK is a string, so it is parsed; from API 21 the camera2 ids are
		// reported.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.LOLLIPOP) {
			CameraManager cameraManager = ((CameraManager) getSystemService(Context.CAMERA_SERVICE));
			// If any camera query throws, reporting stops there; cameras already reported stay
			// reported and the rest are skipped silently.
			try {
				String[] cameras = cameraManager.getCameraIdList();
				// report external webcams
				for (int i = 0; i < cameras.length; i++) {
					CameraCharacteristics camera = cameraManager.getCameraCharacteristics(cameras[i]);
					// Cameras facing neither back nor front are treated as external and reported
					// first, before front and rear ones.
					if (camera.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_BACK && camera.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_FRONT) {
						// External cameras get the same true flag as front cameras; only rear
						// cameras get false.
						forms_event_webcam_added(cameras[i], true, camera.get(CameraCharacteristics.SENSOR_ORIENTATION), context);
					}
				}
				// report front face cameras
				for (int i = 0; i < cameras.length; i++) {
					CameraCharacteristics camera = cameraManager.getCameraCharacteristics(cameras[i]);
					if (camera.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
						forms_event_webcam_added(cameras[i], true, camera.get(CameraCharacteristics.SENSOR_ORIENTATION), context);
					}
				}
				// report rear face cameras
				for (int i = 0; i < cameras.length; i++) {
					CameraCharacteristics camera = cameraManager.getCameraCharacteristics(cameras[i]);
					if (camera.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
						forms_event_webcam_added(cameras[i], false, camera.get(CameraCharacteristics.SENSOR_ORIENTATION), context);
					}
				}
			} catch (CameraAccessException | IllegalArgumentException e1) {
			}
		}
		else if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD) {
			// One CameraInfo is reused; each getCameraInfo call overwrites it.
			Camera.CameraInfo info = new Camera.CameraInfo();
			// report front face cameras
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					forms_event_webcam_added(String.valueOf(i), true, info.orientation, context);
				}
			}
			// report rear face cameras
			for (int i = 0;  i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				// Every camera that is not front-facing lands here, so each index is reported
				// exactly once across both loops.
				if (info.facing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
					forms_event_webcam_added(String.valueOf(i), false, info.orientation, context);
				}
			}
		}
		else {
			// Below API 9 there is no camera enumeration, so fixed ids "1" (flag true) and "0"
			// (flag false) with orientation 0 are reported.
			forms_event_webcam_added("1", true, 0, context);
			forms_event_webcam_added("0", false, 0, context);
		}
	}

	public void forms_detect_webcams(int event_id, String context) {
		// Without CAMERA permission no webcams are reported.
		if (getPackageManager().checkPermission(Manifest.permission.CAMERA, getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			report_webcams(context);
		}
		// The query result is sent on every path, with or without permission, so the requester
		// always gets a completion.
		forms_event_webcam_query_result(context);
	}

	public void forms_start_webcam(int event_id, String id, String context, int preferred_width, int preferred_height, boolean hd_video) {
		int i;
		// Linear search; i ends at the matching index or at size() if there is none.
		for (i = 0; i < usedCameras.size() && !usedCameras.get(i).id.equals(id); i++) {
		}
		// A new entry is appended at index i, which equals the old size, so the get(i) calls below
		// address it.
		if (i == usedCameras.size()) {
			UsedCamera c = new UsedCamera();
			c.id = id;
			usedCameras.add(c);
		}
		usedCameras.get(i).context = context;
		usedCameras.get(i).preferredWidth = preferred_width;
		usedCameras.get(i).preferredHeight = preferred_height;
		usedCameras.get(i).hdVideo = hd_video;
		// Any running instance of this id is stopped first, so a repeated start applies the new
		// size and HD settings.
		stopCamera(id);
		if (!startCamera(id, preferred_width, preferred_height, hd_video)) {
			forms_event_webcam_failed(id, context);
		}
	}

	/**
	 * stopCamera runs even when no stored settings exist for the id.
	 */
	public void forms_stop_webcam(int event_id, String id) {
		int i;
		for (i = 0; i < usedCameras.size() && !usedCameras.get(i).id.equals(id); i++) {
		}
		if (i < usedCameras.size()) {
			usedCameras.remove(i);
		}
		stopCamera(id);
	}

	public void forms_webcam_full_intra_request(int event_id, String id) {
		int i;
		for (i = 0; i < activeCameras.size() && !activeCameras.get(i).id.equals(id); i++) {
		}
		// Requests for cameras that are not active are ignored.
		if (i < activeCameras.size()) {
			activeCameras.get(i).requestFullIntra();
		}
	}

	private void createVirtualDisplay() {
		lastCaptureTime = System.currentTimeMillis();

		// The reader matches the full physical display size and holds at most one image at a time.
		imageReader = ImageReader.newInstance(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels, PixelFormat.RGBA_8888, 1);
		virtualDisplay = mediaProjection.createVirtualDisplay(getString(com.pridebex.myapps.R.string.app_name) + " Screen Capture",
				Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels, Resources.getSystem().getDisplayMetrics().densityDpi,
				DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION, imageReader.getSurface(), virtualDisplayStateCallback, null);
		imageReader.setOnImageAvailableListener(imageAvailableListener, null);
	}

	private void releaseVirtualDisplay() {
		if (virtualDisplay != null) {
			virtualDisplay.release();
			virtualDisplay = null;
		}
		if (imageReader != null) {
			imageReader.setOnImageAvailableListener(null, null);
			imageReader.close();
			imageReader = null;
		}
	}

	public void onScreenCapturePermissionGranted() {
		// A permission result that arrives after capture was stopped is ignored.
		if (!screen_capture_started) {
			return;
		}
		// The projection is obtained once and reused while it stays non-null.
		if (mediaProjection == null && PhoneAndroidActivity.instance() != null && PhoneAndroidActivity.instance().screenCaptureCode != 0 && PhoneAndroidActivity.instance().screenCaptureData != null) {

			// From API 34 the service must be in the foreground before a media projection can be
			// obtained.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				startForegroundCompat(NOTIF_ID, notif);
			}

			MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			// use the code and data the activity gave back to retrieve the media projection
			mediaProjection = projectionManager.getMediaProjection(PhoneAndroidActivity.instance().screenCaptureCode, PhoneAndroidActivity.instance().screenCaptureData);
			mediaProjection.registerCallback(mediaProjectionStopCallback, null);
		}
		// The display is created only once; a pending restart is cancelled because a display now
		// exists.
		if (mediaProjection != null && virtualDisplay == null) {
			mHandler.removeCallbacks(restart_media_projection_runnable);
			// The current rotation is stored before the orientation callback starts, so later
			// rotation changes can be detected.
			displayRotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
			createVirtualDisplay();
			orientationChangeCallback = new OrientationChangeCallback(PhoneAndroidService.this);
			if (orientationChangeCallback.canDetectOrientation()) {
				orientationChangeCallback.enable();
			}
		}
	}

	public void forms_start_screen_capture(int event_id) {
		MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		// Set before asking for permission, otherwise onScreenCapturePermissionGranted would
		// return early.
		screen_capture_started = true;
		if (projectionManager != null) {
			if (PhoneAndroidActivity.instance() != null) {
				PhoneAndroidActivity.instance().requestScreenCapturePermission();
			}
		}
		if (PhoneAndroidActivity.instance() != null) {
			PhoneAndroidActivity.instance().updateProximitySensor();
		}
	}

	public void forms_stop_screen_capture(int event_id) {
		releaseVirtualDisplay();
		if (orientationChangeCallback != null) {
			orientationChangeCallback.disable();
			orientationChangeCallback = null;
		}

		// From API 34 a projection is not reused, so it is stopped and the stored permission
		// result is cleared; older versions keep both for the next start.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			if (mediaProjection != null) {
				mediaProjection.stop();
				mediaProjection.unregisterCallback(mediaProjectionStopCallback);
				mediaProjection = null;
			}
			if (PhoneAndroidActivity.instance() != null) {
				PhoneAndroidActivity.instance().screenCaptureCode = 0;
				PhoneAndroidActivity.instance().screenCaptureData = null;
			}
		}

		// Cleared before updateProximitySensor so that the update sees capture as stopped.
		screen_capture_started = false;
		if (PhoneAndroidActivity.instance() != null) {
			PhoneAndroidActivity.instance().updateProximitySensor();
		}

		mHandler.removeCallbacks(restart_media_projection_runnable);
	}


	/*
	 * Connection Info
	 */

	public void forms_set_conn_info(int event_id, boolean up, boolean standby, String cur, String pri, String sec, String master) {
		connInfoUp = up;
		connInfoStandby = standby;
		connInfoCur = cur;
		connInfoPri = pri;
		connInfoSec = sec;
		connInfoMaster = master;
	}


	/*
	 * Call Control Search & Lookup
	 */

	public void forms_event_contacts_search_result(int event_id, String context) {
		StringBuilder json = new StringBuilder(1024);
		JsonIo f = new JsonIo();
		f.add_string(f.add_object(65535,null),"mt", event_id == 15 ? "LookupResult" : "SearchResult");
		f.encode(json);
		enqueueEvent(event_id, new Object[] {context, json.toString()});
	}
	private int contactsSearchResults;

	public void forms_contacts_search(int event_id, String context, String pattern) {
		ContactsSearchData data = new ContactsSearchData();
		// Event 13 marks a search result; lookups use 15, matching the type chosen in
		// forms_event_contacts_search_result.
		data.resultEvent = 13;
		data.state = contactsSearchStateIdle;
		data.ref = context;
		data.pattern = pattern;
		contactsSearchQueue.add(data);
		// New work is pulled only while fewer than contactsSearchChunkSize (100) results are
		// outstanding; otherwise the request waits in the queue.
		if (contactsSearchResults < contactsSearchChunkSize) {
			forms_contacts_search_more(event_id);
		}
	}

	public void forms_contacts_lookup(int event_id, String context, String pattern, String pref_int, String pref_ntl, String pref_sub, String prefix, String local_country) {
		ContactsSearchData data = new ContactsSearchData();
		data.resultEvent = 15;
		data.state = contactsSearchStatePlus;
		data.ref = context;
		data.number = pattern;
		data.prefixIntl = pref_int;
		data.prefixNtl = pref_ntl;
		data.prefixSubs = pref_sub;
		data.areaCode = prefix;
		data.countryCode = local_country;
		contactsSearchQueue.add(data);
		if (contactsSearchResults < contactsSearchChunkSize) {
			forms_contacts_search_more(event_id);
		}
	}

  public void forms_contacts_search_more(int instance) {
    Long start = System.currentTimeMillis();
    // A chunk that was cut short ends with contactsSearchResults equal to contactsSearchChunkSize,
    // so the next call starts a fresh chunk of up to 100 results.
    if (contactsSearchResults == contactsSearchChunkSize) {
      contactsSearchResults = 0;
      contactsSearchChunkSize = 100;
    }
    while ((contactsSearchResults < contactsSearchChunkSize) && ((contactsSearchCursor != null) || (contactsSearchQueue.size() != 0))) {
      if (contactsSearchCursor == null) {
        Uri search_uri;
        String []projection;
        String where;
        String sort;
        ContactsSearchData search_data = contactsSearchQueue.get(0);
        // ContactsContract needs SDK level 5. On older levels no cursor is opened, and the entry
        // ends with an empty result.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
          if (search_data.resultEvent == 15) {
            projection = new String[] {"_id"};
            String number =search_data.number; 
            // intl and ntl are the international and national prefixes with the leading prefixSubs
            // removed. They are null when the prefix is empty or does not start with prefixSubs,
            // and the rounds that need them are then skipped.
            String intl = (search_data.prefixIntl != null) && (search_data.prefixIntl.length() != 0) && ((search_data.prefixSubs == null) || search_data.prefixIntl.startsWith(search_data.prefixSubs)) ? (search_data.prefixSubs == null ? search_data.prefixIntl : search_data.prefixIntl.substring(search_data.prefixSubs.length())) : null;
            String ntl = (search_data.prefixNtl != null) && (search_data.prefixNtl.length() != 0) && ((search_data.prefixSubs == null) || search_data.prefixNtl.startsWith(search_data.prefixSubs)) ? (search_data.prefixSubs == null ? search_data.prefixNtl : search_data.prefixNtl.substring(search_data.prefixSubs.length())) : null;
            // each lookup round rewrites the number into the next format (international, national, ...)
            if ((search_data.state == contactsSearchStatePlus) && (search_data.prefixIntl != null) && (search_data.prefixIntl.length() != 0 ) && number.startsWith(search_data.prefixIntl)) {
              number = "+" + number.substring(search_data.prefixIntl.length());
              search_data.state = contactsSearchStateIntl;
            }
            else if ((search_data.state == contactsSearchStatePlus) && (search_data.prefixNtl != null) && (search_data.prefixNtl.length() != 0) && number.startsWith(search_data.prefixNtl) && (search_data.countryCode != null) && (search_data.countryCode.length() != 0)) {
              number = "+" + search_data.countryCode + number.substring(search_data.prefixNtl.length());
              search_data.state = contactsSearchStateIntl;
            }
            else if ((search_data.state == contactsSearchStatePlus) && (search_data.prefixSubs != null) && (search_data.prefixSubs.length() != 0) && number.startsWith(search_data.prefixSubs) && (search_data.countryCode != null) && (search_data.countryCode.length() != 0) && (search_data.areaCode != null) && (search_data.areaCode.length() != 0)) {
              number = "+" + search_data.countryCode + search_data.areaCode + number.substring(search_data.prefixSubs.length());
              search_data.state = contactsSearchStateIntl;
            }
            else if ((search_data.state == contactsSearchStateIntl) && (intl != null) && (search_data.prefixIntl != null) && (search_data.prefixIntl.length() != 0) && number.startsWith(search_data.prefixIntl)) {
              number = intl + number.substring(search_data.prefixIntl.length());
              search_data.state = contactsSearchStateIdle;
            }
            else if ((search_data.state == contactsSearchStateIntl) && (intl != null) && (search_data.prefixNtl != null) && (search_data.prefixNtl.length() != 0) && number.startsWith(search_data.prefixNtl) && (search_data.countryCode != null) && (search_data.countryCode.length() != 0)) {
              number = intl + search_data.countryCode + number.substring(search_data.prefixNtl.length());
              search_data.state = contactsSearchStateNtl;
            }
            else if ((search_data.state == contactsSearchStateIntl) && (intl != null) && (search_data.prefixSubs != null) && (search_data.prefixSubs.length() != 0) && number.startsWith(search_data.prefixSubs) && (search_data.countryCode != null) && (search_data.countryCode.length() != 0) && (search_data.areaCode != null) && (search_data.areaCode.length() != 0)) {
              number = intl + search_data.countryCode + search_data.areaCode + number.substring(search_data.prefixSubs.length());
              search_data.state = contactsSearchStateNtl;
            }
            else if ((search_data.state == contactsSearchStateNtl) && (ntl != null) && (search_data.prefixNtl != null) && (search_data.prefixNtl.length() != 0) && number.startsWith(search_data.prefixNtl)) {
              number = ntl + number.substring(search_data.prefixNtl.length());
              search_data.state = contactsSearchStateIdle;
            }
            else if ((search_data.state == contactsSearchStateNtl) && (ntl != null) && (search_data.prefixSubs != null) && (search_data.prefixSubs.length() != 0) && number.startsWith(search_data.prefixSubs) && (search_data.areaCode != null) && (search_data.areaCode.length() != 0)) {
              number = ntl + search_data.areaCode + number.substring(search_data.prefixSubs.length());
              search_data.state = contactsSearchStateSubs;
            }
            else
              search_data.state = contactsSearchStateIdle;
            search_uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            sort = null;
            where = null;
          }
          else {
            String pattern = search_data.pattern;
            projection = new String[] {"contact_id"};
            search_uri = ContactsContract.Data.CONTENT_URI;
            pattern = pattern.equals("*") ? "" : pattern;
            // Single quotes are doubled because the pattern is pasted into an SQL string literal.
            // "*" becomes an empty pattern, which matches every name.
            pattern = pattern.contains("'") ? pattern.replaceAll("'", "''") : pattern;
            where = "has_phone_number = '1' and ((mimetype = 'vnd.android.cursor.item/name' and (display_name like '" + pattern + "%' or display_name like '% " + pattern + "%')) or (mimetype = 'vnd.android.cursor.item/organization' and data1 like '" + pattern + "%' and display_name not like '" + pattern + "%' and display_name not like '% " + pattern + "%'))";
            sort = "display_name COLLATE LOCALIZED ASC";
          }
          // If the query throws or returns null, the cursor stays null and the else branch below
          // ends this entry with its result event.
          try {
            contactsSearchCursor = getContentResolver().query(search_uri, projection, where, null, sort);
          } catch (RuntimeException ex) {
          }
        }
      }
      if (contactsSearchCursor != null) {
        Uri data_uri;
        if (contactsSearchCursor.moveToNext()) {
          // PhoneLookup rows carry the contact in "_id" and Data rows carry it in "contact_id".
          // The branch must follow the same resultEvent test as the query.
          String id_column = contactsSearchQueue.get(0).resultEvent == 15 ? "_id" : "contact_id";
          String contact_id = contactsSearchCursor.getString(contactsSearchCursor.getColumnIndex(id_column));
          StringBuilder json_text = new StringBuilder(1024);
          JsonIo json = new JsonIo();
          int jn = json.add_object(0xffff, null);
          json.add_string(jn, "mt", contactsSearchQueue.get(0).resultEvent == 15 ? "LookupInfo" : "SearchInfo");
          data_uri = ContactsContract.Data.CONTENT_URI;
          String[] projection = new String[] {
              "mimetype",
              "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data11", "data12",
              "data13", "data14", "data15"};          
          String where = "contact_id = ?";
          String[] params = new String[] {
              contact_id
              };
          Cursor cursor = getContentResolver().query(data_uri, projection, where, params, null); 
          if (cursor.moveToFirst()) {
            int mime_idx = cursor.getColumnIndex("mimetype");
            int value_idx;
            // Each scan stops on the first matching row or runs past the last row. isAfterLast
            // tells the two apart, and moveToFirst rewinds before the next scan.
            while (!cursor.getString(mime_idx).equals("vnd.android.cursor.item/name") && cursor.moveToNext()) {
            }
            String givenname = null;
            String familyname = null;
            String display_name = null;
            if (!cursor.isAfterLast()) {
              display_name = cursor.getString(cursor.getColumnIndex("data1"));
              givenname = cursor.getString(cursor.getColumnIndex("data2"));
              familyname = cursor.getString(cursor.getColumnIndex("data3"));
            }
            if (givenname == null)
              givenname = "";
            if (familyname == null)
              familyname = "";
            if ((display_name == null) || (display_name.length() == 0))
              display_name = givenname + ((givenname.length() != 0) && (familyname.length() != 0) ? " " : "") + familyname;
            json.add_string(jn, "dn", display_name);
            json.add_unsigned(jn, "relevance", 2000);
            json.add_string(jn, "type", "contact");
            json.add_bool(jn, "adjust", true);
            cursor.moveToFirst();
            while (!cursor.getString(mime_idx).equals("vnd.android.cursor.item/photo") && cursor.moveToNext()) {
            }
            if (!cursor.isAfterLast()) {
              byte[] value = cursor.getBlob(cursor.getColumnIndex("data15"));
              // This path must stay in the form webserver_get_next parses: "/contactsphoto"
              // followed by the id and an extension, e.g. "/contactsphoto42.png" for id 42.
              if (value != null)
                json.add_string(jn, "photourl", webserver_url + "/contactsphoto" + contact_id + ".png");
            }
            int ci = json.add_object(jn, "contact");
            cursor.moveToFirst();
            while (!cursor.getString(mime_idx).equals("vnd.android.cursor.item/name") && cursor.moveToNext()) {
            }
            if (!cursor.isAfterLast()) {
              json.add_string(ci, "givenname", cursor.getString(cursor.getColumnIndex("data2")));
              json.add_string(ci, "sn", cursor.getString(cursor.getColumnIndex("data3")));
            }
            cursor.moveToFirst();
            while (!cursor.getString(mime_idx).equals("vnd.android.cursor.item/organization") && cursor.moveToNext()) {
            }
            if (!cursor.isAfterLast()) {
              json.add_string(ci, "company", cursor.getString(cursor.getColumnIndex("data1")));
              json.add_string(ci, "position", cursor.getString(cursor.getColumnIndex("data4")));
            }
            cursor.moveToFirst();
            while ((!cursor.getString(mime_idx).equals("vnd.android.cursor.item/website") || (cursor.getInt(cursor.getColumnIndex("data2")) != 5)) && cursor.moveToNext()) {
            }
            if (!cursor.isAfterLast()) {
              json.add_string(ci, "url", cursor.getString(cursor.getColumnIndex("data1")));
            }
            cursor.moveToFirst();
            // work postal address
            while ((!cursor.getString(mime_idx).equals("vnd.android.cursor.item/postal-address_v2") || (cursor.getInt(cursor.getColumnIndex("data2")) != 2)) && cursor.moveToNext()) {
            }
            if (!cursor.isAfterLast()) {
              json.add_string(ci, "street", cursor.getString(cursor.getColumnIndex("data4")));
              json.add_string(ci, "city", cursor.getString(cursor.getColumnIndex("data7")));
              json.add_string(ci, "country", cursor.getString(cursor.getColumnIndex("data10")));
              json.add_string(ci, "postalcode", cursor.getString(cursor.getColumnIndex("data9")));
            }
            int fi = 0xffff;
            value_idx = cursor.getColumnIndex("data2");
            int ph_idx = cursor.getColumnIndex("data1");
            cursor.moveToFirst();
            // The do-while loops read the current row before moving. They rely on moveToFirst
            // above having found at least one row.
            do {
              if (cursor.getString(mime_idx).equals("vnd.android.cursor.item/phone_v2")) {
                int val = cursor.getInt(value_idx);
                if ((val == 4) || (val == 5) || (val == 13) || (val == 15)) {
                  // 0xffff marks an array not yet created. Arrays are added on their first entry,
                  // so categories without numbers leave no empty array.
                  if (fi == 0xffff)
                    fi = json.add_array(ci, "facsimiletelephonenumber");
                  json.add_string(fi, null, cursor.getString(ph_idx));
                }
              }
            } while (cursor.moveToNext());
            int mi = 0xffff;
            cursor.moveToFirst();
            do {
              if (cursor.getString(mime_idx).equals("vnd.android.cursor.item/phone_v2")) {
                int val = cursor.getInt(value_idx);
                if ((val == 2) || (val == 9) || (val == 17) || (val == 20)) {
                  if (mi == 0xffff)
                    mi = json.add_array(ci, "mobile");
                  json.add_string(mi, null, cursor.getString(ph_idx));
                }
              }
            } while (cursor.moveToNext());
            int hi = 0xffff;
            cursor.moveToFirst();
            do {
              if (cursor.getString(mime_idx).equals("vnd.android.cursor.item/phone_v2")) {
                int val = cursor.getInt(value_idx);
                if (val == 1) {
                  if (hi == 0xffff)
                    hi = json.add_array(ci, "homephone");
                  json.add_string(hi, null, cursor.getString(ph_idx));
                }
              }
            } while (cursor.moveToNext());
            int ti = 0xffff;
            cursor.moveToFirst();
            do {
              if (cursor.getString(mime_idx).equals("vnd.android.cursor.item/phone_v2")) {
                int val = cursor.getInt(value_idx);
                // This list must exclude every type taken by the fax, mobile and home loops, or a
                // number appears twice or not at all.
                if ((val != 1) && (val != 2) && (val != 4) && (val != 5) && (val != 9) && (val != 13) && (val != 15) && (val != 17) && (val != 20)) {
                  if (ti == 0xffff)
                    ti = json.add_array(ci, "telephonenumber");
                  json.add_string(ti, null, cursor.getString(ph_idx));
                }
              }
            } while (cursor.moveToNext());
            int em_idx = cursor.getColumnIndex("data1");
            cursor.moveToFirst();
            int ei = 0xffff;
            do {
              if (cursor.getString(mime_idx).equals("vnd.android.cursor.item/email_v2")) {
                if (ei == 0xffff)
                  ei = json.add_array(ci, "email");
                json.add_string(ei, null, cursor.getString(em_idx));
              }
            } while (cursor.moveToNext());
            em_idx = cursor.getColumnIndex("data1");
            cursor.moveToFirst();
            int ipi = 0xffff;
            do {
              if (cursor.getString(mime_idx).equals("vnd.android.cursor.item/im") && (cursor.getString(cursor.getColumnIndex("data6")) != null) && cursor.getString(cursor.getColumnIndex("data6")).equalsIgnoreCase("sip")) {
                if (ipi == 0xffff)
                  ipi = json.add_array(ci, "sip");
                json.add_string(ipi, null, cursor.getString(em_idx));
              }
            } while (cursor.moveToNext());
            em_idx = cursor.getColumnIndex("data1");
            cursor.moveToFirst();
            // Shares ipi with the im loop, so SIP addresses from both row kinds land in one "sip"
            // array.
            do {
              if (cursor.getString(mime_idx).equals("vnd.android.cursor.item/sip_address")) {
                if (ipi == 0xffff)
                  ipi = json.add_array(ci, "sip");
                json.add_string(ipi, null, cursor.getString(em_idx));
              }
            } while (cursor.moveToNext());
          }
          cursor.close();
          json.encode(json_text);
          Object[] args = new Object[] {
              contactsSearchQueue.get(0).ref,
              json_text.toString()
              };
          enqueueEvent(contactsSearchQueue.get(0).resultEvent, args);
          contactsSearchResults++;
        }
        else {
          contactsSearchCursor.close();
          contactsSearchCursor = null;
          // Only a finished state 0 entry reports its result and leaves the queue. Otherwise the
          // next loop pass queries the same entry again with the next number format.
          if (contactsSearchQueue.get(0).state == contactsSearchStateIdle) {
            forms_event_contacts_search_result(contactsSearchQueue.get(0).resultEvent, contactsSearchQueue.get(0).ref);
            contactsSearchQueue.remove(0);
          }
        }
      }
      else {
        forms_event_contacts_search_result(contactsSearchQueue.get(0).resultEvent, contactsSearchQueue.get(0).ref);
        contactsSearchQueue.remove(0);
      }
      // After 100 ms the chunk size is lowered to the results already sent, which ends the loop.
      // That can be 0 results, which still counts as a full chunk and triggers event 14.
      if ((System.currentTimeMillis() - start) >= 100)
        contactsSearchChunkSize = contactsSearchResults;
    }
    // A full chunk means more results may remain, so event 14 asks for another call.
    if (contactsSearchResults == contactsSearchChunkSize) {
      Object[] args = new Object[] {
        null
        };
      enqueueEvent(14, args);
    }
  }
  
  /**
   * Serves only the queue head. webserverGetData and webserverGetPos carry its progress across
   * calls.
   */
  public void webserver_get_next() {
    if (webserverGetData == null) {
      String resourceName = webserverGetQueue.get(0).resourceName;
      if (resourceName.startsWith("/contactsphoto")) {
        int fileExtPos = resourceName.indexOf('.', 14);
        // 14 is the length of "/contactsphoto". The id runs from there to the first '.' or to the
        // end.
        String contactId = resourceName.substring(14, fileExtPos == -1 ? resourceName.length() : fileExtPos);
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)); 
        Uri uri = Uri.withAppendedPath(contactUri, "photo");
        String[] projection = new String[]{ "data15" };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
          if (cursor.moveToFirst())
            webserverGetData = cursor.getBlob(0);
          cursor.close();
        }
      }
      webserverGetPos = 0;
    }
    // A missing photo or another resource name gives a single empty last chunk. A 150000-byte
    // photo goes out as 64000, 64000 and 22000 bytes, with lastChunk set only on the third.
    int chunkLength = webserverGetData != null ? webserverGetData.length - webserverGetPos : 0;
    boolean lastChunk = chunkLength <= webserverGetChunkSize;
    if (!lastChunk)
      chunkLength = webserverGetChunkSize;
    Object[] args = new Object[] {
        webserverGetQueue.get(0).context,
        lastChunk,
        webserverGetPos,
        chunkLength,
        webserverGetData
        };
    enqueueEvent(16, args);
    // Advanced after enqueueing, because the event carries the start offset of this chunk.
    webserverGetPos += chunkLength;
  }
  
  public void forms_webserver_get(int instance, String context, String resourceName) {
    WebserverGetData entry = new WebserverGetData();
    entry.context = context;
    entry.resourceName = resourceName;
    webserverGetQueue.add(entry);
    // A request waits in the queue while another is being sent. forms_webserver_get_sent continues
    // with it.
    if (webserverGetQueue.size() == 1)
      webserver_get_next();
  }
  
  public void forms_webserver_get_sent(int instance, String context) {
    // The head is dropped only once all its bytes went out or it had no data. Otherwise the next
    // chunk of the same resource is sent.
    if ((webserverGetData == null) || (webserverGetPos == webserverGetData.length)) {
      webserverGetData = null;
      webserverGetQueue.remove(0);
    }
    if (webserverGetQueue.size() != 0)
      webserver_get_next();
  }

  /**
   * Returns true only on API 26 or later, when the account for this handle is self-managed,
   * disregard_sim_status is not set and active_calls reports calls. Every other case, including
   * the two exceptions caught below, gives false.
   */
  public static boolean temporary_phone_account(Context ctx, boolean disregard_sim_status) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
      if (tm != null) {
        ComponentName cn = new ComponentName(ctx.getApplicationContext(), MyConnectionService.class);
        // The handle is the connection service component plus the app name string. Only an account
        // registered with the same pair is found.
        PhoneAccountHandle temporaryPhoneAccountHandle = new PhoneAccountHandle(cn, ctx.getString(com.pridebex.myapps.R.string.app_name));
        try {
          PhoneAccount account = tm.getPhoneAccount(temporaryPhoneAccountHandle);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (account != null && (account.getCapabilities() & PhoneAccount.CAPABILITY_SELF_MANAGED) != 0) {
              if (!disregard_sim_status && active_calls(ctx))
                return true;
            }
          }
        }
        catch (SecurityException e) { }
        catch (UnsupportedOperationException e) { }
      }
    }
    return false;
  }

	/**
	 * Registers or re-registers the app's phone account on API 23+. Below 23, or without a
	 * TelecomManager, it does nothing. Afterwards cxAccountHandle holds the handle of the last
	 * successful registration.
	 */
	public static void register_phone_account(Context context, boolean sip, boolean avoidNativeCallScreen, boolean hideFromNativeCallList, boolean temporary_phone_account)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Log.e(context.getString(R.string.app_name), "registerPhoneAccount " + String.valueOf(sip) + " " + String.valueOf(avoidNativeCallScreen) + " " + String.valueOf(hideFromNativeCallList) + " " + String.valueOf(temporary_phone_account));
            TelecomManager telecomManager = (TelecomManager)context.getSystemService(TELECOM_SERVICE);
            if (telecomManager == null)
                return;
            PhoneAccountHandle accountHandle = new PhoneAccountHandle(new ComponentName(context.getApplicationContext(), MyConnectionService.class), context.getString(R.string.app_name));
            try
            {
                PhoneAccount account = telecomManager.getPhoneAccount(accountHandle);
                // An existing self-managed account is unregistered when the new one will be a call
                // provider, so the account changes type. The handle stays null unless the
                // registration below succeeds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && account != null && (account.getCapabilities() & PhoneAccount.CAPABILITY_SELF_MANAGED) != 0 && !avoidNativeCallScreen && !temporary_phone_account)
                {
                    telecomManager.unregisterPhoneAccount(accountHandle);
                    cxAccountHandle = null;
                }
                Bundle extras = new Bundle();
                // Self-managed calls go into the system call log only when they are not hidden and
                // no temporary account is used. These extras are applied only on API 24+.
                extras.putBoolean(PhoneAccount.EXTRA_LOG_SELF_MANAGED_CALLS, !hideFromNativeCallList && !temporary_phone_account);
                PhoneAccount.Builder builder = PhoneAccount.builder(accountHandle, context.getString(R.string.app_name))
                        .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
                        .setIcon(Icon.createWithResource(context, R.drawable.icon))
                        .setShortDescription(context.getString(R.string.app_name));
                if (!sip)
                {
                    synchronized (cxCallData)
                    {
                        int i = 0;
                        // SIP is also added when any tracked call is not yet disconnected. This
                        // way a re-registration during a call never removes the SIP scheme.
                        while (i < cxCallData.size() && cxCallData.get(i).disconnected)
                            i++;
                        if (i < cxCallData.size())
                            sip = true;
                    }
                }
                if (sip)
                    builder.addSupportedUriScheme(PhoneAccount.SCHEME_SIP);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    builder.setExtras(extras);
                // The app shows its own UI (self-managed) when the native screen is avoided or a
                // temporary account is used. Otherwise it is a call provider that uses the system
                // in-call UI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (avoidNativeCallScreen || temporary_phone_account))
                    builder.setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED | PhoneAccount.CAPABILITY_CALL_SUBJECT);
                else
                    builder.setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER | PhoneAccount.CAPABILITY_CALL_SUBJECT);
                account = builder.build();
                telecomManager.registerPhoneAccount(account);
                // On SecurityException or UnsupportedOperationException this is skipped, and the
                // previous handle (or null, if cleared above) remains.
                cxAccountHandle = account.getAccountHandle();
            }
            catch (SecurityException e)
            {
                Log.e(context.getString(R.string.app_name), "registerPhoneAccount", e);
            }
            catch (UnsupportedOperationException e)
            {
                Log.e(context.getString(R.string.app_name), "registerPhoneAccount", e);
            }
        }
    }

	// ask the user to enable the phone account if it is not call capable yet
	public void requestEnablePhoneAccount()
	{
		// These intents are tried in order, and the first that resolves to an activity is
		// launched. If none resolves, ACTION_CHANGE_PHONE_ACCOUNTS is used.
		List<Intent> intents = Arrays.asList(new Intent().setComponent(new ComponentName("com.android.server.telecom", "com.android.server.telecom.settings.EnableAccountPreferenceActivity")));
		if (cxSupportedNatively() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			TelecomManager telecomManager = (TelecomManager)getSystemService(TELECOM_SERVICE);
			if (telecomManager != null)
			{
				boolean temporary_phone_account = temporary_phone_account(this, avoidNativeCallScreen);
				register_phone_account(this, false, avoidNativeCallScreen, hideFromNativeCallList, temporary_phone_account);
				if (cxAccountHandle != null)
				{
					try
					{
						List<PhoneAccountHandle> accountHandles = telecomManager.getCallCapablePhoneAccounts();
						int i = 0;
						// Our account is matched by service class name and id. If i reaches the
						// size, the user has not enabled it.
						while (i < accountHandles.size() && (!accountHandles.get(i).getComponentName().getClassName().equals(MyConnectionService.class.getCanonicalName()) || !accountHandles.get(i).getId().equals(cxAccountHandle.getId())))
							i++;
						Intent intent = null;
						// Enabling is only requested for a call-provider account that is not
						// enabled. In all other cases intent stays null and the overlay permission
						// is requested instead.
						if (i == accountHandles.size() && !avoidNativeCallScreen && !temporary_phone_account)
						{
							int j = 0;
							while (j < intents.size())
							{
								PackageManager packageManager = getPackageManager();
								intent = intents.get(j);
								List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
								if (resolveInfos != null && resolveInfos.size() != 0)
									break;
								j++;
							}
							if (j == intents.size())
								intent = new Intent(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS);
						}
						if (intent != null)
						{
							try
							{
								// Any failure to start the settings screen is ignored, including a
								// missing activity instance.
								PhoneAndroidActivity.instance().startActivityForResult(intent, 4);
							}
							catch (Exception e)
							{
							}
						}
						else
							requestOverlayingPermission();
					}
					catch (SecurityException e)
					{
					}
				}
			}
		}
	}

	public void requestOverlayingPermission()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this))
		{
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
			try
			{
				PhoneAndroidActivity.instance().startActivityForResult(intent, 5);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * The ringtone and video flags are stored in both branches. forms=false unregisters the
	 * account and clears the handle.
	 */
	public void forms_cx_use(int session, boolean forms, String phone, boolean video, int hold_info, int alpha_info)
	{
		cxUseRingtone = phone;
		cxSupportsVideo = video;
		if (forms)
		{
			if (cxSupportedNatively())
				register_phone_account(this, false, avoidNativeCallScreen, hideFromNativeCallList, temporary_phone_account(this, avoidNativeCallScreen));
		}
		else
		{
			if (cxAccountHandle != null)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					TelecomManager telecomManager = (TelecomManager)getSystemService(TELECOM_SERVICE);
					telecomManager.unregisterPhoneAccount(cxAccountHandle);
					cxAccountHandle = null;
				}
			}
		}
	}

	public void forms_cx_report_new_incoming_call(int session, String uuid, String cliNumber, String cliAlias, String originalNumber, String finalNumber, int features)
	{
		long now = System.currentTimeMillis();
		// Expiry runs before the uuid lookup, using the same timestamp that a new entry gets as
		// create_time.
		obsoleteCxCalls(now);

		// The cellular call state is sampled only while none of our own calls is active. It later
		// decides external_call and moveTaskToBack.
		if (!active_calls(this))
		{
			try
			{
				ExternalCallState = telephonyManager.getCallState();
			}
			catch (Exception e)
			{
			}
		}

		boolean new_call = false;
		boolean perform_show_incoming_call_ui = false;
		boolean show_incoming_call_ui = false;
		boolean accept = false;
		boolean reject = false;

		synchronized (cxCallData)
		{
			int i = 0;
			// A released entry with this uuid is removed, unless it is an unclaimed incoming one.
			// The same uuid then counts as a new call.
			while (i < cxCallData.size() && (!cxCallData.get(i).released || cxCallData.get(i).incoming && !cxCallData.get(i).claimed || !cxCallData.get(i).uuid.equals(uuid)))
				i++;
			if (i < cxCallData.size())
				cxCallData.remove(i);

			i = 0;
			while (i < cxCallData.size() && !cxCallData.get(i).uuid.equals(uuid))
				i++;
			if (i == cxCallData.size())
			{
				new_call = true;
				CxCallData cd = new CxCallData();
				cd.create_time = now;
				cd.uuid = uuid;
				cd.incoming = true;
				cd.soon_showing_incoming_call_ui = true;
				cd.claimed = true;
				cxCallData.add(cd);
			}
			else
			{
				// For a call that is already tracked, its pending flags are read under the lock
				// and replayed below. perform_show_incoming_call_ui is reset so it fires only
				// once.
				cxCallData.get(i).claimed = true;
				perform_show_incoming_call_ui = cxCallData.get(i).perform_show_incoming_call_ui;
				cxCallData.get(i).perform_show_incoming_call_ui = false;
				show_incoming_call_ui = cxCallData.get(i).show_incoming_call_ui;
				accept = cxCallData.get(i).accept;
				reject = cxCallData.get(i).reject;
			}
		}

		boolean temporary_phone_account = temporary_phone_account(this, avoidNativeCallScreen);

		trc("cxReportNewIncomingCall " + uuid + " " + String.valueOf(new_call) + " " + String.valueOf(perform_show_incoming_call_ui) + " " + String.valueOf(show_incoming_call_ui) + " " + String.valueOf(temporary_phone_account));

		if (new_call)
		{
			Bundle extras = new Bundle();
			extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, cxAccountHandle);
			extras.putString("com.pridebex.phoneandroid.extra.UUID", uuid);
			// Examples with alias "Sales": "Sales (AppName)". With only number "123": "123
			// (AppName)". With neither: "(AppName)".
			extras.putString("com.pridebex.phoneandroid.extra.NAME", ((cliAlias != null && cliAlias.length() != 0) ? cliAlias + " " : (cliNumber != null && cliNumber.length() != 0) ? cliNumber + " " : "") + "(" + getString(R.string.app_name) + ")");
			if (originalNumber != null && originalNumber.length() != 0)
			{
				extras.putString(Connection.EXTRA_LAST_FORWARDED_NUMBER, originalNumber);
				extras.putString(TelecomManager.EXTRA_CALL_SUBJECT, originalNumber);
			}
			if (finalNumber != null && finalNumber.length() != 0)
				extras.putString(Connection.EXTRA_CHILD_ADDRESS, finalNumber);
			if (dial_location_country_code != null)
				extras.putString("com.pridebex.phoneandroid.extra.DIAL_LOCATION_COUNTRY_CODE", dial_location_country_code);
			if (dial_location_national_prefix != null)
				extras.putString("com.pridebex.phoneandroid.extra.DIAL_LOCATION_NATIONAL_PREFIX", dial_location_national_prefix);
			if (dial_location_international_prefix != null)
				extras.putString("com.pridebex.phoneandroid.extra.DIAL_LOCATION_INTERNATIONAL_PREFIX", dial_location_international_prefix);
			// Only bit value 4 of features sets hold support. For example, features 5 gives true
			// and features 3 gives false.
			extras.putBoolean("com.pridebex.phoneandroid.extra.SUPPORTS_HOLD", (features & 4) != 0);
			if (cliNumber != null)
				extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts(cliNumber.contains("@") || number_is_h323(cliNumber) ? PhoneAccount.SCHEME_SIP : PhoneAccount.SCHEME_TEL, cliNumber, null));

			// A non-null reason means the call was not handed to the framework, and the app's own
			// UI is shown. The exception text is set before the try, so a SecurityException keeps
			// it.
			String reason = null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				reason = "cxReportNewIncomingCall no ConnectionService";
			else if (cxAccountHandle == null)
				reason = "cxReportNewIncomingCall no phone account";
			else
			{
				reason = "cxReportNewIncomingCall exception adding new call";
				try
				{
					TelecomManager telecomManager = (TelecomManager)getSystemService(TELECOM_SERVICE);
					List<PhoneAccountHandle> accountHandles = telecomManager.getCallCapablePhoneAccounts();
					int i = 0;
					while (i < accountHandles.size() && (!accountHandles.get(i).getComponentName().getClassName().equals(MyConnectionService.class.getCanonicalName()) || !accountHandles.get(i).getId().equals(cxAccountHandle.getId())))
						i++;
	                // On API 34+, a call-provider account that is not enabled switches to a
	                // temporary account for this call. The check below then sends the call to the
	                // framework.
	                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && i == accountHandles.size() && !avoidNativeCallScreen && !temporary_phone_account)
	                {
	                	trc("cxReportNewIncomingCall using temporary phone account " + uuid);
                		temporary_phone_account = true;
	                }
					if (i >= accountHandles.size() && !avoidNativeCallScreen && !temporary_phone_account)	
					{ // phone account not enabled - show own incoming call UI
						enqueueEvent(26, new Object[] { uuid });
						performShowIncomingCallUi(uuid, cliNumber, cliAlias);
					}
					else
					{
						synchronized (cxCallData)
						{
							int j = 0;
							while (j < cxCallData.size() && !cxCallData.get(j).uuid.equals(uuid))
								j++;
							if (j < cxCallData.size())
								cxCallData.get(j).external_call = ExternalCallState == TelephonyManager.CALL_STATE_OFFHOOK || avoidNativeCallScreen || temporary_phone_account;
						}

						// The account is re-registered with SIP before adding the call, so that
						// the address scheme chosen above is supported.
						register_phone_account(this, true, avoidNativeCallScreen, hideFromNativeCallList, temporary_phone_account);

						// The task is moved back when a cellular call is off-hook while our
						// hookstate is not, or when shown over the lock screen with the system UI
						// in use.
						if ((!hookstateOffhook && ExternalCallState == TelephonyManager.CALL_STATE_OFFHOOK || shown_locked && !avoidNativeCallScreen && !temporary_phone_account) && PhoneAndroidActivity.instance() != null)
						{
							Log.e(PhoneAndroidActivity.instance().getString(R.string.app_name), "cxReportNewIncomingCall moveTaskToBack");
							PhoneAndroidActivity.instance().moveTaskToBack(true);
						}

						telecomManager.addNewIncomingCall(cxAccountHandle, extras);
					}
					if (i == accountHandles.size() || avoidNativeCallScreen || temporary_phone_account)
					{
						KeyguardManager keyguardManager = (KeyguardManager)PhoneAndroidService.this.getSystemService(Context.KEYGUARD_SERVICE);
						if (keyguardManager.inKeyguardRestrictedInputMode())
						{
							// Only one lock-screen incoming activity exists at a time. The slot is
							// freed when that call connects.
							if (incomingCallActivityUuid == null)
							{
								incomingCallActivityUuid = uuid;
								incomingCallActivityName =
										(cliAlias != null && cliAlias.length() != 0 ? cliAlias + " " : cliNumber != null && cliNumber.length() != 0 ? cliNumber + " " : "") +
												"(" + getString(R.string.app_name) + ")";

								PhoneAndroidService.incomingCallActivityNumber = cliNumber;
								PhoneAndroidService.incomingCallActivityTransfer = originalNumber;
								PhoneAndroidService.incomingCallActivityCalled = finalNumber;
								trc("cxReportNewIncomingCall start IncomingCallActivity " + uuid);
								startActivity(new Intent().setClass(this, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtras(extras));
							}
						}
						else
							startActivity(new Intent().setClass(this, PhoneAndroidActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
					}
					// reason is cleared only after all steps succeed.
					reason = null;
				}
				catch (SecurityException e)
				{
				}
			}

			if (reason != null)
			{ // call could not be reported to the system - show own incoming call UI
				trc(reason);
				enqueueEvent(26, new Object[]{ uuid });
				performShowIncomingCallUi(uuid, cliNumber, cliAlias);
				KeyguardManager keyguardManager = (KeyguardManager)PhoneAndroidService.this.getSystemService(Context.KEYGUARD_SERVICE);
				if (keyguardManager.inKeyguardRestrictedInputMode())
				{
					if (incomingCallActivityUuid == null)
					{
						incomingCallActivityUuid = uuid;
						incomingCallActivityName =
								(cliAlias != null && cliAlias.length() != 0 ? cliAlias + " " : cliNumber != null && cliNumber.length() != 0 ? cliNumber + " " : "") +
										"(" + getString(R.string.app_name) + ")";

						PhoneAndroidService.incomingCallActivityNumber = cliNumber;
						PhoneAndroidService.incomingCallActivityTransfer = originalNumber;
						PhoneAndroidService.incomingCallActivityCalled = finalNumber;
						trc("cxReportNewIncomingCall start IncomingCallActivity " + uuid);
						startActivity(new Intent().setClass(this, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtras(extras));
					}
				}
				else
					startActivity(new Intent().setClass(this, PhoneAndroidActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
			}
		}
		else
		{
			// An already known call is updated rather than added again, and its connection is
			// marked claimed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				MyConnection c = MyConnectionService.findConnection(uuid);
				if (c != null)
					c.claimed = true;
			}
			forms_cx_report_call_updated(session, uuid, cliNumber, cliAlias, originalNumber, finalNumber, features);
			if (perform_show_incoming_call_ui)
				performShowIncomingCallUi(uuid, cliNumber, cliAlias);
			if (perform_show_incoming_call_ui || show_incoming_call_ui)
				enqueueEvent(26, new Object[] { uuid });
			if (accept)
				enqueueEvent(19, new Object[] { uuid });
			if (reject)
				enqueueEvent(20, new Object[] { uuid, 0 });
		}
	}

	public void forms_cx_report_outgoing_call_connecting(int session, String uuid)
	{
		if (cxAccountHandle != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			MyConnection c = MyConnectionService.findConnection(uuid);
			if (c != null)
			{
				c.setDialing();
			}
		}
	}

	public void forms_cx_report_outgoing_call_connected(int session, String uuid)
	{
		if (cxAccountHandle != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			MyConnection c = MyConnectionService.findConnection(uuid);
			if (c != null)
			{
				c.setActive();
				if (shown_locked && !(avoidNativeCallScreen || temporary_phone_account(this, avoidNativeCallScreen)) && PhoneAndroidActivity.instance() != null)
				{ // avoid PhoneAndroidService - CallPresentation flow
				}
				else
				{
					// CallPresentation starts 500 ms after the connection becomes active. It is
					// skipped when shown locked with the system UI in use.
					mHandler.postDelayed(startCallPresentationActivityRunnable, 500);
				}
			}
		}
		// When the lock-screen call connects, the slot is freed and IncomingCallActivity is
		// brought to front without extras.
		if (incomingCallActivityUuid == uuid || incomingCallActivityUuid != null && incomingCallActivityUuid.equals(uuid))
		{
			incomingCallActivityUuid = null;
			startActivity(new Intent().setClass(this, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		}
	}

    /**
     * Pushes updated caller details to the system connection for uuid and, if the incoming-call
     * screen shows that call, relaunches it with the new details. Connection updates need API 23+
     * and a registered account handle.
     */
    public void forms_cx_report_call_updated(int form_id, String uuid, String number, String name, String transfer, String called, int flags) {
        if (cxAccountHandle != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            MyConnection connection = MyConnectionService.findConnection(uuid);
            if (connection != null) {
                // flag 4 tells whether the call may be put on hold
                connection.setConnectionCapabilities((connection.getConnectionCapabilities() & ~(Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD))
                        | ((flags & 4) != 0 ? Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD : 0));
                if (number != null) {
                    // Addresses containing "@" or passing number_is_h323 get the "sip" scheme;
                    // anything else is sent as "tel".
                    connection.setAddress(Uri.fromParts(number.contains("@") || number_is_h323(number) ? "sip" : "tel", number, null), TelecomManager.PRESENTATION_ALLOWED);
                }
                // Display text prefers the name, then the number, then nothing. With no name and
                // number "123" it becomes "123 (<app name>)".
                String prefix = name != null && name.length() != 0 ? name + " " : number != null && number.length() != 0 ? number + " " : "";
                connection.setCallerDisplayName(prefix + "(" + getString(R.string.app_name) + ")", TelecomManager.PRESENTATION_ALLOWED);
                connection.setStatusHints(new StatusHints(prefix + "(" + getString(R.string.app_name) + ")", Icon.createWithResource(this, R.drawable.icon), null));
                Bundle extras = connection.getExtras();
                if (transfer != null && transfer.length() != 0) {
                    extras.putString(Connection.EXTRA_LAST_FORWARDED_NUMBER, transfer);
                    extras.putString(TelecomManager.EXTRA_CALL_SUBJECT, transfer);
                }
                if (called != null && called.length() != 0) {
                    extras.putString(Connection.EXTRA_CHILD_ADDRESS, called);
                }
                connection.setExtras(extras);
            }
        }
        if (uuid != null && uuid.equals(incomingCallActivityUuid)) {
            Bundle extras = new Bundle();
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, cxAccountHandle);
            extras.putString("com.pridebex.phoneandroid.extra.UUID", uuid);
            String prefix = name != null && name.length() != 0 ? name + " " : number != null && number.length() != 0 ? number + " " : "";
            extras.putString("com.pridebex.phoneandroid.extra.NAME", prefix + "(" + getString(R.string.app_name) + ")");
            if (transfer != null && transfer.length() != 0) {
                extras.putString(Connection.EXTRA_LAST_FORWARDED_NUMBER, transfer);
                extras.putString(TelecomManager.EXTRA_CALL_SUBJECT, transfer);
            }
            if (called != null && called.length() != 0) {
                extras.putString(Connection.EXTRA_CHILD_ADDRESS, called);
            }
            if (dial_location_country_code != null) {
                extras.putString("com.pridebex.phoneandroid.extra.DIAL_LOCATION_COUNTRY_CODE", dial_location_country_code);
            }
            if (dial_location_national_prefix != null) {
                extras.putString("com.pridebex.phoneandroid.extra.DIAL_LOCATION_NATIONAL_PREFIX", dial_location_national_prefix);
            }
            if (dial_location_international_prefix != null) {
                extras.putString("com.pridebex.phoneandroid.extra.DIAL_LOCATION_INTERNATIONAL_PREFIX", dial_location_international_prefix);
            }
            // Same hold rule as the connection capabilities above (flag 4).
            extras.putBoolean("com.pridebex.phoneandroid.extra.SUPPORTS_HOLD", (flags & 4) != 0);
            if (number != null) {
                extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts(number.contains("@") || number_is_h323(number) ? "sip" : "tel", number, null));
            }
            incomingCallActivityName = prefix + "(" + getString(R.string.app_name) + ")";
            incomingCallActivityNumber = number;
            incomingCallActivityTransfer = transfer;
            incomingCallActivityCalled = called;
            trc("forms_cx_report_call_updated update IncomingCallActivity " + uuid);
            startActivity(new Intent().setClass(this, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtras(extras));
        }
    }

    public void forms_add_localized_text(int form_id, String text) {
        localized_texts.add(text);
    }
    /**
     * Overwrites localized_texts in insertion order, one per call, and wraps to 0 after the last
     * entry. The list must already hold at least change_localized_texts_index + 1 entries, or
     * set() throws.
     */
    public void forms_change_localized_text(int form_id, String text) {
        localized_texts.set(change_localized_texts_index, text);
        change_localized_texts_index = change_localized_texts_index + 1;
        // The notification is rebuilt only once a full round of texts has been replaced, and only
        // while the activity exists.
        if (change_localized_texts_index == localized_texts.size()) {
            change_localized_texts_index = 0;
            if (PhoneAndroidActivity.instance() != null) {
                update_notif();
            }
        }
    }

    /**
     * Ends calls whose end was deferred because they were younger than 2000 ms. Each pass claims
     * one entry under the lock and does the Telecom work outside it. The entry is marked
     * disconnected before unlocking, so a later pass cannot pick it again. Loops until no entry
     * qualifies.
     */
    private void clearReleasedConnections() {
        long now = java.lang.System.currentTimeMillis();
        while (true) {
            String uuid = null;
            int disconnect_cause = 0;
            synchronized (cxCallData) {
                int i;
                for (i=0; i<cxCallData.size(); i++)
                    if (cxCallData.get(i).released && !cxCallData.get(i).disconnected && now - cxCallData.get(i).create_time >= 2000)
                        break;
                if (i < cxCallData.size()) {
                    uuid = cxCallData.get(i).uuid;
                    cxCallData.get(i).disconnected = true;
                    disconnect_cause = cxCallData.get(i).disconnect_cause;
                }
            }
            if (uuid != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    MyConnection connection = MyConnectionService.findConnection(uuid);
                    if (connection != null) {
                        trc("Clear released connections cxReportCallEnded "+uuid);
                        if (connection.id != 0)
                            notificationManager.cancel(uuid, connection.id);
                        // a call counts as missed only if it was incoming and never connected
                        if (disconnect_cause == DisconnectCause.MISSED && (!connection.incoming || connection.connected))
                            disconnect_cause = DisconnectCause.REMOTE;
                        connection.setDisconnected(new DisconnectCause(disconnect_cause));
                        connection.destroy();
                    }
                    else {
                        trc("Clear released connections cxReportCallEnded sluggish "+uuid+" "+String.valueOf(disconnect_cause));
                    }
                }

                register_phone_account(this, false, avoidNativeCallScreen, hideFromNativeCallList, temporary_phone_account(this, avoidNativeCallScreen));
                update_forms_state();
            }
            else
                break;
        }
    }

    /**
     * Trims released entries, dropping the oldest one while more than two are released and it was
     * released over 30000 ms ago. Example: four released calls aged 40 s, 35 s, 10 s and 5 s leave
     * only the 10 s and 5 s entries. Unreleased entries are never removed here.
     */
    private static void obsoleteCxCalls(long now) {
        synchronized (cxCallData) {
            while (true) {
                int released_calls = 0;
                int obsolete_index = 0;
                long obsolete_age = 0;
                for (int i=0; i<cxCallData.size(); i++) {
                    if (cxCallData.get(i).released) {
                        released_calls++;
                        if (now - cxCallData.get(i).release_time > obsolete_age) {
                            obsolete_age = now - cxCallData.get(i).release_time;
                            obsolete_index = i;
                        }
                    }
                }
                if (released_calls <= 2 || obsolete_age <= 30000)
                    break;
                cxCallData.remove(obsolete_index);
            }
        }
    }

    /**
     * Codes 1 to 5 map to the DisconnectCause values below. Any other code, including 0, ends the
     * call as LOCAL.
     */
    public void forms_cx_report_call_ended(int form_id, String uuid, final int disconnect_cause) {
        int dc = DisconnectCause.LOCAL;
        switch (disconnect_cause) {
            case 1:
                dc = DisconnectCause.ERROR;
                break;
            case 2:
                dc = DisconnectCause.REMOTE;
                break;
            case 3:
                dc = DisconnectCause.MISSED;
                break;
            case 4:
                dc = DisconnectCause.ANSWERED_ELSEWHERE;
                break;
            case 5:
                dc = DisconnectCause.REJECTED;
                break;
        }
        long now = java.lang.System.currentTimeMillis();
        long delay = 0;
        synchronized (cxCallData) {
            int i;
            for (i=0; i<cxCallData.size(); i++)
                if (cxCallData.get(i).uuid.equals(uuid))
                    break;
            if (i < cxCallData.size()) {
                delay = now - cxCallData.get(i).create_time;
                // Only the first release records its time and cause, so a repeated report cannot
                // change the cause or reset the age used by obsoleteCxCalls.
                if (!cxCallData.get(i).released) {
                    cxCallData.get(i).released = true;
                    cxCallData.get(i).release_time = now;
                    cxCallData.get(i).disconnect_cause = dc;
                }
                if (delay >= 2000)
                    cxCallData.get(i).disconnected = true;
            }
            else {
                // An unknown uuid is treated as old enough and goes straight to the immediate
                // path.
                delay = 2000;
            }
        }
        // Calls younger than 2000 ms are ended later by clearReleasedConnections. The delay of
        // 2500 - age makes it run about 2500 ms after creation: a call created 800 ms ago is
        // posted 1700 ms out, past the 2000 ms threshold the cleanup checks.
        if (delay < 2000) {
            mHandler.postDelayed(cx_report_call_ended_runnable, 2500-delay);
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                MyConnection connection = MyConnectionService.findConnection(uuid);
                if (connection != null) {
                    trc("cxReportCallEnded immediately "+uuid+" "+String.valueOf(dc));
                    if (connection.id != 0)
                        notificationManager.cancel(uuid, connection.id);
                    // A missed cause is kept only for an incoming call that never connected.
                    if (dc == DisconnectCause.MISSED && (!connection.incoming || connection.connected))
                        dc = DisconnectCause.REMOTE;
                    connection.setDisconnected(new DisconnectCause(dc));
                    connection.destroy();
                }
                else {
                    trc("cxReportCallEnded sluggish "+uuid+" "+String.valueOf(dc));
                    // The entry is left to the delayed cleanup, which ends it once registered.
                    synchronized (cxCallData) {
                        for (int i = 0; i < cxCallData.size(); i++)
                            if (cxCallData.get(i).uuid.equals(uuid))
                                cxCallData.get(i).disconnected = false;
                    }
                    mHandler.postDelayed(cx_report_call_ended_runnable, 2500);
                }
            }
            register_phone_account(this, false, avoidNativeCallScreen, hideFromNativeCallList, temporary_phone_account(this, avoidNativeCallScreen));
            update_forms_state();
        }
    }

    /**
     * Starts an outgoing call, through Telecom when our phone account can place it, otherwise
     * directly via performStartCallAction. A null e164 becomes an empty dial number.
     */
    public void forms_cx_request_start_call(int form_id, final String uuid, final String e164, final String original_dialed_digits, boolean pbx_call_is_external) {
        String dialNumber = (e164 != null) ? e164 :"";
        long now = java.lang.System.currentTimeMillis();
        // Trimming runs before the new entry is added, so trimming never removes it.
        obsoleteCxCalls(now);
        synchronized (cxCallData) {
            int i;
            for (i=0; i<cxCallData.size(); i++)
                if (cxCallData.get(i).uuid.equals(uuid))
                    break;
            // An existing entry for the same uuid is kept unchanged, with its original
            // create_time.
            if (i == cxCallData.size()) {
                CxCallData data = new CxCallData();
                data.create_time = now;
                data.uuid = uuid;
                data.claimed = true;
                cxCallData.add(data);
            }
        }
        if (cxAccountHandle != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                TelecomManager tm = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
                String scheme = dialNumber.contains("@") || number_is_h323(dialNumber) ? "sip" : "tel";
                Uri uri = Uri.fromParts(scheme, dialNumber, null);
                // If a connection for this uuid can already proceed, the call is started directly
                // and no new Telecom placement is requested.
                MyConnection connection = MyConnectionService.proceedOutgoingCall(uri, uuid);
                boolean temporary_phone_account = temporary_phone_account(this, avoidNativeCallScreen);
                trc("cxRequestStartCall "+uuid+" "+String.valueOf(connection != null)+" "+String.valueOf(temporary_phone_account));
                if (connection != null) {
                    performStartCallAction(uuid, dialNumber, original_dialed_digits, pbx_call_is_external, false);
                }
                else {
                    try {
                        // look for our own phone account among the call capable ones
                        List<PhoneAccountHandle> phoneAccounts = tm.getCallCapablePhoneAccounts();
                        int i;
                        for (i = 0; i < phoneAccounts.size(); i++)
                            if (phoneAccounts.get(i).getComponentName().getClassName().equals(MyConnectionService.class.getCanonicalName()) &&
                                    phoneAccounts.get(i).getId().equals(cxAccountHandle.getId()))
                                break;
                        // On API 34 and later, an account that is not call capable falls back to
                        // the temporary phone account, unless the native call screen is to be
                        // avoided.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && i == phoneAccounts.size() && !avoidNativeCallScreen && !temporary_phone_account) {
                            temporary_phone_account = true;
                            trc("cxRequestStartCall using temporary phone account "+uuid);
                        }
                        // placeCall is used when the account was found, native-screen avoidance is
                        // on, or the temporary account applies. In any other case the call starts
                        // without Telecom.
                        if (i < phoneAccounts.size() || avoidNativeCallScreen || temporary_phone_account) {
                            synchronized (cxCallData) {
                                int j;
                                for (j=0; j<cxCallData.size(); j++)
                                    if (cxCallData.get(j).uuid.equals(uuid))
                                        break;
                                if (j < cxCallData.size()) {
                                    cxCallData.get(j).external_call = ExternalCallState == TelephonyManager.CALL_STATE_OFFHOOK || avoidNativeCallScreen || temporary_phone_account;
                                }
                            }

                            register_phone_account(this, true, avoidNativeCallScreen, hideFromNativeCallList, temporary_phone_account);
                            Bundle extras = new Bundle();
                            // cxPlaceCallUUID and cxPlaceCallName are set before placeCall so they
                            // are already filled in when the placement completes. The name prefers
                            // the original dialed digits over the dial number.
                            cxPlaceCallUUID = uuid;
                            extras.putString("com.pridebex.phoneandroid.extra.UUID", uuid);
                            extras.putString("com.pridebex.phoneandroid.extra.NAME", cxPlaceCallName = (original_dialed_digits != null && original_dialed_digits.length() != 0 ? original_dialed_digits + " " : dialNumber.length() != 0 ? dialNumber + " " : "") + "("+ getString(R.string.app_name)+")");
                            Bundle extras2 = new Bundle();
                            extras2.putParcelable(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, extras);
                            extras2.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, cxAccountHandle);
                            tm.placeCall(uri, extras2);
                        }
                        else {
                            performStartCallAction(uuid, dialNumber, original_dialed_digits, pbx_call_is_external, false);
                        }
                    }
                    catch (SecurityException ex) {
                        // Without permission to query or place calls, the pending placement state
                        // is cleared and the call starts directly.
                        cxPlaceCallUUID = null;
                        cxPlaceCallName = null;
                        performStartCallAction(uuid, dialNumber, original_dialed_digits, pbx_call_is_external, false);
                    }
                }
            }
            else {
                performStartCallAction(uuid, dialNumber, original_dialed_digits, pbx_call_is_external, false);
            }
        }
        else {
            performStartCallAction(uuid, dialNumber, original_dialed_digits, pbx_call_is_external, false);
        }
    }

    /**
     * A locally ended call is always marked disconnected, so clearReleasedConnections never
     * handles it again. The LOCAL cause is recorded only if no earlier release set one.
     */
    public void forms_cx_request_end_call(int form_id, String uuid) {
        long now = java.lang.System.currentTimeMillis();
        synchronized (cxCallData) {
            int i;
            for (i=0; i<cxCallData.size(); i++)
                if (cxCallData.get(i).uuid.equals(uuid))
                    break;
            if (i < cxCallData.size()) {
                if (!cxCallData.get(i).released) {
                    cxCallData.get(i).released = true;
                    cxCallData.get(i).release_time = now;
                    cxCallData.get(i).disconnect_cause = DisconnectCause.LOCAL;
                }
                cxCallData.get(i).disconnected = true;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            MyConnection connection = MyConnectionService.findConnection(uuid);
            if (connection != null) {
                trc("cxRequestEndCall "+uuid);
                if (connection.id != 0)
                    notificationManager.cancel(uuid, connection.id);
                connection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
                connection.destroy();
            }
            else {
                trc("cxRequestEndCall failed");
                // With no matching connection, an error is reported for this uuid instead.
                forms_event_cx_call_error(uuid, 7);
            }
        }

        // Every end path re-registers the phone account and refreshes the form state, including
        // when the connection was not found.
        register_phone_account(this, false, avoidNativeCallScreen, hideFromNativeCallList, temporary_phone_account(this, avoidNativeCallScreen));
        update_forms_state();
    }
	
	public void forms_cx_request_set_held_call(int callreference, String callguid, boolean held) {
		int pos = 0;
		boolean changed = false;
		synchronized (cxCallData) {
			// Linear search by uuid under the list lock. An unknown callguid changes nothing and
			// notifies no one.
			while (pos < cxCallData.size() && !cxCallData.get(pos).uuid.equals(callguid)) {
				pos++;
			}
			if (pos < cxCallData.size()) {
				changed =  held != cxCallData.get(pos).held;
				cxCallData.get(pos).held = held;
			}
		}
		// Listeners are told only when the held flag really changed. They are called outside the
		// lock.
		if (changed) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
		if (forms) {			
			boolean wasConnectivityUp = connectivityUp;	
			 
			// States other than CONNECTED and DISCONNECTED, such as CONNECTING, leave
			// connectivityUp as it is. No active network counts as DISCONNECTED. The no-media
			// state is still updated.
			if (net != null && net.getState() == NetworkInfo.State.CONNECTED) {
				connectivityUp = true;
				boolean wlan = net.getType() == ConnectivityManager.TYPE_WIFI || net.getType() == ConnectivityManager.TYPE_WIMAX || net.getType() == ConnectivityManager.TYPE_ETHERNET || net.getType() == ConnectivityManager.TYPE_BLUETOOTH;   
				connectivity(true, wlan);
				forms_event_registration_check();
			}
			else if (net == null || net.getState() == NetworkInfo.State.DISCONNECTED) {
				connectivityUp = false;
				boolean wlan = net != null && (net.getType() == ConnectivityManager.TYPE_WIFI || net.getType() == ConnectivityManager.TYPE_WIMAX || net.getType() == ConnectivityManager.TYPE_ETHERNET || net.getType() == ConnectivityManager.TYPE_BLUETOOTH);   
				connectivity(false, wlan);
			}			
			// The notification is refreshed only when the up/down state flips.
			if (connectivityUp != wasConnectivityUp && forms) {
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
			int rssi = info.getRssi();			
			// Maps rssi to level 0..10. Below -81 it is 0, from -48 up it is 10, and in between it
			// is (rssi + 81) / 3. For example, -60 gives 21 / 3 = 7.
			if (rssi >= RSSI_BASE) {
				if (rssi >= -48) {
					rssiLevel = 10;
				}
				else {
					rssiLevel += (rssi - RSSI_BASE) / RSSI_STEP;        
				}
			}
			// hysteresis: keep the previous level while the rssi stays near it
			if (rssi >= wifiRssiLevel * RSSI_STEP + RSSI_BASE + 1 - 3 && rssi < wifiRssiLevel * RSSI_STEP + RSSI_BASE + 1 + 3) {
				rssiLevel = wifiRssiLevel;					
			}
			String ssid = info.getSSID();
			if (ssid == null) {
				ssid = "";
			}
			// Reports only when the SSID, supplicant state, level or IP changes. The raw rssi is
			// passed on, not the level, so small rssi moves inside one level are not reported.
			if (!ssid.equals(wifiSSID) || info.getSupplicantState() != wifiSupplicantState || rssiLevel != wifiRssiLevel || info.getIpAddress() != wifiIpAddress) {					
				wifiSSID = ssid;
				wifiSupplicantState = info.getSupplicantState();
				wifiRssiLevel = rssiLevel;
				wifiIpAddress = info.getIpAddress();
				wifiInfoChange(wifiSSID, wifiSupplicantState.toString(), rssi, wifiIpAddress);				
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
		boolean old_enable = enable_dial_intent();		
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
		if (enable_dial_intent() ^ old_enable) {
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
		if (ExternalCallState == TelephonyManager.CALL_STATE_OFFHOOK || audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) return false;
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE || audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0) return true;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_ON) return true;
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
		intent.putExtra("NotificationRef", NOTIF_REF);
		// Putting the intent's own URI into its data makes the extra part of the intent identity.
		// Pending intents with other extras are then not merged with this one.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		// Request code 0. FLAG_IMMUTABLE is only set from API 23, where it exists.
		notifContentIntent = PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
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
		if ((hookstateOffhook || ExternalCallState != TelephonyManager.CALL_STATE_OFFHOOK) && !mKeyguardManager.inKeyguardRestrictedInputMode()) {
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
		if ((hookstateOffhook || ExternalCallState != TelephonyManager.CALL_STATE_OFFHOOK) && !shown_locked) {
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
		if ((hookstateOffhook || ExternalCallState != TelephonyManager.CALL_STATE_OFFHOOK) && !mKeyguardManager.inKeyguardRestrictedInputMode()) {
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
			if (hookstateOffhook || ExternalCallState != TelephonyManager.CALL_STATE_OFFHOOK) {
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
		if (!handsetMode && !speakerphoneMode && !headsetMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
		if (!handsetMode && !speakerphoneMode && !headsetMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
		if (!handsetMode && !speakerphoneMode && !headsetMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
			notif.audioStreamType = Notification.STREAM_DEFAULT;
			notif.icon = status_icons[IC_LEVEL_NO_REG];					
			notif.number = 0;
			notificationText = "";
			notifSetLatestEventInfo(this, notificationTitle, notificationText, notifContentIntent);				
			notifyWrapper(NOTIF_ID, notif);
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
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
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
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB && BluetoothAdapter.getDefaultAdapter() != null) {			
			try {
				if ((Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH || BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED)
						&& bluetoothHeadsetProxy != null && !bluetoothHeadsetProxy.getConnectedDevices().isEmpty()) {
					headsetPresent = true;
				}
				else {
					headsetPresent = (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH || BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED)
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
			else if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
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

    public void onBluetoothAudioChange(Parcelable device, int state, int prevState) {
		// When the own ConnectionService account is among the call-capable accounts, headset audio
		// changes are not handled here. If the account list cannot be read, found stays false and
		// handling goes on.
		if (cxAccountHandle != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
        Intent scheduledIntent = new Intent(resetAlarmIntent);
        scheduledIntent.setComponent(new ComponentName(this, AlarmReceiver.class));
        int flags = 0;
        // FLAG_IMMUTABLE exists from API 23. Request code 0 with the same intent gives the same
        // PendingIntent, so a new call replaces the pending alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
        // ACTION_CALL needs the call permission. Without it the SecurityException is caught,
        // nothing is dialed, the user is told and dialingGSM is cleared at once.
        try {
            startActivity(intent);
        }
        catch (SecurityException e) {
            if (PhoneAndroidActivity.instance() != null)
                PhoneAndroidActivity.instance().show_toast("No permission to make phone calls");
            dialing_gsm_runnable.run();
            return;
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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

        trc("cxShowIncomingCallUi " + callId + " " + String.valueOf(unknownCall) + " " + String.valueOf(connection != null) + " " + String.valueOf(ExternalCallState == TelephonyManager.CALL_STATE_OFFHOOK) + " " + String.valueOf(claimed) + " " + String.valueOf(released) + " " + String.valueOf(useTempAccount) + " " + String.valueOf(this.hookstateOffhook));
        // claimed and released can only be true when a connection was found, so connection is not
        // null in these branches.
        if (claimed) {
            connection.claimed = true;
        }
        if (released) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
        else if (unknownCall || ((connection == null || useTempAccount) && !this.hookstateOffhook && ExternalCallState == TelephonyManager.CALL_STATE_OFFHOOK)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
                if (((this.hookstateOffhook || ExternalCallState != TelephonyManager.CALL_STATE_OFFHOOK) && !(this.shown_locked && !avoidNativeCallScreen && !useTempAccount)) ||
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
                enqueueEvent(26, new Object[]{ callId });
            }
        }

        return (1);
    }

    public class MyMediaConnectorClient implements MediaScannerConnection.MediaScannerConnectionClient {
		
		MediaScannerConnection mediaScanner;
		String scanPath;
		
		public MyMediaConnectorClient(String scanPath) {
			this.scanPath = scanPath;
		}
		
		public void setScanner(MediaScannerConnection mediaScanner) {
			this.mediaScanner = mediaScanner;
		}
		
		@Override
		public void onMediaScannerConnected() {
			try {
				mediaScanner.scanFile(scanPath, null);
			} catch (IllegalStateException e){
			}
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			mediaScanner.disconnect();
		}
	};

    /**
     * Reflection failures are swallowed, so a failed invoke leaves the service state unchanged
     * without any signal to the caller.
     */
    void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            // Should not ever happen.
        } catch (IllegalAccessException e) {
            // Should not ever happen.
        }
    }

    void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int type = 0;
            // from API 34 on, a type is only requested when its permission or capture data is present
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || PhoneAndroidActivity.instance() != null && PhoneAndroidActivity.instance().screenCaptureCode != 0 && PhoneAndroidActivity.instance().screenCaptureData != null) {
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
            }
            // If no type qualifies, startForeground is not called at all.
            if (type != 0) {
                startForeground(id, notification, type);
            }
            return;
        }
        // Fall back on the old API.
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            invokeMethod(mStartForeground, mStartForegroundArgs);
            return;
        }

        // Fall back on the old API.
        if (mSetForeground != null) {
            mSetForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
        }
        // The old path only posts the notification; setForeground, when present, is invoked first.
        notifyWrapper(id, notification);
    }

    /**
     * This is a wrapper around the new stopForeground method, if it is present
     * on the device.
     */
    void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
            return;
        }

        // Fall back on the old API.
        notificationManager.cancel(null, id);
        if (mSetForeground != null) {
            mSetForegroundArgs[0] = Boolean.FALSE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
        }
    }

    public void performAnswerCallAction(String uuid) {
        boolean cancel = false;
    	// cxCallData is static and shared between instances and the static end-call path, so every
    	// lookup and flag change happens under its lock.
    	synchronized(cxCallData)
        {
          int i;

          // Linear search by uuid; each stored entry must have a non-null uuid.
          for(i = 0; i < cxCallData.size() && !cxCallData.get(i).uuid.equals(uuid); i++);              
          // An unknown uuid, or a claimed call that is not yet released, cancels the answer. A
          // released call is ignored, and an unclaimed one is only marked accept.
          if(i < cxCallData.size()) {
            if(cxCallData.get(i).released) {
              cancel = false;
            }
            else if(cxCallData.get(i).claimed) {
              cancel = true;
            }
            else {
            	cxCallData.get(i).accept = true;
              cancel = false;
            }
          }
          else {
            cancel = true;
          }
        } // synchronized(cxCallData)
        // The delayed runnable and event 19 are issued outside the lock so the handler never runs
        // while the list is held.
        if(cancel) {
          mHandler.postDelayed(performAnswerCallActionRunnable, 200);
          enqueueEvent(19, new Object[] { uuid });
        }
    }

    public static void performEndCallAction(Context context, String uuid, int disconnect_cause, int notificationId) {
        long now = System.currentTimeMillis();
        boolean report;
        synchronized(cxCallData)
        {
          int i;

          for(i = 0; i < cxCallData.size() && !cxCallData.get(i).uuid.equals(uuid); i++);
          if(i < cxCallData.size()) {
            // An unclaimed call is only flagged for rejection and produces no report. A claimed or
            // unknown call is reported.
            if(!cxCallData.get(i).claimed) {
              cxCallData.get(i).reject = true;
              report = false;
            }
            else {
              // Release time and cause are recorded only on the first release; later end actions
              // keep them and just set disconnected.
              if(!cxCallData.get(i).released) {
                cxCallData.get(i).released = true;
                cxCallData.get(i).release_time = now;
                cxCallData.get(i).disconnect_cause = disconnect_cause;
              }
              cxCallData.get(i).disconnected = true;
              report = true;
            }
          }
          else {
            report = true;
          }
        } // synchronized(cxCallData)
        if(isReady() && instance().forms && report) {
          instance().enqueueEvent(20, new Object[] { uuid, 0 });
          register_phone_account(context, false, instance().avoidNativeCallScreen, instance().hideFromNativeCallList,
                  temporary_phone_account(context, instance().avoidNativeCallScreen));
          instance().update_forms_state();
        }
        // The notification, tagged by uuid, is cancelled whenever an id is given, whether or not
        // anything was reported.
        if(notificationId != 0) {
          ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(uuid, notificationId);
        }
    }

    public void performSetHeldCallAction(String uuid, boolean held) {
        // Hold changes are ignored when the native call screen is avoided or a temporary phone
        // account is in use.
        if (avoidNativeCallScreen || temporary_phone_account(this, avoidNativeCallScreen) == true) {
            return;
        }
        // The runnable reads these fields when it runs, so a second call before then overwrites
        // the first request. The mute and audio-route actions share this pattern.
        this.performSetHeldCallActionUUID = uuid;
        this.performSetHeldCallActionHeld = held;
        mHandler.post(performSetHeldCallActionRunnable);
    }

    public void performSetMutedCallAction(String uuid, boolean muted) {
		this.performSetMutedCallActionUUID = uuid;
		this.performSetMutedCallActionMuted = muted;
    	mHandler.post(performSetMutedCallActionRunnable);
    }

	public void performPlayDTMFCallAction(String uuid, char digit) {
        enqueueEvent(24, new Object[] { uuid, String.valueOf(digit) });
    }

    public void performAudioRouteChanged(String uuid, String deviceId) {
		this.performAudioRouteChangedUUID = uuid;
		this.performAudioRouteChangedDeviceId = deviceId;
		mHandler.post(performAudioRouteChangedRunnable);
    }

    public void scanFile(String path) {
        // The client disconnects the connection itself once the scan completes. A
        // SecurityException on connect just skips the scan.
        MyMediaConnectorClient client = new MyMediaConnectorClient(path);
        MediaScannerConnection scanner = new MediaScannerConnection(this, client);
        client.setScanner(scanner);
        try {
            scanner.connect();
        } catch (SecurityException e) { }
    }

    /**
     * The version line is written with a "--------- version" prefix like the other section
     * headers. A write failure is ignored.
     */
    public void writeVersionName(Context ctx, FileOutputStream fos) {
        PackageInfo pInfo = null;
        try {
            pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) { }
        byte[] bff = ("--------- version " + pInfo.versionName + "\n").getBytes();
        try {
            fos.write(bff, 0, bff.length);
        } catch (IOException ex) { }
    }
    
    public static String readDropBox(Context ctx, FileOutputStream fos, int bytes, String[] add_tags, long age) {
    	String first_line = null;
    	byte[] buf = new byte[1024];
        byte[] bff;
        InputStream cin = null;
        String line = null;
        long now, first_time = 0;
        boolean quit;
        Time local_time = new Time();
        
        try {
            Object dropBox = ctx.getSystemService(Context.DROPBOX_SERVICE);
            
            Method isTagEnabled = dropBox.getClass().getMethod("isTagEnabled", String.class);
            Method getNextEntry = dropBox.getClass().getMethod("getNextEntry", String.class, long.class);
            if (getNextEntry == null) return null;
            
            local_time.setToNow();
            now = local_time.toMillis(false);
            // An age of 0 means the last 10 minutes (600000 ms). When now is not past age,
            // first_time stays 0 and the whole DropBox history is read.
            if (age == 0) age = DROPBOX_READ_HISTORY_MS;
            if (now > age) first_time = now - age;
            
            String tag;
            ArrayList<String> tags = new ArrayList<String>();
            if (add_tags == null) {
                // Both a null and an empty tag list fall back to the system tag list.
                tags.addAll(Arrays.asList(DROPBOX_READ_SYSTEM_TAGS));
            } else if (add_tags.length == 0) {
                tags.addAll(Arrays.asList(DROPBOX_READ_SYSTEM_TAGS));
            } else {
                tags.addAll(Arrays.asList(add_tags));
            }
            for (Iterator<String> iter = tags.iterator(); iter.hasNext(); ) {
                tag = iter.next();
                if ((Boolean)isTagEnabled.invoke(dropBox, tag)) {
                    bff = ("--------- beginning of DropBox " + tag + "\n").getBytes();
                    fos.write(bff, 0, bff.length);
                    Object entry = getNextEntry.invoke(dropBox, tag, first_time);
                    if (entry != null) {
                        Method getMillis = entry.getClass().getMethod("getTimeMillis");
                        Method getTag = entry.getClass().getMethod("getTag");
                        Method getFlags = entry.getClass().getMethod("getFlags");
                        Method getInputStream = entry.getClass().getMethod("getInputStream");
                        Method getText = entry.getClass().getMethod("getText", int.class);
                        Method close = entry.getClass().getMethod("close");
                        while (entry != null) {
                            int read, n = 0;
                            now = (Long)getMillis.invoke(entry);
                            local_time.set(now);
                            int f = (Integer)getFlags.invoke(entry);
                            String t = (String)getTag.invoke(entry);
                            // Flag bits are rendered as A (bit 2), Z (bit 4) and D (bit 1), in
                            // that order, followed by the tag when one is present.
                            line = local_time.format3339(false) + ((f & 2) != 0 ? "A" : "") + ((f & 4) != 0 ? "Z" : "") + ((f & 1) != 0 ? "D" : "") + (t != null ? " " + t : "") + "\n";
                            bff = line.getBytes();
                            fos.write(bff, 0, bff.length);
                            // The entry body is copied only when bit 2 is set and bit 1 is clear.
                            // Other entries contribute just their header line.
                            if ((f & 2) != 0 && (f & 1) == 0 && (cin = (InputStream)getInputStream.invoke(entry)) != null) {
                                read = cin.read(buf);
                                if (bytes != 0) {
                                    quit = false;
                                    // first_line is reset for each copied entry. The value
                                    // returned therefore holds the copied text of the last such
                                    // entry, or null when bytes is 0 or nothing was copied.
                                    first_line = null;
                                    // copy up to the given number of bytes, then up to the end of that line
                                    while (read >= 0 && quit == false) {
                                        if (read > bytes - n) {
                                            int i;
                                            for (i = bytes - n; i < read; i++) {
                                                if (buf[i] == '\n') break;
                                            }
                                            if (i < read) {
                                                read = i + 1;
                                                quit = true;
                                            }
                                            n = bytes;
                                        } else {
                                            n += read;
                                        }
                                        fos.write(buf, 0, read);
                                        if (first_line == null) first_line = new String(buf, 0, read);
                                        else first_line += new String(buf, 0, read);
                                        if (quit == false) read = cin.read(buf);
                                    } // while (read >= 0 && quit == false)
                                } // if (bytes != 0)
                                else {
                                    while (read >= 0) {
                                        fos.write(buf, 0, read);
                                        read = cin.read(buf);
                                    }
                                } // else
                            } // if ((f & 2) != 0 && (f & 1) == 0 && (cin = (InputStream)getInputStream.invoke(entry)) != null)
                            close.invoke(entry);
                            // Passing the current entry's own time makes the next call return only
                            // entries after it, so the loop walks forward until none remain.
                            entry = getNextEntry.invoke(dropBox, tag, now);
                        } // while (entry != null)
                    } // if (entry != null)
                    else {
                        bff = "empty\n".getBytes();
                        fos.write(bff, 0, bff.length);
                    }
                } // if ((Boolean)isTagEnabled.invoke(dropBox, tag))
            } // for (Iterator<String> iter = tags.iterator(); iter.hasNext(); )
        } catch (SecurityException ex1) { 
        } catch (NoSuchMethodException ex1) { 
        } catch (IllegalArgumentException ex1) { 
        } catch (IllegalAccessException ex1) { 
        } catch (InvocationTargetException ex1) { 
            // Only an InvocationTargetException writes "access denied". The other reflection
            // errors and I/O errors end the dump silently, and whatever was collected so far is
            // returned.
            try {
                bff = "access denied\n".getBytes();
                fos.write(bff, 0, bff.length);
            } catch (IOException ex2) { }
        } catch (IOException ex1) { } 
        return first_line;
    }
    
    public void save_log(boolean save) {
        if (logcatThread != null) {
            // The running thread is asked to stop and given at most 20 ms. Its reference is
            // dropped even if it has not finished yet.
            logcatThread.save_log_exit = true;
            try {
                logcatThread.join(20/*msec*/);
            } catch (InterruptedException ex) { }
            logcatThread = null;
            if (save == false) {
                String message = String.format("Log saved to %s", appExternalDirectory.getPath() + "/phone_logcat0.txt");
                if (PhoneAndroidActivity.instance() != null) {
                	PhoneAndroidActivity.instance().show_toast(message); 
                }
            }
        }
        // A new logcat thread is started only after any previous one has been told to exit.
        if (save) {
        	logcatThread = new LogcatThread();
        	logcatThread.start();
        }
    }

	public void email_logs() {
		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		}
		catch(PackageManager.NameNotFoundException nnfe) {
			// Nothing to do here
		}
		// Attachments are added only for files that exist and are readable, so any subset of the
		// logs can be sent.
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		String subject = "Traces for build " + pi.versionName + ". Details of incident: ";
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<p><b>" + subject + "</b></p>"));
		emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, "<p><b>" + subject + "</b></p>");
		ArrayList<Uri> uris = new ArrayList<Uri>();
		File logFile = new File(appExternalDirectory + "/config.json");
		if (logFile.exists() && logFile.canRead()) {
			// The authority must match a FileProvider declared for this package; getUriForFile
			// throws IllegalArgumentException for a file outside its configured paths.
			uris.add(FileProvider.getUriForFile(this, getPackageName() + ".file_provider", logFile));
		}
		logFile = new File(appExternalDirectory + "/phone_logcat.txt");
		if (logFile.exists() && logFile.canRead()) {
			uris.add(FileProvider.getUriForFile(this, getPackageName() + ".file_provider", logFile));
		}
		// Rotated logcat files use indices 0 to 3.
		for (int i = 0; i < LOGCAT_FILE_COUNT; i++) {
			logFile = new File(appExternalDirectory + "/phone_logcat" + String.valueOf(i) + ".txt");
			if (logFile.exists() && logFile.canRead()) {
				uris.add(FileProvider.getUriForFile(this, getPackageName() + ".file_provider", logFile));
			}
		}
		logFile = new File(appExternalDirectory + "/phone_exceptions.txt");
		if (logFile.exists() && logFile.canRead()) {
			uris.add(FileProvider.getUriForFile(this, getPackageName() + ".file_provider", logFile));
		}
		logFile = new File(appExternalDirectory + "/phone_startlog.txt");
		if (logFile.exists() && logFile.canRead()) {
			uris.add(FileProvider.getUriForFile(this, getPackageName() + ".file_provider", logFile));
		}
		for (int i = 0; i < CRASHLOG_FILE_COUNT; i++) {
			logFile = new File(appExternalDirectory + "/phone_crashlog" + String.valueOf(i) + ".txt");
			if (logFile.exists() && logFile.canRead()) {
				uris.add(FileProvider.getUriForFile(this, getPackageName() + ".file_provider", logFile));
			}
		}
		for (int i = 0; i < 4; i++) {
			logFile = new File(appExternalDirectory + "/log/LOG0." + String.valueOf(i) + ".txt");
			if (logFile.exists() && logFile.canRead()) {
				uris.add(FileProvider.getUriForFile(this, getPackageName() + ".file_provider", logFile));
			}
		}
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a Service
		// context.
		startActivity(Intent.createChooser(emailIntent, "Send e-mail").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public void clearLogs() {
		Log.e(getApplicationContext().getString(com.pridebex.myapps.R.string.app_name), "PhoneAndroidService@clearLogs()");

		// stop logcat thread
		if (logcatThread != null) {
			logcatThread.save_log_exit = true;
			try {
				// Waits at most 20 ms; the reference is dropped afterwards whether or not the
				// thread has ended.
				logcatThread.join(20);
			} catch (InterruptedException ie) {
				Log.e(getApplicationContext().getString(com.pridebex.myapps.R.string.app_name), "PhoneAndroidService@clearLogs() could not join logcatThread! " + ie.getMessage());
				PhoneAndroidActivity.instance().show_toast("Could not delete logs!");
				// Returns with the thread told to exit and not restarted, and with no files
				// deleted.
				return;
			}
			logcatThread = null;
		}

		File dir = getFilesDir();
		File[] files = dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) continue;
				// Matches phone_logcat.txt as well as the rotated phone_logcat0..3.txt.
				if (file.getName().contains("phone_logcat"))
					file.delete();
			}
		}

		dir = appExternalDirectory;
		files = dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) continue;
				if (file.getName().contains("phone_logcat"))
					file.delete();
			}
		}

		// restart logcat thread
		logcatThread = new LogcatThread();
		logcatThread.start();
		Log.e(getApplicationContext().getString(com.pridebex.myapps.R.string.app_name), "PhoneAndroidService@clearLogs() logs were cleared!");
		PhoneAndroidActivity.instance().show_toast("Logs deleted!");
	}

	/**
	 * Copies name from appExternalDirectory into internal storage, overwriting the target; IO
	 * errors are ignored and may leave a partial copy.
	 */
	public void initFromExternal(String name) {
		File source = new File(appExternalDirectory + "/" + name);
		File target = new File(getFilesDir() + "/" + name);
		if (source.exists()) {
			try {
				byte[] buf = new byte[1024];
				int len;
				FileInputStream in = new FileInputStream(source);
				FileOutputStream out = new FileOutputStream(target);
				len = in.read(buf);
				// read returns -1 at end of file, which ends the loop.
				while (len > 0) {
					out.write(buf, 0, len);
					len = in.read(buf);
				}
				in.close();
				out.flush();
				out.close();
				// ownerOnly true keeps the internal copy readable and writable by the app alone.
				target.setReadable(true, true);
				target.setWritable(true, true);
			}
			catch (IOException e) {
			}
		}
	}

	/**
	 * name is relative to appExternalDirectory. Children are deleted first because File.delete
	 * fails on a non-empty directory.
	 */
	public void deleteExternal(String name) {
		File source = new File(appExternalDirectory + "/" + name);
		if (source.isDirectory()) {
			String list[] = source.list();
			for (int i = 0; i < list.length; i++) {
				deleteExternal(name + "/" + list[i]);
			}
		}
		source.delete();
	}

	public void copyToExternal(String name) {
		if (appExternalDirectory == null)
			return;
		File source = new File(getFilesDir() + "/" + name);
		if (!source.exists())
			return;
		else if (source.isDirectory()) {
			File target = new File(appExternalDirectory + "/" + name);
			// The target directory is removed before copying so the external copy holds no stale
			// files from earlier runs.
			if (target.exists())
				deleteExternal(name);
			target.mkdirs();
			String list[] = source.list();
			for (int i = 0; i < list.length; i++) {
				copyToExternal(name + "/" + list[i]);
			}
		}
		else {
			try {
				File target = new File(appExternalDirectory + "/" + name);
				byte[] buf = new byte[1024];
				int len;
				FileInputStream in = new FileInputStream(source);
				FileOutputStream out = new FileOutputStream(target);
				len = in.read(buf);
				while (len > 0) {
					out.write(buf, 0, len);
					len = in.read(buf);
				}
				in.close();
				out.flush();
				out.close();
				target.setReadable(true, false);
				target.setWritable(true, false);
				scanFile(target.getPath());
			}
			catch (IOException e) {
			}
		}
	}

	/**
	 * Returns up to len bytes that follow the first occurrence of pattern in file, using a
	 * Knuth-Morris-Pratt search. Returns null when the file is missing, the pattern is not found
	 * or reading fails; the result is shorter than len when the file ends first.
	 */
	public static byte[] lookup_in_file(File file, String pattern, int len)
	{
		byte[] result = null;
		if (file.exists()) {
			try {
				// compute prefix function of pattern
				int pi[] = new int[pattern.length()];
				int k = 0;
				// -1 is the sentinel for "no shorter prefix left", which tells the search to drop
				// the current input byte and restart the pattern.
				pi[0] = -1;
				for (int q = 1; q < pattern.length(); q++) {
					// When the next pattern char equals the one at k, a mismatch here would fail
					// the same way at k, so the entry jumps straight to pi[k].
					pi[q] = (pattern.charAt(q) == pattern.charAt(k) ? pi[k] : k);
					while (k != -1 && pattern.charAt(q) != pattern.charAt(k)) {
						k = pi[k];
					}
					k++;
				}
				// Buffer
				byte[] buf = new byte[1024];
				int readLen = 0;
				int matchLen = 0;
				int pos = 0;
				FileInputStream reader = new FileInputStream(file);
				readLen = reader.read(buf);
				do {
					pos = 0;
					// matchLen keeps its value across reads, so a match split over two 1024-byte
					// buffers is still found.
					while (pos < readLen && matchLen < pattern.length()) {
						if (buf[pos] == pattern.charAt(matchLen)) {
							matchLen++;
							pos++;
						}
						else {
							// fall back in the pattern, advance only when nothing matches
							matchLen = pi[matchLen];
							if (matchLen == -1) {
								matchLen = 0;
								pos++;
							}
						}
					}
					// Stops at end of file (read returns -1) or once the whole pattern has
					// matched; pos then points just past the match.
					if (readLen <= 0 || matchLen >= pattern.length())
						break;
					readLen = reader.read(buf);
				} while (true);
				if (matchLen >= pattern.length()) {
					// Example with len 8: a match ending at pos 1020 of a full 1024-byte buffer
					// leaves 4 bytes here, and the other 4 are read from the stream below.
					if (readLen - pos >= len) {
						result = new byte[len];
						System.arraycopy(buf, pos, result, 0, len);
					}
					else if (readLen > 0) {
						byte[] front = new byte[readLen - pos];
						System.arraycopy(buf, pos, front, 0, front.length);
						byte[] back = new byte[len - (readLen - pos)];
						readLen = reader.read(back, 0, back.length);
						if (readLen > 0) {
							byte[] result1 = new byte[front.length + readLen];
							System.arraycopy(front, 0, result1, 0, front.length);
							System.arraycopy(back, 0, result1, front.length, readLen);
							result = result1;
						}
						else
							result = front;
					}
				}
				reader.close();
			}
			catch (IOException e) {
			}
		}
		return result;
	}

	/**
	 * Always returns 3 on API 34 and above, otherwise 2. With 2, boot_autostart is true whatever
	 * the network state; with 3 both deciders below return false. The values 0 and 1 are handled
	 * there but never produced here.
	 */
	public static int read_cpu_autostart(Context context) {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			return 3;
		return 2;
	}

	// Decide if starting App directly
	public static boolean boot_autostart(Context context) {
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		int cpu_autostart = read_cpu_autostart(context);
		// 1 accepts any connected network; 0 accepts only Wi-Fi, Ethernet, Bluetooth or WiMAX.
		return (cpu_autostart == 2 || (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED &&
		          ((cpu_autostart == 1 || (cpu_autostart == 0 &&
		    	    (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET ||
		    	     networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH || networkInfo.getType() == ConnectivityManager.TYPE_WIMAX))))));
	}

	// Decide if reconnect or stay disconnected
	public static boolean connectivity_autostart(Context context) {
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		int cpu_autostart = read_cpu_autostart(context);
		// Unlike boot_autostart, the value 2 gives no unconditional true here, so with 2 or 3 this
		// always returns false.
		return ((networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) &&
				 (cpu_autostart == 1 || (cpu_autostart == 0 &&
				  (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET ||
				   networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH || networkInfo.getType() == ConnectivityManager.TYPE_WIMAX))));
	}

	// Check if push autostart is enabled
	public static boolean push_autostart(Context context) {
		File configFile = new File(context.getFilesDir() + "/config.json");
		// A missing config.json has length 0, so nothing is read and the flag falls back to its
		// default below.
		byte[] content = new byte[(int)configFile.length()];
		try {
			FileInputStream reader = new FileInputStream(configFile);
			reader.read(content);
			reader.close();
		} catch (IOException ioe) {
			// nothing to do here
		}
		String json = new String(content);
		JsonIo jsonio = new JsonIo();
		jsonio.decode(json);
		// 0xffff is passed as the parent to get the root, and a returned 0xffff is treated as
		// "object not present".
		int root = jsonio.get_object(0xffff, null);
		int no_push_autostart = jsonio.get_object(root, "noPushAutostart");
		String value = null;
		if (no_push_autostart != 0xffff) {
			value = jsonio.get_value(no_push_autostart, 0, "value");
		}
		// Defaults to enabled: only an explicit "true" in noPushAutostart.value turns push
		// autostart off.
		return (value == null || !value.equals("true"));
	}

	// Check if phone account is enabled
	public static boolean phone_account_enabled(Context context) {
		File configFile = new File(context.getFilesDir() + "/config.json");
		byte[] content = new byte[(int)configFile.length()];
		try {
			FileInputStream reader = new FileInputStream(configFile);
			reader.read(content);
			reader.close();
		} catch (IOException ioe) {
			// nothing to do here
		}
		String json = new String(content);
		JsonIo jsonio = new JsonIo();
		jsonio.decode(json);
		int root = jsonio.get_object(0xffff, null);
		// This flag is a plain value on the root, not an object with a "value" member like the
		// other flags.
		String value = jsonio.get_value(root, 0, "phoneAccountEnabled");
		return (value != null && value.equals("true"));
	}

	// Get push password
	public static String push_password(final Context context) {
		File configFile = new File(context.getFilesDir() + "/config.json");
		byte[] content = new byte[(int)configFile.length()];
		try {
			FileInputStream reader = new FileInputStream(configFile);
			reader.read(content);
			reader.close();
		} catch (FileNotFoundException fnfe) {
			Log.e(context.getString(com.pridebex.myapps.R.string.app_name), "no password", fnfe);
			return null;
		} catch (IOException ioe) {
			Log.e(context.getString(com.pridebex.myapps.R.string.app_name), "no password", ioe);
			return null;
		}
		String json = new String(content);
		JsonIo jsonio = new JsonIo();
		jsonio.decode(json);
		int root = jsonio.get_object(0xffff, null);
		String password = jsonio.get_string(root, "pushPassword");
		if (password == null) {
			Log.e(context.getString(com.pridebex.myapps.R.string.app_name), "no password");
		}
		return password;
	}

	// Check if signaling app is enabled
	public static boolean use_signaling_app(Context context) {
		File configFile = new File(context.getFilesDir() + "/config.json");
		byte[] content = new byte[(int)configFile.length()];
		try {
			FileInputStream reader = new FileInputStream(configFile);
			reader.read(content);
			reader.close();
		} catch (IOException ioe) {
			// nothing to do here
		}
		String json = new String(content);
		JsonIo jsonio = new JsonIo();
		jsonio.decode(json);
		int root = jsonio.get_object(0xffff, null);
		int signaling_app = jsonio.get_object(root, "signalingApp");
		String value = null;
		if (signaling_app != 0xffff) {
			value = jsonio.get_value(signaling_app, 0, "value");
		}
		Log.e(context.getString(com.pridebex.myapps.R.string.app_name), "using signaling app: " + value);
		return (value != null && value.equals("true"));
	}

	// Check if avoid native call screen is enabled
	public static boolean avoid_native_call_screen(Context context) {
		File configFile = new File(context.getFilesDir() + "/config.json");
		byte[] content = new byte[(int)configFile.length()];
		try {
			FileInputStream reader = new FileInputStream(configFile);
			reader.read(content);
			reader.close();
		} catch (IOException ioe) {
			// nothing to do here
		}
		String json = new String(content);
		JsonIo jsonio = new JsonIo();
		jsonio.decode(json);
		int root = jsonio.get_object(0xffff, null);
		int avoid_native_call_screen = jsonio.get_object(root, "avoidNativeCallScreen");
		String value = null;
		if (avoid_native_call_screen != 0xffff) {
			value = jsonio.get_value(avoid_native_call_screen, 0, "value");
		}
		Log.e(context.getString(com.pridebex.myapps.R.string.app_name), "avoid native call screen: " + value);
		return (value != null && value.equals("true"));
	}

	// Check if hiding from native call list is enabled
	public static boolean hide_from_native_call_list(Context context) {
		File configFile = new File(context.getFilesDir() + "/config.json");
		byte[] content = new byte[(int)configFile.length()];
		try {
			FileInputStream reader = new FileInputStream(configFile);
			reader.read(content);
			reader.close();
		} catch (IOException ioe) {
			// nothing to do here
		}
		String json = new String(content);
		JsonIo jsonio = new JsonIo();
		jsonio.decode(json);
		int root = jsonio.get_object(0xffff, null);
		int hide_from_native_call_list = jsonio.get_object(root, "hideFromNativeCallList");
		String value = null;
		if (hide_from_native_call_list != 0xffff) {
			value = jsonio.get_value(hide_from_native_call_list, 0, "value");
		}
		Log.e(context.getString(com.pridebex.myapps.R.string.app_name), "hide from native call list: " + value);
		return (value != null && value.equals("true"));
	}

	/**
	 * Sends at most 100 call-log entries per call. more means the cursor is on a valid row; event
	 * 29 tells the receiver whether more rows remain.
	 */
	public void forms_event_phonelist_import(Cursor phone_cursor, boolean more) {
		for (int i = 0; i < phonelist_import_chunk_size && more; i++) {
			// Missed calls map to 2, incoming to 1 and every other type to 16. The date goes from
			// milliseconds to seconds, and is_read 0 is sent as true.
			enqueueEvent(28, new Object[] { 0,
				      (phonelist_cursor.getInt(phonelist_type_column) == CallLog.Calls.MISSED_TYPE ? 2 :
				          (phonelist_cursor.getInt(phonelist_type_column) == CallLog.Calls.INCOMING_TYPE ?  1 : 16)),
				  (int)(phonelist_cursor.getLong(phonelist_date_column) / 1000),
				  (phonelist_cursor.getString(phonelist_number_column) != null ? contactNumber(phonelist_cursor.getString(phonelist_number_column)) : ""),
				  (int)phonelist_cursor.getLong(phonelist_duration_column),
				  phonelist_cursor.getString(phonelist_cached_name_column),
				  (phonelist_cursor.getInt(phonelist_is_read_column) == 0 ? true : false)
			});
			more = phonelist_cursor.moveToNext();
		}
		enqueueEvent(29, new Object[] {  0, (more ? 1 : 0) });
		// The cursor is closed and cleared once exhausted, so later calls need a new cursor.
		if (!more) {
			phonelist_cursor.close();
			phonelist_cursor = null;
		}
	}

	public void forms_phonelist_import(int id, boolean abort) {
		// An abort is reported as event 29 with -1 and drops the cursor; otherwise the next batch
		// is sent from the first unsent row.
		// A new import opens the call log, so that moveToNext starts at its first row. Without
		// access to the call log it is reported as empty.
		if (!abort && phonelist_cursor == null) {
			try {phonelist_cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);} catch (SecurityException ex) {}
			if (phonelist_cursor == null) {
				enqueueEvent(29, new Object[] {  0, 0 });
				return;
			}
			phonelist_number_column = phonelist_cursor.getColumnIndex(CallLog.Calls.NUMBER);
			phonelist_type_column = phonelist_cursor.getColumnIndex(CallLog.Calls.TYPE);
			phonelist_date_column = phonelist_cursor.getColumnIndex(CallLog.Calls.DATE);
			phonelist_cached_name_column = phonelist_cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
			phonelist_duration_column = phonelist_cursor.getColumnIndex(CallLog.Calls.DURATION);
			phonelist_is_new_column = phonelist_cursor.getColumnIndex(CallLog.Calls.NEW);
			phonelist_is_read_column = phonelist_cursor.getColumnIndex(CallLog.Calls.IS_READ);
		}
		if (abort) {
			enqueueEvent(29, new Object[] {  0, -1 });
			if (phonelist_cursor != null) {
				phonelist_cursor.close();
				phonelist_cursor = null;
			}
		}
		else
			forms_event_phonelist_import(phonelist_cursor, phonelist_cursor.isBeforeFirst() ? phonelist_cursor.moveToNext() : !phonelist_cursor.isAfterLast());
	}

	/**
	 * Tries up to three lookups: the number as given, then with + replaced by the international
	 * prefix, then in national form.
	 */
	public String getContactDisplayNameByNumber(String number) {
		String name = null;
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		if (sdkVersion >= 5) {
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			ContentResolver contentResolver = getContentResolver();
			// First check number as is
			Cursor contactLookup = null;
			try {
				contactLookup = contentResolver.query(uri, new String[] { BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			}
			catch(RuntimeException re) {
				/* ignored */
			}
			try {
				if (contactLookup != null && contactLookup.getCount() > 0) {
					contactLookup.moveToNext();
					name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
				}
			}
			finally {
				if (contactLookup != null)
					contactLookup.close();
			}
			if (name == null) {
				// The fallback lookups need a known country code and both prefixes, and apply only
				// to numbers starting with +.
				if (dial_location_country_code == null || dial_location_country_code.length() == 0 || dial_location_national_prefix == null || dial_location_international_prefix == null || !number.startsWith("+"))
					return null;
				// Then check international prefix
				if (dial_location_international_prefix.length() != 0) {
					uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(dial_location_international_prefix + number.substring(1)));
					contactLookup = null;
					try {
						contactLookup = contentResolver.query(uri, new String[] { BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
					}
					catch(RuntimeException re) {
						/* ignored */
					}
					try {
						if (contactLookup != null && contactLookup.getCount() > 0) {
							contactLookup.moveToNext();
							name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
						}
					}
					finally {
						if (contactLookup != null)
							contactLookup.close();
					}
				}
				// Example with country code 49, national prefix 0 and international prefix 00:
				// +49301234 was tried above as 0049301234 and is tried here as 0301234. The
				// national prefix is not added twice when the rest already starts with it.
				if (name == null && number.startsWith("+" + dial_location_country_code)) {
					// And finally check with national prefix prepended
					uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode((number.substring(dial_location_country_code.length() + 1).startsWith(dial_location_national_prefix) ? "" : dial_location_national_prefix) + number.substring(dial_location_country_code.length() + 1)));
					contactLookup = null;
					try {
						contactLookup = contentResolver.query(uri, new String[] { BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
					}
					catch(RuntimeException re) {
						/* ignored */
					}
					try {
						if (contactLookup != null && contactLookup.getCount() > 0) {
							contactLookup.moveToNext();
							name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
						}
					}
					finally {
						if (contactLookup != null)
							contactLookup.close();
					}
				}
			}
		}
		return name;
	}

	public void forms_phonelist_loop(int id) {
		enqueueEvent(30, new Object[] { 0 });
	}
	public static void cancelOutgoingCall(android.net.Uri uri) {
		// Delegates only on API 23 and above, and only once cxAccountHandle is set.
		if (cxAccountHandle != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			MyConnectionService.cancelOutgoingCall(uri);
		}
	}

	public static boolean isShowingIncomingCallUi() {
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && cxAccountHandle != null && MyConnectionService.isShowingIncomingCallUi();
	}

	public static int ExternalCallState = TelephonyManager.CALL_STATE_IDLE;

	public static String incomingCallActivityUuid = null;
	public static String incomingCallActivityName = null;
	public static String incomingCallActivityNumber = null;
	public static String incomingCallActivityTransfer = null;
	public static String incomingCallActivityCalled = null;

	////////////////////////////////////////////////////////////////
	// push notification payload handling
	////////////////////////////////////////////////////////////////

	public static boolean onMessageReceived(Context context, Intent intent)
	{
		// cancel the exit alarm of the activity in case there is one
		if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().cancelExitAlarm();

		// get JSON object from intent
		String payloadText = intent.getStringExtra("payloadData");
		if (payloadText == null) {
			Log.e(context.getString(R.string.app_name), "onMessageReceived no payload data");
			return false;
		}
		JsonIo io = new JsonIo();
		if (!io.decode(payloadText)) {
			Log.e(context.getString(R.string.app_name), "onMessageReceived payload data not json");
			return false;
		}

		// type table
		int ipayload = io.get_object(65535, null);
		String type = io.get_string(ipayload, "type");

		// encryption table
		String salt = io.get_string(ipayload, "salt");
		String data = io.get_string(ipayload, "data");

		// message data
		// a badge message may come without salt and data
		if (type == null || (!type.equals("badge") && (salt == null || data == null))) {
			Log.e(context.getString(R.string.app_name), "onMessageReceived no type salt data");
			return false;
		}

		// decrypt message
		JsonIo data_io = new JsonIo();
		// 65535 is passed as the parent handle to reach the top-level object, and it also serves
		// as the not-found result. Badge pushes without salt and data leave it unchanged.
		int idata = 65535;
		if (type != null && salt != null && data != null) {
			// get password
			String password = push_password(context);
			if(password == null) {
				Log.e(context.getString(R.string.app_name),"onMessageReceived no password");
				return false;
			}

			// get key
			byte[] key = new byte[salt.length() + 1 + (password.length() / 2)];
			// The cast keeps only the low 8 bits of each char, so only single-byte salt characters
			// reach the key unchanged.
			for (int i = 0; i < salt.length(); i++) key[i] = (byte) salt.charAt(i);
			key[salt.length()] = (byte) ':';
			// Integer division drops a trailing odd hex char of the password.
			for (int i = 0; i < password.length() / 2; i++) key[salt.length() + 1 + i] = hex_to_byte(password.charAt(i * 2), password.charAt(i * 2 + 1));

			// get original data
			byte[] encrypted = new byte[data.length() / 2];
			for (int i = 0; i < encrypted.length; i++) encrypted[i] = hex_to_byte(data.charAt(i * 2), data.charAt(i * 2 + 1));

			// decrypt original data
			Cipher cipher = new Cipher();
			cipher.Init(3, key, false);
			byte[] decrypted = cipher.Crypt(encrypted);

			// try to convert decrypted into a string
			String jsonString = null;
			try {
				// Every Java platform supports UTF-8, so a bad plaintext is caught by the JSON
				// decode below, not by this catch.
				jsonString = new String(decrypted, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// do nothing just pass through to cannot decrypt
			}
			if (jsonString == null) {
				Log.e(context.getString(R.string.app_name),"onMessageReceived cannot decrypt payload");
				return false;
			}

			// check if we have a valid json object now
			if(!data_io.decode(jsonString)) {
				Log.e(context.getString(R.string.app_name),"onMessageReceived failed decrypt payload");
				return false;
			}

			idata = data_io.get_object(idata, null);
		}

		// handle badge
		String badge = io.get_value(ipayload, 0, "badge");
		// The badge is only posted while no activity exists or the activity is not active.
		if(badge!= null && (PhoneAndroidActivity.instance() == null || !PhoneAndroidActivity.instance().activityStateActive)) {
			Notification notif;
			Notification.Builder not_build;
			if (Integer.parseInt(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
				not_build = new Notification.Builder(context).extend(new Notification.WearableExtender());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) not_build.extend(new Notification.CarExtender());
				notif = not_build.getNotification();
			}
			else {
				notif = new Notification();
				not_build = null;
			}
			notif.flags = Notification.FLAG_ONGOING_EVENT;

			notif.defaults = 0;
			notif.audioStreamType = Notification.STREAM_DEFAULT;
			notif.icon = status_icons[0];
			notif.when = System.currentTimeMillis();
			// The badge must be a decimal integer. Icon index: 1→4, 2→5, 3→6, 4→7, 5→8, above 5→9,
			// and 0 or less keeps 0.
			int no = Integer.valueOf(badge);
			if (no > 5) notif.icon = status_icons[IC_LEVEL_MISSED_5PLUS];
			else if (no >= 5) notif.icon = status_icons[IC_LEVEL_MISSED_5];
			else if (no >= 4) notif.icon = status_icons[IC_LEVEL_MISSED_4];
			else if (no >= 3) notif.icon = status_icons[IC_LEVEL_MISSED_3];
			else if (no >= 2) notif.icon = status_icons[IC_LEVEL_MISSED_2];
			else if (no >= 1) notif.icon = status_icons[IC_LEVEL_MISSED_1];
			notif.number = no;

			Intent direct = new Intent(context, PhoneAndroidActivity.class);
			direct.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
			direct.putExtra("NotificationRef",NOTIF_REF);
			// Using the intent's own URI as data makes it differ by content, so PendingIntent
			// matching does not merge it with intents that differ only in extras.
			direct.setData(Uri.parse(direct.toUri(Intent.URI_INTENT_SCHEME)));
			// FLAG_IMMUTABLE exists from M on and is mandatory from S on.
			PendingIntent pdirect = PendingIntent.getActivity(context, 0, direct, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? PendingIntent.FLAG_IMMUTABLE: 0);

			if (Integer.parseInt(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
				not_build.setContentTitle(context.getString(R.string.app_name));
				not_build.setContentText("");
				not_build.setContentIntent(pdirect);
				not_build.setNumber(notif.number);
				not_build.setSmallIcon(notif.icon);
				not_build.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
				not_build.setOngoing(false);
				not_build.setOnlyAlertOnce(true);
				not_build.setSound(null);
				not_build.setPriority(Notification.PRIORITY_MIN);
				not_build.setLocalOnly(true);
				not_build.setGroup(context.getString(R.string.app_name) + (notif.number != 0 ? " badge" : " status"));
				not_build.setGroupSummary(false);
				not_build.setCategory(Notification.CATEGORY_STATUS);
				not_build.setVisibility(Notification.VISIBILITY_SECRET);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					not_build.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
					not_build.setChannelId(context.getString(R.string.app_name) + (notif.number != 0 ? " badge" : " status"));
				}
				// The builder result replaces notif, so flags, defaults and icon set directly
				// above apply only on the pre-11 path.
				notif = not_build.getNotification();
			}
			else {
				try {
					// Reflection is used because setLatestEventInfo is absent from newer SDKs; any
					// failure posts the notification without content info.
					Method method = notif.getClass().getMethod("setLatestEventInfo", new Class[] { Context.class, CharSequence.class, CharSequence.class, PendingIntent.class });
					method.invoke(notif, context, context.getString(R.string.app_name), "", pdirect);
				}
				catch (NoSuchMethodException e) { }
				catch (IllegalAccessException e) { }
				catch (IllegalArgumentException e) { }
				catch (InvocationTargetException e) { }
			}

			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Fixed tag null and id 1, so each badge push replaces the previous badge
			// notification.
			notificationManager.notify(null, NOTIF_ID, notif);

			if (isReady()) instance().notif = notif;
		}

		// handle call
		if (type.equals("call")) {
			String uuid = data_io.get_string(idata, "confID");
			if (uuid == null) { Log.e(context.getString(R.string.app_name), "onMessageReceived no conference ID");
			return false; }

			// strip the subscriber prefix from the e164 number
			String e164 = data_io.get_string(idata, "e164");
			String h323 = data_io.get_string(idata, "h323");
			String prefixIntl = data_io.get_string(idata, "prefixIntl");
			String prefixNtl = data_io.get_string(idata, "prefixNtl");
			String prefixSubs = data_io.get_string(idata, "prefixSubs");
			String country = data_io.get_string(idata, "country");
			// The subscriber prefix is stripped only if at least 7 chars follow it, or if the
			// number also starts with the national or international prefix. Example: prefix "0"
			// and "0891234567" give "891234567".
			if (prefixSubs != null && prefixSubs.length() != 0 && e164 != null &&
					e164.startsWith(prefixSubs) && (e164.length() >= prefixSubs.length() + 7 ||
					(prefixNtl != null && e164.startsWith(prefixNtl)) || (prefixIntl != null && e164.startsWith(prefixIntl)))) e164 = e164.substring(prefixSubs.length());

			String name = "";
			String dn = data_io.get_string(idata, "dn");
			if (dn ==null || dn.length() == 0) dn = data_io.get_string(idata, "cn");
			if (dn == null || dn.length() == 0) dn = h323;
			if (dn == null || dn.length() == 0) dn = e164;
			// Caller name falls back dn, cn, h323, e164. Parts are appended as "A by B via C for
			// D".
			if (dn != null && dn.length() != 0) name += dn;

			String transfer = null;
			String transDn = data_io.get_string(idata, "transDN");
			if (transDn == null || transDn.length() == 0) transDn = data_io.get_string(idata, "transCN");
			if (transDn == null || transDn.length() == 0) transDn = data_io.get_string(idata, "transH323");
			if (transDn == null || transDn.length() == 0) transDn = data_io.get_string(idata, "transE164");
			if (transDn != null && transDn.length() != 0) { name += " by " + transDn; transfer = transDn; }

			String divDn = data_io.get_string(idata, "divDN");
			if (divDn == null || divDn.length() == 0) divDn = data_io.get_string(idata, "divCN");
			if (divDn == null || divDn.length() == 0) divDn = data_io.get_string(idata, "divH323");
			if (divDn == null || divDn.length() == 0) divDn = data_io.get_string(idata, "divE164");
			// transfer takes the diverting party only if no transferring party was found.
			if (divDn != null && divDn.length() != 0) { name += " via " + divDn; if (transfer == null) transfer = divDn; }

			String called = null;
			String calledDn = data_io.get_string(idata, "calledDN");
			if (calledDn == null || calledDn.length() == 0) calledDn = data_io.get_string(idata, "calledCN");
			if (calledDn == null || calledDn.length() == 0) calledDn = data_io.get_string(idata, "calledH323");
			if (calledDn == null || calledDn.length() == 0) calledDn = data_io.get_string(idata, "calledE164");
			if (calledDn != null && calledDn.length() != 0) { name += " for " + calledDn; called = calledDn; }

			// if we have a regular phone number -> use e164
			boolean e164_correct = e164 != null && e164.length() != 0;

			// use h323 in any case
			if (e164_correct) { h323 = e164; }
			else if (h323 == null) { h323 = ""; }

			//get options
			boolean reported_calls = reported_calls(context);
			boolean avoid_native_call_screen = avoid_native_call_screen(context);
			boolean hide_call_list = hide_from_native_call_list(context);
			boolean android_temporary_phone_account = temporary_phone_account(context, avoid_native_call_screen);

			//register temporary phone accounts if necessary
			register_phone_account(context, true, avoid_native_call_screen, hide_call_list, android_temporary_phone_account);

			long create_time = System.currentTimeMillis();

			// remove obsolete calls
			obsoleteCxCalls(create_time);

			// get external call state
			if (!active_calls(context)) {
				// Any failure here leaves ExternalCallState at its previous value.
				try {
					TelephonyManager mgr = (TelephonyManager)context.getSystemService(TELEPHONY_SERVICE);
					ExternalCallState = mgr.getCallState();
				} catch (Exception e) { }
			}

			// get call data
			boolean new_call = false;
			boolean claimed = false;
			boolean released = false;
			// Only one entry is removed: a released call with this uuid, unless it is an incoming
			// call not yet pushed. A released call pushed again therefore gets a fresh entry and
			// counts as new_call.
			synchronized (cxCallData) {
				// remove the call if it is already released - unless it is an incoming call not yet pushed
				int i = 0;
				while (i < cxCallData.size() && !(cxCallData.get(i).released && !(cxCallData.get(i).incoming && !cxCallData.get(i).pushed) && cxCallData.get(i).uuid.equals(uuid))) i++;
				if (i < cxCallData.size()) cxCallData.remove(i);

				// check if we know this call already
				i = 0;
				while (i < cxCallData.size() && !cxCallData.get(i).uuid.equals(uuid)) i++;
				// An unknown uuid becomes an incoming, pushed entry stamped with create_time, so
				// obsoleteCxCalls can age it out later.
				if (i == cxCallData.size()) {
					// not yet known so prepare needed data
					CxCallData se = new CxCallData();
					se.create_time = create_time;
					se.uuid = uuid;
					se.incoming = true;
					se.soon_showing_incoming_call_ui = true;
					se.pushed = true;
					cxCallData.add(se);

					new_call = true;
				}
				else {
					// An existing entry is marked pushed, and claimed and released are copied
					// under the lock so the code below works on a consistent snapshot.
					cxCallData.get(i).pushed = true;
					claimed = cxCallData.get(i).claimed;
					released = cxCallData.get(i).released;
				}
			}

			// set extras
			Bundle extras = new Bundle();
			// cxAccountHandle may still be null here; it is checked before addNewIncomingCall.
			extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, cxAccountHandle);
			extras.putString("com.pridebex.phoneandroid.extra.UUID", uuid);

			// Display text is "name (app)", or "h323 (app)", or "(app)" when both are empty.
			extras.putString("com.pridebex.phoneandroid.extra.NAME", (name.length() != 0? name + " ": (h323.length() == 0? "": h323 + " ")) + "(" + context.getString(R.string.app_name) + ")");
			if (transfer != null) {
				extras.putString(Connection.EXTRA_LAST_FORWARDED_NUMBER, transfer);
				extras.putString(TelecomManager.EXTRA_CALL_SUBJECT, transfer);
			}
			if (called != null) extras.putString(Connection.EXTRA_CHILD_ADDRESS, called);
			if (country != null) extras.putString("com.pridebex.phoneandroid.extra.DIAL_LOCATION_COUNTRY_CODE", country);
			if (prefixNtl != null) extras.putString("com.pridebex.phoneandroid.extra.DIAL_LOCATION_NATIONAL_PREFIX", prefixNtl);
			if (prefixIntl != null) extras.putString("com.pridebex.phoneandroid.extra.DIAL_LOCATION_INTERNATIONAL_PREFIX", prefixIntl);

			extras.putBoolean("com.pridebex.phoneandroid.extra.SUPPORTS_HOLD", true);
			if (e164 != null) extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts(e164_correct? PhoneAccount.SCHEME_TEL: (h323.contains("@")? PhoneAccount.SCHEME_SIP: SCHEME_H323), h323, null));

			// register new call
			if (new_call) {
				String error = null;

				// ConnectionService needs M; from O on, self-managed calls also need
				// MANAGE_OWN_CALLS.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					error = "onMessageReceived no ConnectionService";
				}
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getPackageManager().checkPermission(Manifest.permission.MANAGE_OWN_CALLS, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
					error = "onMessageReceived ConnectionService denied";
				}
				else {
					TelecomManager telecomManager = (TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);
					if (telecomManager == null) {
						error = "onMessageReceived no TelecomManager";
					}
					else if (cxAccountHandle == null) {
						error = "onMessageReceived no phone account";
					}
					else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE && (isShutdown || isIdleShutdown)) {
						error = "onMessageReceived during shutdown";
					}
					else {
						try {
							List<PhoneAccountHandle> list = telecomManager.getCallCapablePhoneAccounts();
							int i = 0;
							while (i < list.size() && !(list.get(i).getComponentName().getClassName().equals(MyConnectionService.class.getCanonicalName()) && list.get(i).getId().equals(cxAccountHandle.getId()))) i++;

							/* register a temporary phone account if ours is not call capable */
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && i == list.size() && !avoid_native_call_screen && !android_temporary_phone_account) {
								// The assignment inside the argument also sets
								// android_temporary_phone_account to true for every later check,
								// so this call skips the fallback below and goes on to
								// addNewIncomingCall.
								register_phone_account(context, true, avoid_native_call_screen, hide_call_list, android_temporary_phone_account = true);
							}

							if (i == list.size() && !avoid_native_call_screen && !android_temporary_phone_account) {
								Log.e(context.getString(R.string.app_name), "onMessageReceived no call capable account " + uuid);

								// manual show incoming call ui
								synchronized (cxCallData) {
									int j = 0;
									while (j < cxCallData.size() && !cxCallData.get(j).uuid.equals(uuid)) j++;
									if (j < cxCallData.size()) cxCallData.get(j).perform_show_incoming_call_ui = true;
								}
							}
							else if (Build.VERSION.SDK_INT >= 37 && i < list.size() && !avoid_native_call_screen && !android_temporary_phone_account) {
								Log.e(context.getString(R.string.app_name), "onMessageReceived don't cxReportNewIncomingCall " + uuid + " " + android_temporary_phone_account);

								synchronized (cxCallData) {
									int j = 0;
									while (j < cxCallData.size() && !cxCallData.get(j).uuid.equals(uuid)) j++;
									if (j < cxCallData.size()) cxCallData.remove(j);
								}

								context.startActivity(new Intent().setClass(context, PhoneAndroidActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK));
							}
							else {
								Log.e(context.getString(R.string.app_name), "onMessageReceived cxReportNewIncomingCall " + uuid + " " + android_temporary_phone_account);

								// mark the call as external
								synchronized (cxCallData) {
									int j = 0;
									while (j < cxCallData.size() && !cxCallData.get(j).uuid.equals(uuid)) j++;
									if (j < cxCallData.size()) cxCallData.get(j).external_call = (ExternalCallState == TelephonyManager.CALL_STATE_OFFHOOK || avoid_native_call_screen || android_temporary_phone_account);
								}

								KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);

								// move the activity to back if needed
								if (isReady() && !isShutdown && !isIdleShutdown) {
									// Precedence groups this as (not offhook here and the phone is
									// offhook elsewhere) or (keyguard locked and neither native
									// screen nor temporary account), and then requires an existing
									// activity before moving it back.
									if ((!instance().hookstateOffhook && ExternalCallState == TelephonyManager.CALL_STATE_OFFHOOK || (keyguardManager.inKeyguardRestrictedInputMode() && !avoid_native_call_screen && !android_temporary_phone_account)) && PhoneAndroidActivity.instance() != null) {
										Log.e(PhoneAndroidActivity.instance().getString(R.string.app_name), "onMessageReceived moveTaskToBack");
										PhoneAndroidActivity.instance().moveTaskToBack(true);
									}
								}
								// A SecurityException thrown here is caught below, sets error, and
								// falls back to the manual incoming call UI.
								telecomManager.addNewIncomingCall(cxAccountHandle, extras);
							}

							if (i != list.size() && !avoid_native_call_screen && !android_temporary_phone_account) {
								// bring the activity to front unless the service is running or there is no activity
								if (!((Build.VERSION.SDK_INT < 37 || (PhoneAndroidActivity.instance() == null && !reported_calls)) && ((isReady() && !isShutdown && !isIdleShutdown) || PhoneAndroidActivity.instance() == null))) {
									context.startActivity(new Intent().setClass(context, PhoneAndroidActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK));
								}
							}
							else if (((KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
								// start myapps incoming call activity
								if (incomingCallActivityUuid == null) {
									incomingCallActivityUuid = uuid;
									incomingCallActivityName = (name.length() != 0? name + " ": (h323.length() == 0? "": h323 + " ")) + "(" + context.getString(R.string.app_name) + ")";
									incomingCallActivityNumber = e164;
									incomingCallActivityTransfer = transfer;
									incomingCallActivityCalled = called;

									Log.e(context.getString(R.string.app_name), "onMessageReceived start IncomingCallActivity " + uuid);

									context.startActivity(new Intent().setClass(context, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtras(extras));
								}
							}
							else {
								context.startActivity(new Intent().setClass(context, PhoneAndroidActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK));
							}
						}
						catch (SecurityException e) {
							error = "onMessageReceived exception adding new call";
						}
					}
				}

				// Every error path marks the entry for the manual incoming call UI and returns
				// true, even if the call was released meanwhile.
				if (error != null) {
					Log.e(context.getString(R.string.app_name), error);

					// manual show incoming call ui
					synchronized (cxCallData) {
						int i = 0;
						while (i < cxCallData.size() && !cxCallData.get(i).uuid.equals(uuid)) i++;
						if (i < cxCallData.size()) cxCallData.get(i).perform_show_incoming_call_ui = true;
					}

					KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
					if (keyguardManager.inKeyguardRestrictedInputMode()) {
						// start myapps incoming call activity
						if (incomingCallActivityUuid == null) {
							incomingCallActivityUuid = uuid;
							incomingCallActivityName = (name.length() != 0? name + " ": (h323.length() == 0? "": h323 + " ")) + "(" + context.getString(R.string.app_name) + ")";
							incomingCallActivityNumber = e164;
							incomingCallActivityTransfer = transfer;
							incomingCallActivityCalled = called;

							Log.e(context.getString(R.string.app_name), "onMessageReceived start IncomingCallActivity " + uuid);

							context.startActivity(new Intent().setClass(context, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtras(extras));
						}
					}
					else {
						context.startActivity(new Intent().setClass(context, PhoneAndroidActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK));
					}

					return true;
				}
			}
			else if (!claimed) {
				Log.e(context.getString(R.string.app_name), "onMessageReceived cxReportCallUpdated " + uuid);

				MyConnection connection = MyConnectionService.findConnection(uuid);
				if (connection == null) {
					// Without a connection, a call still shown in IncomingCallActivity receives
					// the fresh extras again.
					if (uuid.equals(incomingCallActivityUuid)) {
						Log.e(context.getString(R.string.app_name), "onMessageReceived update IncomingCallActivity " + uuid);

						context.startActivity(new Intent().setClass(context, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtras(extras));
					}
					else {
						Log.e(context.getString(R.string.app_name), "onMessageReceived connection not found");
					}
					return true;
				}
				else {
					// Clearing and then setting the same bits leaves both hold capabilities set
					// whatever their previous state.
					connection.setConnectionCapabilities(connection.getConnectionCapabilities() & ~ (Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD) | (Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD));

					connection.setAddress(e164_correct? Uri.fromParts(PhoneAccount.SCHEME_TEL, h323, null): Uri.fromParts(h323.contains("@")? PhoneAccount.SCHEME_SIP: SCHEME_H323, h323, null), TelecomManager.PRESENTATION_ALLOWED);
					connection.setCallerDisplayName((name.length() != 0? name + " ": (h323.length() == 0? "": h323 + " ")) + "(" + context.getString(R.string.app_name) + ")", TelecomManager.PRESENTATION_ALLOWED);

					connection.setStatusHints(new StatusHints((name.length() != 0? name + " ": (h323.length() == 0? "": h323 + " ")) + "(" + context.getString(R.string.app_name) + ")", Icon.createWithResource(context, R.drawable.icon), null));

					Bundle setExtras = connection.getExtras();
					if (transfer != null) {
						setExtras.putString(Connection.EXTRA_LAST_FORWARDED_NUMBER, transfer);
						setExtras.putString(TelecomManager.EXTRA_CALL_SUBJECT, transfer);
					}
					if (called != null) setExtras.putString(Connection.EXTRA_CHILD_ADDRESS, called);
					connection.setExtras(setExtras);
				}
			}

			// For a call push, true means the call is still alive, and false means it was already
			// released.
			return !released;
		}

		// handle notification
		if (type.equals("notification") || type.equals("obsolete")) {
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// For type obsolete, the whole data object is the cancel request; for notification, it
			// is the nested "obsolete" member. 65535 means none.
			int obsolete = type.equals("obsolete")? idata: data_io.get_object(idata, "obsolete");
			if (obsolete != 65535) {
				// cancel notification
				String ref = data_io.get_string(obsolete, "ref");

				// get rid of obsolete local notifications
				int i = 0;
				while (i < remoteLocalNotifications.size()) {
					// A null ref cancels every tracked notification, and otherwise prefix matching
					// applies. The index only advances when nothing was removed.
					if (ref == null || (remoteLocalNotifications.get(i).ref != null && remoteLocalNotifications.get(i).ref.startsWith(ref))) {
						remoteLocalNotifications.get(i).cancelNotify();
						notificationManager.cancel(remoteLocalNotifications.get(i).ref, remoteLocalNotifications.get(i).id);
						remoteLocalNotifications.remove(i);
					}
					else {
						i++;
					}
				}

				// do plain cancel as well
				notificationManager.cancel(ref, REMOTE_NOTIF_ID);
			}

			// nothing more to do for obsolete messages
			if (type.equals("obsolete")) return false;

			// get notification data
			String ref = data_io.get_string(idata, "ref");
			String itype = data_io.get_string(idata, "type");
			int inotificationType = 0;
			if (itype != null && itype.equals("PhoneCall")) inotificationType = 0x01;
			else if (itype != null && itype.equals("HoldPhoneCall")) inotificationType = 0x02;
			else if (itype != null && itype.equals("EndPhoneCall")) inotificationType = 0x03;
			else if (itype != null && itype.equals("ChatMessage")) inotificationType = 0x04;
			else if (itype != null && itype.equals("decision")) inotificationType = 0x05;
			else if (itype != null && itype.equals("reply")) inotificationType = 0x06;
			else if (itype != null && itype.equals("AppNotify")) inotificationType = 0x07;
			else inotificationType = 0x00;
			String title = data_io.get_string(idata, "title");
			String text = data_io.get_string(idata, "text");
			String smallIcon = data_io.get_string(idata, "smallIcon");
			String largeIcon = data_io.get_string(idata, "largeIcon");
			String soundUrl = data_io.get_string(idata, "soundUrl");
			String buttonTitle = data_io.get_string(idata, "buttonTitle");
			String acceptTitle = data_io.get_string(idata, "acceptTitle");
			String rejectTitle = data_io.get_string(idata, "rejectTitle");
			String link = data_io.get_string(idata, "link");

			// prepare local notification object
			PendingLocalNotification nn = new PendingLocalNotification();
			nn.id = REMOTE_NOTIF_ID;
			nn.ref = ref;
			// The notification is tracked before it is posted, so a later obsolete message can
			// cancel it.
			remoteLocalNotifications.add(nn);

			// create notification builders, the second one for the public version
			Notification.Builder nb = new Notification.Builder(context);
			PrepareLocalNotification(context, nb, nn, inotificationType, title, text, smallIcon, largeIcon, soundUrl, buttonTitle, acceptTitle, rejectTitle, link);

			Notification.Builder nbPublic = new Notification.Builder(context);
			PrepareLocalNotification(context, nbPublic, nn, inotificationType, title, text, smallIcon, largeIcon, soundUrl, buttonTitle, acceptTitle, rejectTitle, link);

			// Both builders get identical content; the second one becomes the public version.
			nb.setPublicVersion(nbPublic.getNotification());

			// fetch icon and create final notification object
			if (largeIcon == null || largeIcon.equals("")) {
				Log.e(context.getString(R.string.app_name), "onMessageReceived notify");
				notificationManager.notify(nn.ref, nn.id, nb.getNotification());
			}
			else {
				Log.e(context.getString(R.string.app_name), "onMessageReceived loadIconNotify");
				nn.loadIconNotify(notificationManager, nb, largeIcon);
			}

			return false;
		}

		// handle other type
		if (!type.equals("badge")) {
			Log.e(context.getString(R.string.app_name), "onMessageReceived unknown type");
		}
		return false;
	}

    @Override
    public void onStart(Intent intent, int startId) {
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // On Android 14+, a sticky restart (null intent) or a push-token update does not start the
        // foreground service. Other intents do.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && (intent == null || (intent.getStringExtra("GcmInstanceIDToken") != null || intent.getStringExtra("GcmInstanceIDFcmToken") != null || intent.getStringExtra("GcmInstanceIDHmsToken") != null))) {
            // on Android 14+ push token updates do not start the foreground service
            update_forms_state();
        } else {
            startForegroundCompat(NOTIF_ID, notif);
        }
        // START_STICKY lets the system restart the service with a null intent. handleCommand
        // returns early on a null intent.
        return START_STICKY;
    }

    /**
     * On Android 14+ the foreground start is made here, once the permission is granted.
     */
    public void onPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForegroundCompat(NOTIF_ID, notif);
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
                commands = URLDecoder.decode(intent.getData().getEncodedSchemeSpecificPart().replace('+', ' '), "UTF-8");
            } catch (IllegalArgumentException e) {
                trc("handleCommand IllegalArgumentException");
                commands = null;
            } catch (UnsupportedEncodingException e) {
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
                // 22 is the length of "//com.pridebex.myapps/", so only the part after that
                // prefix is decoded.
                commands = URLDecoder.decode(intent.getData().getEncodedSchemeSpecificPart().substring(22).replace('+', ' '), "UTF-8");
            } catch (IllegalArgumentException e) {
                trc("handleCommand IllegalArgumentException");
                commands = null;
            } catch (UnsupportedEncodingException e) {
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
                // 42 is the length of "//config.pridebex.com/com.pridebex.myapps/".
                commands = URLDecoder.decode(intent.getData().getEncodedSchemeSpecificPart().substring(42).replace('+', ' '), "UTF-8");
            } catch (IllegalArgumentException e) {
                trc("handleCommand IllegalArgumentException");
                commands = null;
            } catch (UnsupportedEncodingException e) {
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
                if (action == 0 && notificationRef.equals(NOTIF_REF)) {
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
                                CharSequence reply = remoteInput.getCharSequence(KEY_REMOTE_INPUT_REPLY);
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
                            CharSequence replyCharSequence = remoteInput.getCharSequence(KEY_REMOTE_INPUT_REPLY);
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
                    notificationManager.cancel(notificationRef, REMOTE_NOTIF_ID);
                }
            }
        }
    }

    /** Escapes a text for a single-quoted XML attribute, such as a sound's title. */
    private static String xml_escape(String str) {
        return str.replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;").replace(">", "&gt;");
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

  @Override
  public void onCreate() {
    super.onCreate();
        
    if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
      appExternalDirectory = getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
      if (appExternalDirectory != null) {
        appExternalDirectory.mkdirs();
      }
    }
    if (appExternalDirectory == null && Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
      appExternalDirectory = new File(android.os.Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/files");
      appExternalDirectory.mkdirs();
    }
    
    // phone_codepath.tag holds the package code path from the previous start. It is read into
    // appCodepath and then overwritten with the current path, so appCodepath differs from
    // getPackageCodePath() after the app's code path has changed.
    File phone_codepath_file = new File(getFilesDir() + "/phone_codepath.tag");
    if (phone_codepath_file.exists()) {
      try {
        byte[] buf = new byte[1024];
        FileInputStream fin = new FileInputStream(phone_codepath_file);
        // A single read of at most 1024 bytes is taken. An empty file gives -1, which is clamped
        // to 0 and yields an empty string.
        int len = fin.read(buf);
        fin.close();
        appCodepath = new String(buf, 0, len>=0?len:0);
      } catch (IOException e) {
      }
    }
    try {
      FileOutputStream fout = new FileOutputStream(phone_codepath_file);
      fout.write(getPackageCodePath().getBytes());
      fout.flush();
      fout.close();
      phone_codepath_file.setReadable(true, true);
      phone_codepath_file.setWritable(true, true);
    } catch (IOException e) {
    }
    
    appContext = this;
    new StartlogThread().start();

    // From here on, every use of appExternalDirectory is skipped when no external directory could
    // be found.
    if (appExternalDirectory != null) { 
      initFromExternal("config.json");
      
      File exceptions_file = new File(appExternalDirectory + "/phone_exceptions.txt");
      if (exceptions_file.exists()) {
        scanFile(exceptions_file.getPath());
      }
      else {
        try {
          exceptions_file.createNewFile();
          exceptions_file.setReadable(true, false);
          exceptions_file.setWritable(true, false);
          scanFile(exceptions_file.getPath());
        }
        catch (IOException e) {
        }
      }

      initFromExternal("phone_exception.txt");
      initFromExternal("phone_exceptions.txt");
    }

    String dropbox_exceptions_str = null;
    String file_exceptions_str = null;
    // Old crash logs are collected only when the stored code path matches the current one. On the
    // first start, or after the code path changed, both strings stay null and no exceptions are
    // handed to setThis.
    if (appCodepath == null || !appCodepath.equals(getPackageCodePath())) {
      dropbox_exceptions_str = null;
      file_exceptions_str = null;
    }
    else {
      if (appExternalDirectory != null) {
        try {
          byte[] buf = new byte[1024];
          File new_exceptions_file = new File(appExternalDirectory + "/phone_exceptions.txt");
          // The file is opened in append mode. Each start adds a version header, the contents of
          // the older phone_exception.txt and the dropbox tombstones, and then deletes the older
          // file.
          FileOutputStream exceptions_fout = new FileOutputStream(new_exceptions_file, true);
          File old_exceptions_file = new File(appExternalDirectory + "/phone_exception.txt");
          writeVersionName(this, exceptions_fout);
          if (old_exceptions_file.exists()) {
            FileInputStream exceptions_fin = new FileInputStream(old_exceptions_file);
            int len = exceptions_fin.read(buf);
            while (len > 0) {
              exceptions_fout.write(buf, 0, len);
              len = exceptions_fin.read(buf);
            }
            exceptions_fin.close();
            old_exceptions_file.delete();
          }
          // This is the external copy with an 8192 limit. Only the internal copy below, read with
          // a 10000 limit, supplies dropbox_exceptions_str.
          readDropBox(appContext, exceptions_fout, 8192, DROPBOX_READ_TAGS, 0);
          exceptions_fout.flush();
          exceptions_fout.close();
          scanFile(new_exceptions_file.getPath());
        } catch (IOException e) {
        }
      }
      
      File new_exceptions_file = null;
      try {
        byte[] buf = new byte[1024];
        new_exceptions_file = new File(getFilesDir() + "/phone_exceptions.txt");
        FileOutputStream exceptions_fout = new FileOutputStream(new_exceptions_file, true);
        File old_exceptions_file = new File(getFilesDir() + "/phone_exception.txt");
        writeVersionName(this, exceptions_fout);
        if (old_exceptions_file.exists()) {
          FileInputStream exceptions_fin = new FileInputStream(old_exceptions_file);
          int len = exceptions_fin.read(buf);
          while (len > 0) {
            exceptions_fout.write(buf, 0, len);
            // Only the internal phone_exception.txt feeds file_exceptions_str. The external copy
            // is written to disk but never parsed.
            if (file_exceptions_str == null) {
              file_exceptions_str = new String(buf, 0, len);
            }
            else {
              file_exceptions_str += new String(buf, 0, len);
            }
            len = exceptions_fin.read(buf);
          }
          exceptions_fin.close();
          old_exceptions_file.delete();
        }
        dropbox_exceptions_str = readDropBox(appContext, exceptions_fout, 10000, DROPBOX_READ_TAGS, 0);
        exceptions_fout.flush();
        exceptions_fout.close();
        scanFile(new_exceptions_file.getPath());
      } catch (IOException e) {
      }
    }
    
    isShutdown = false;
    isIdleShutdown = false;
    activityStateActive = false;
    mHandler = new Handler();
    alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    timerIntent = new Intent(timerAlarmIntent);
    ComponentName timerComponentName = new ComponentName(this, TimerReceiver.class);
    timerIntent.setComponent(timerComponentName);
    // FLAG_IMMUTABLE exists only from API 23. Below that, 0 gives a mutable PendingIntent.
    int immutable_flag = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      immutable_flag = PendingIntent.FLAG_IMMUTABLE;
    }
    // Request code 0 and an unchanged intent make later getBroadcast calls with the same arguments
    // match this PendingIntent.
    timerPendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, timerIntent, immutable_flag);
    audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

    dial_intent_activity_component = new ComponentName(this, DialIntentActivity.class);

    // The timed acquire releases itself after 10 s, so startup needs no explicit release.
    int STARTUP_WAKELOCK_TIMEOUT = 10000; // 10 seconds
    PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);  
    startupWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name));  
    startupWakeLock.acquire(STARTUP_WAKELOCK_TIMEOUT);  
    autostartSettingsApp = new AutostartSettingsApp(this, new String[] { getString(R.string.app_name) + " events" }, true);
    
    prevPhoneAccountEnabled = phone_account_enabled(this);
  
    notificationTitle = getString(R.string.app_name);
    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String channel_name = getString(R.string.app_name) + " status";
      String channel_desc = getString(R.string.app_name) + " status";
      // The channel id doubles as its name. The check skips creation when the channel already
      // exists. The "events" id matches the name passed to AutostartSettingsApp above.
      if (notificationManager.getNotificationChannel(channel_name) == null) {
        NotificationChannel notificationChannel =
                new NotificationChannel(channel_name, channel_desc, NotificationManager.IMPORTANCE_NONE);
        notificationChannel.enableVibration(false);
        notificationChannel.enableLights(false);
        notificationChannel.setShowBadge(false);
        notificationChannel.setSound(null, null);
        notificationManager.createNotificationChannel(notificationChannel);
      }
      channel_name = getString(R.string.app_name) + " badge";
      channel_desc = getString(R.string.app_name) + " badge";
      if (notificationManager.getNotificationChannel(channel_name) == null) {
        NotificationChannel notificationChannel =
                new NotificationChannel(channel_name, channel_desc, NotificationManager.IMPORTANCE_NONE);
        notificationChannel.enableVibration(false);
        notificationChannel.enableLights(false);
        notificationChannel.setShowBadge(true);
        notificationChannel.setSound(null, null);
        notificationManager.createNotificationChannel(notificationChannel);
      }
      channel_name = getString(R.string.app_name) + " events";
      channel_desc = getString(R.string.app_name) + " events";
      if (notificationManager.getNotificationChannel(channel_name) == null) {
        NotificationChannel notificationChannel =
                new NotificationChannel(channel_name, channel_desc, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(notificationChannel);
      }
    }
    // Notification id 1 is used for the foreground notification below, and id 2 is cleared here on
    // every start.
    notificationManager.cancel(null, INCALL_NOTIF_ID);
 
    if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
      notifBuilder = new Notification.Builder(this);
      notifBuilder.extend(new Notification.WearableExtender());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        notifBuilder.extend(new Notification.CarExtender());
      }
      notif = notifBuilder.getNotification();
    }
    else {
      notif = new Notification();
    }
    notif.flags =  Notification.FLAG_ONGOING_EVENT;
    notif.defaults = 0;
    notif.audioStreamType = Notification.STREAM_DEFAULT;
    notif.icon = status_icons[0];
    notif.number = 0;
    notificationText = "";
    lastNotificationText = "";
    lastNotificationIcon = 0;
    lastNotificationNumber = 0;
    
    userLeaveHint = false;

    Intent notifIntent = new Intent(this, PhoneAndroidActivity.class);
    notifIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    // Intent.filterEquals ignores extras. Putting the intent's own URI, extras included, into its
    // data makes intents that differ only in NotificationRef distinct PendingIntents.
    notifIntent.putExtra("NotificationRef", NOTIF_REF);
    notifIntent.setData(Uri.parse(notifIntent.toUri(Intent.URI_INTENT_SCHEME)));
    notifContentIntent = PendingIntent.getActivity(this, 0, notifIntent, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 0 : PendingIntent.FLAG_IMMUTABLE);

    notifSetLatestEventInfo(this, notificationTitle, notificationText, notifContentIntent);      

    localized_texts = new ArrayList<String>();

    ringtone_data = new ArrayList<RingtoneData>(); 
    tone_data = new ArrayList<RingtoneData>(); 

    pendingShowIfLocked = new ArrayList<String>();

    // Local notification ids start at 6, above the fixed ids 1 and 2 used here.
    next_notif_id = CUSTOM_NOTIF_ID;
    pendingLocalNotifications = new ArrayList<PendingLocalNotification>();
    presentedLocalNotifications = new ArrayList<PendingLocalNotification>();

    pendingBadgeCounts = new ArrayList<BadgeCount>();
    
    // Cameras start paused when no activity exists yet.
    camerasPaused = PhoneAndroidActivity.instance() == null;
    camerasBlanked = false;
    usedCameras = new ArrayList<UsedCamera>();
    activeCameras = new ArrayList<ActiveCamera>();
    transcodingSessions = new ArrayList<TranscodingSession>();

    proximityNearby = false;

    contactsSearchResults = 0;
    contactsSearchCursor = null;
    contactsSearchQueue = new ArrayList<ContactsSearchData>();

    webserverGetData = null;
    webserverGetQueue = new ArrayList<WebserverGetData>();

    cxNotificationBuilder = null;

    // Bundled raw resources named "myapps_ring_..." come first in the list. substring(12) drops
    // that 12-character prefix. For example, "myapps_ring_office" is passed to capitalize as
    // "office".
    Field[] ringFields = R.raw.class.getFields();
    for (int i = 0; i < ringFields.length; ++i) {
      if (ringFields[i].getName().startsWith("myapps_ring_")) {
        String uri = "android.resource://" + getPackageName() + "/raw/" + ringFields[i].getName();
        RingtoneData ring = new RingtoneData();
        ring.title = getString(R.string.app_name) + " " + capitalize(ringFields[i].getName().substring(12));
        ring.uri_string = uri;
        ringtone_data.add(ring);
      }
    }
    try {
      RingtoneManager rtManager = new RingtoneManager(this);
      rtManager.setType(RingtoneManager.TYPE_RINGTONE);
      rtManager.setIncludeDrm(true);   
      Cursor cursor = rtManager.getCursor();  
      // On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop does not run.
      // Any RuntimeException leaves just the bundled entries.
      cursor.moveToFirst();
      while(!cursor.isAfterLast()) {
        RingtoneData ring = new RingtoneData();
        ring.title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
        ring.uri_string = rtManager.getRingtoneUri(cursor.getPosition()).toString();
        ringtone_data.add(ring);
        cursor.moveToNext();
      }
    } 
    catch (RuntimeException e) {
    }
    int ringtone_size = 0;
    String ringtone_xml = "<tunes>";
    for (int i = 0; i < ringtone_data.size(); ++i) {
      String str = "<tune tag='" + ringtone_data.get(i).uri_string + "' title='" + xml_escape(ringtone_data.get(i).title) + "'/>";
      byte[] data = str.getBytes(Charset.forName("UTF-8"));
      // Entries total at most 8192-16 UTF-8 bytes, leaving room for the 15 bytes of
      // "<tunes></tunes>". An entry that does not fit is skipped, but a shorter later one may
      // still be added.
      if (data.length + ringtone_size < 8192 - 16) {
        ringtone_xml += str;
        ringtone_size += data.length;
      }
    }
    ringtone_xml += "</tunes>";

    Field[] toneFields = R.raw.class.getFields();
    for (int i = 0; i < toneFields.length; ++i) {
      // "myapps_tone_" is also 12 characters, so the same substring(12) strips it.
      if (toneFields[i].getName().startsWith("myapps_tone_")) {
        String uri = "android.resource://" + getPackageName() + "/raw/" + toneFields[i].getName();
        RingtoneData tone = new RingtoneData();
        tone.title = getString(R.string.app_name) + " " + capitalize(toneFields[i].getName().substring(12));
        tone.uri_string = uri;
        tone_data.add(tone);
      }
    }
    try {
      RingtoneManager rtManager = new RingtoneManager(this); 
      rtManager.setType(RingtoneManager.TYPE_NOTIFICATION);
      rtManager.setIncludeDrm(true);   
      Cursor cursor = rtManager.getCursor();  
      cursor.moveToFirst();
      while(!cursor.isAfterLast()) {
        RingtoneData tone = new RingtoneData();
        tone.title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
        tone.uri_string = rtManager.getRingtoneUri(cursor.getPosition()).toString();
        tone_data.add(tone);
        cursor.moveToNext();
      } 
    } 
    catch (RuntimeException e) {
    }
    int tone_size = 0;
    String tone_xml = "<tones>";
    for (int i = 0; i < tone_data.size(); ++i) {
      String str = "<tone tag='" + tone_data.get(i).uri_string + "' title='" + xml_escape(tone_data.get(i).title) + "'/>";
      byte[] data = str.getBytes(Charset.forName("UTF-8"));
      if (data.length + tone_size < 8192 - 16) {
        tone_xml += str;
        tone_size += data.length;
      }
    }
    tone_xml += "</tones>";
    
    String exceptions_str = null;
    if (file_exceptions_str != null) {
      // Only lines containing "<package>." are kept, cut to what follows it. For example, "at
      // pkg.Foo.bar(Foo.java:10)" becomes "Foo.bar(Foo.java:10)". All other lines are dropped.
      String package_prefix = getPackageName() + ".";
      int package_prefix_len = package_prefix.length();
      String[] exceptions_each = file_exceptions_str.split("\\r?\\n");
      for (int i = 0; i < exceptions_each.length; ++i) {
        int pos = exceptions_each[i].indexOf(package_prefix);
        if (pos != -1) {
          pos += package_prefix_len;
          if (exceptions_str == null) {
            exceptions_str = exceptions_each[i].substring(pos) + '\n';
          }
          else {
            exceptions_str += exceptions_each[i].substring(pos) + '\n';
          }
        }
      }
    }
    if (dropbox_exceptions_str != null) {
      String[] exceptions_each = dropbox_exceptions_str.split("\\r?\\n");
      for (int i = 0; i < exceptions_each.length; ++i) {
        // "client_android-jni.so " is 22 characters. What follows it is kept, without a leading
        // "(" and trailing ")". For example, "... client_android-jni.so (f+12)" gives "f+12". The
        // line contains the marker, so end-1 is never negative.
        int pos = exceptions_each[i].indexOf("client_android-jni.so ");
        if (pos != -1) {
          pos += 22; 
          if (exceptions_each[i].length() > pos && exceptions_each[i].charAt(pos) == '(') {
            pos += 1;
          }
          int end = exceptions_each[i].length();
          if (exceptions_each[i].charAt(end - 1) == ')') {
            end -=1;
          }
          if (exceptions_str == null) {
            exceptions_str = exceptions_each[i].substring(pos, end) + '\n';
          }
          else {
            exceptions_str += exceptions_each[i].substring(pos, end) + '\n';
          }
        }
      }
    }

    String xml_exceptions_str = null;
    if (exceptions_str != null) {
      xml_exceptions_str = "<n>";
      // The length limit is checked before each character. An entity of up to 6 characters can
      // still be appended, so the text may reach about 305 characters before the closing "</n>".
      for (int i = 0; i < exceptions_str.length() && xml_exceptions_str.length() < 300; ++i) {
        switch (exceptions_str.charAt(i)) {
          case '&':
            xml_exceptions_str += "&amp;";
            break;
          case '<':
            xml_exceptions_str += "&lt;";
            break;
          case '>':
            xml_exceptions_str += "&gt;";
            break;
          case '"':
            xml_exceptions_str += "&quot;";
            break;
          case '\'':
            xml_exceptions_str += "&apos;";
            break;
          case '\n':
            // A newline opens a new <n> element only if more text follows and the 7-character
            // "</n><n>" still fits under 300.
            if ((i + 1) >= exceptions_str.length() || (xml_exceptions_str.length() + 7) >= 300) continue;
            xml_exceptions_str += "</n><n>";
            break;
          // Carriage returns are dropped.
          case '\r':
            break;
          default:
            xml_exceptions_str += exceptions_str.substring(i, i + 1);
            break;
        }
      }
      xml_exceptions_str += "</n>";
    }

    // The native side receives the handler, runnable and lists before instance is published.
    // OpenSL ES is passed only if its library was loaded.
    setThis(this, this, android_opensles_loaded ? getDynOpenSLES() : null, mHandler, async_signal_runnable, ringtone_xml, tone_xml, xml_exceptions_str);
    instance = this;

    connectivityChangedFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    // From API 33 the export flag is passed explicitly for the runtime-registered receiver.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(connectivityChangedReceiver, connectivityChangedFilter, Context.RECEIVER_EXPORTED);
    }
    else {
      registerReceiver(connectivityChangedReceiver, connectivityChangedFilter);
    }
    
    batteryChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    Intent batteryStatus; 
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // With a null receiver, nothing is registered. The call only returns the current sticky
      // battery intent.
      batteryStatus = registerReceiver(null, batteryChangedFilter, Context.RECEIVER_EXPORTED);
    }
    else {
      batteryStatus = registerReceiver(null, batteryChangedFilter);
    }
    if (batteryStatus != null) {
      int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
      // Only 0 counts as unplugged. A missing extra reads as -1 and counts as plugged.
      powerPlugged = plugged != 0;
    }
    else {
      powerPlugged = false;
    }

    ringerChangedFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(ringerChangedReceiver, ringerChangedFilter, Context.RECEIVER_EXPORTED);
    }
    else {
      registerReceiver(ringerChangedReceiver, ringerChangedFilter);
    }
    
    packageChangedFilter = new IntentFilter(Intent.ACTION_PACKAGE_CHANGED);
    // Package broadcasts carry a package: URI. Without this scheme the filter would not match
    // them.
    packageChangedFilter.addDataScheme("package");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(packageChangedReceiver, packageChangedFilter, Context.RECEIVER_EXPORTED);
    }
    else {
      registerReceiver(packageChangedReceiver, packageChangedFilter);
    }
    
    userPresentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(userPresentReceiver, userPresentFilter, Context.RECEIVER_EXPORTED);
    }
    else {
      registerReceiver(userPresentReceiver, userPresentFilter);
    }
    
    screenOnOffFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    screenOnOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(screenOnOffReceiver, screenOnOffFilter, Context.RECEIVER_EXPORTED);
    }
    else {
      registerReceiver(screenOnOffReceiver, screenOnOffFilter);
    }

    bluetoothAclChangedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
    bluetoothAclChangedFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(bluetoothAclChangedReceiver, bluetoothAclChangedFilter, Context.RECEIVER_EXPORTED);
    }
    else {
      registerReceiver(bluetoothAclChangedReceiver, bluetoothAclChangedFilter);
    }

    bluetoothStateChangedFilter = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
    bluetoothStateChangedFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
    bluetoothStateChangedFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
    bluetoothStateChangedFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
    bluetoothStateChangedFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(bluetoothStateChangedReceiver, bluetoothStateChangedFilter, Context.RECEIVER_EXPORTED);
    }
    else {
      registerReceiver(bluetoothStateChangedReceiver, bluetoothStateChangedFilter);
    }

    telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    
    avoidNativeCallScreen = avoid_native_call_screen(this);
    hideFromNativeCallList = hide_from_native_call_list(this);
    register_phone_account(this, false, avoidNativeCallScreen, hideFromNativeCallList, temporary_phone_account(this, avoidNativeCallScreen));

    wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    // getActiveNetworkInfo returns null when there is no network, which counts as not connected.
    connectivityUp = activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED;

    // This runs after all receivers are registered and connectivityUp is set.
    updateScreenWasOn();

    // Foreground methods are looked up by reflection: setForeground before API 5, otherwise
    // startForeground and stopForeground. A method that is not found leaves its field null.
    if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR) {
      try {
        mSetForeground = getClass().getMethod("setForeground", mSetFgSign);
      } catch (NoSuchMethodException e) {
      }
    }
    else {
      try {
        mStartForeground = getClass().getMethod("startForeground", mStartFgSign);
        mStopForeground = getClass().getMethod("stopForeground", mStopFgSign);
      } catch (NoSuchMethodException e) {
      }
    }
    
    useSignalingApp = use_signaling_app(this);
    // The foreground start with notification id 1 happens here only below API 34.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForegroundCompat(NOTIF_ID, notif);
    }
  }

    /** publish the app's ringtones into the system so that the user can select them */
    void makeRingtonesPubliclyAvailable()
    {
        // The public ringtones directory is created if absent. Only the pre-API-34 path writes
        // into it directly, but both paths use it to build the lookup path.
        File out_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        if (!out_dir.exists())
        {
            out_dir.mkdir();
        }
        // remove previously published ringtones, stop as soon as nothing was deleted
        Field[] fields = R.raw.class.getFields();
        // This holds the row count from the last delete. It stays 0 when no
        // resource matches, and the second loop reads it.
        int deleted_rows = 0;
        for (Field field : fields)
        {
            String filename = field.getName();
            // Only raw resources with this prefix are published. The prefix is 12 characters long,
            // which the title's substring(12) relies on.
            if (!filename.startsWith("myapps_ring_"))
                continue;
            File file = new File(out_dir, filename + ".ogg");
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            try
            {
                // Rows are matched by the title they were published with. Each call replaces the
                // count, so only the last one decides what the second loop does.
                deleted_rows = getContentResolver().delete(uri, "title=?", new String[] { getString(R.string.app_name) + " " + capitalize(filename.substring(12)) });
                Log.e(getString(R.string.app_name), "makeRingtonesPubliclyAvailable deleted " + String.valueOf(deleted_rows) + " " + file.getName());
                // Once a resource had no published row, the remaining ones are assumed to have
                // none either, and deleting stops.
                if (deleted_rows == 0)
                    break;
            }
            catch (IllegalArgumentException ex)
            {
            }
            catch (SecurityException ex)
            {
                // Without permission to delete, the remaining resources are not tried.
                // deleted_rows keeps the previous count.
                break;
            }
        }
        // This loop publishes the ringtones. A failure ends publishing for all resources that
        // follow.
        for (Field field : fields)
        {
            String filename = field.getName();
            if (!filename.startsWith("myapps_ring_"))
                continue;
            File file = new File(out_dir, filename + ".ogg");
            // Publishing is skipped only when the last delete removed nothing and the file is
            // already on disk. After a delete removed rows, every ringtone is written again.
            if (deleted_rows == 0 && file.exists())
                continue;
            byte[] bytes = readRawResource(filename);
            try
            {
                ContentValues values = new ContentValues();
                // The title drops the 12-character prefix. For example, "myapps_ring_x" becomes
                // the app name followed by the capitalized "x".
                values.put(MediaStore.MediaColumns.TITLE, getString(R.string.app_name) + " " + capitalize(filename.substring(12)));
                values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension("ogg"));
                values.put(MediaStore.MediaColumns.SIZE, Integer.valueOf(bytes.length));
                values.put(MediaStore.Audio.AudioColumns.ARTIST, getString(R.string.app_name));
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                // From API 34 on, the file is written through MediaStore rather than by path.
                // IS_PENDING hides the row until its content is complete.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                {
                    // insert as pending, write the content, then publish the row
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename + ".ogg");
                    // While IS_PENDING is 1, other apps do not see the row, so no half-written
                    // ringtone can be picked.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    Uri inserted_uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

                    OutputStream os = getContentResolver().openOutputStream(inserted_uri);

                    os.write(bytes);
                    os.flush();
                    os.close();
                    // Clearing IS_PENDING in the same update that sets RELATIVE_PATH publishes the
                    // finished file.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
                    getContentResolver().update(inserted_uri, values, null, null);
                }
                else
                {
                    // An existing file is not rewritten, but its MediaStore row is still inserted
                    // again.
                    if (!file.exists())
                    {
                        try (FileOutputStream fos = new FileOutputStream(file))
                        {
                            fos.write(bytes);
                            fos.flush();
                        }
                        // On API 9 and later, the file is made readable and writable for every
                        // user, so the media scanner and ringtone player can open it.
                        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD)
                        {
                            file.setReadable(true, false);
                            file.setWritable(true, false);
                        }
                    }
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                    getContentResolver().insert(uri, values);
                }
            }
            catch (IOException ex)
            {
                Log.e(getString(R.string.app_name), "makeRingtonesPubliclyAvailable failed: " + ex.getMessage());
                break;
            }
            catch (SecurityException ex)
            {
                /* no ringtones for you */
                return;
            }
        }
    }

    /**
     * Tears down everything the service set up. It then either restarts the service or ends the
     * process. It is synchronized so no other synchronized method of this instance runs during
     * teardown.
     */
    @Override
    public synchronized void onDestroy()
    {
        // Cleared first so that nothing finds a half-destroyed service through the static handle.
        instance = null;
        boolean shutdown = false;
        // The camera availability callback and the communication device listener are
        // unregistered only when forms was set.
        if (forms)
        {
            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.LOLLIPOP)
            {
                CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                manager.unregisterAvailabilityCallback(camera_availability_callback);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                audioManager.removeOnCommunicationDeviceChangedListener(onCommunicationDeviceChangedListener);
            }

        }
        forms = false;
        // After a user leave hint, all local notifications go away. Otherwise notification 1 is
        // reposted so it stays visible once the service is no longer in the foreground.
        if (userLeaveHint)
        {
            removeAllLocalNotifications();
        }
        else
        {
            // we own the Notification id=1

            stopForegroundCompat(NOTIF_ID);

            // stopForegroundCompat runs first so the reposted notification is not tied to the
            // foreground state being dropped.
            notificationManager.notify(null, NOTIF_ID, notif);
        }

        webserver_started = false;

        if (PhoneAndroidActivity.instance() != null)
        {
            PhoneAndroidActivity.instance().on_webserver_stopped();
        }

        if (mediaProjection != null)
        {
            // The projection is stopped before its callback is unregistered.
            mediaProjection.stop();
            mediaProjection.unregisterCallback(mediaProjectionStopCallback);
            mediaProjection = null;
            // From API 34 on, a screen capture grant cannot be reused, so the stored grant is
            // discarded and a later capture needs a new one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            {
                if (PhoneAndroidActivity.instance() != null)
                {
                    PhoneAndroidActivity.instance().screenCaptureCode = 0;
                    PhoneAndroidActivity.instance().screenCaptureData = null;
                }
            }
        }

        if (cxRingtone != null)
        {
            // Audio focus is released before the ringtone stops. The O+ branch needs the same
            // request object that was used to gain focus.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            else
                audioManager.abandonAudioFocus(null);
            cxRingtone.stop();
        }

        // Each receiver must have been registered, because unregisterReceiver throws
        // IllegalArgumentException for one that was not.
        unregisterReceiver(connectivityChangedReceiver);
        unregisterReceiver(ringerChangedReceiver);
        unregisterReceiver(packageChangedReceiver);
        unregisterReceiver(userPresentReceiver);
        unregisterReceiver(screenOnOffReceiver);
        unregisterReceiver(bluetoothAclChangedReceiver);
        unregisterReceiver(bluetoothStateChangedReceiver);

        if (bluetoothHeadsetProxy != null)
        {
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            adapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadsetProxy);
        }
        if (bluetoothA2dpProxy != null)
        {
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            adapter.closeProfileProxy(BluetoothProfile.A2DP, bluetoothA2dpProxy);
        }
        // listen can throw SecurityException once the phone permission is gone. Teardown continues
        // regardless.
        try
        {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        catch (SecurityException ex)
        {
        }

        if (phonelist_content_observer != null)
        {
            getContentResolver().unregisterContentObserver(phonelist_content_observer);
        }
        if (phonelist_cursor != null)
        {
            phonelist_cursor.close();
            phonelist_cursor = null;
        }

        // Every runnable that may be pending on the handler is removed, so none runs against a
        // destroyed service or after doShutdown.
        mHandler.removeCallbacks(startCallPresentationActivityRunnable);
        mHandler.removeCallbacks(poll_thread_runnable);
        mHandler.removeCallbacks(update_forms_state_runnable);
        mHandler.removeCallbacks(idle_shutdown_runnable);
        mHandler.removeCallbacks(shutdown_no_response_runnable);
        mHandler.removeCallbacks(update_expect_touches_runnable);
        mHandler.removeCallbacks(resumeCamerasRunnable);
        mHandler.removeCallbacks(blankCamerasRunnable);
        mHandler.removeCallbacks(package_changed_runnable);
        mHandler.removeCallbacks(call_presentation_end_runnable);
        mHandler.removeCallbacks(bluetooth_audio_runnable);
        mHandler.removeCallbacks(choosing_dialer_runnable);
        mHandler.removeCallbacks(dialing_gsm_runnable);
        mHandler.removeCallbacks(forms_event_push_token_runnable);
        mHandler.removeCallbacks(registration_check_confirm_runnable);
        mHandler.removeCallbacks(dial_callthrough_runnable);
        mHandler.removeCallbacks(clear_unclaimed_calls_runnable);
        mHandler.removeCallbacks(cx_start_stop_ringtone_runnable);
        mHandler.removeCallbacks(update_notif_runnable);
        mHandler.removeCallbacks(restart_media_projection_runnable);
        mHandler.removeCallbacks(performStartCallActionRunnable);
        mHandler.removeCallbacks(performAnswerCallActionRunnable);
        mHandler.removeCallbacks(performSetHeldCallActionRunnable);
        mHandler.removeCallbacks(performSetMutedCallActionRunnable);
        mHandler.removeCallbacks(performAudioRouteChangedRunnable);
        mHandler.removeCallbacks(bluetoothAclChangedRunnable);

        // The native side is shut down only after all Java callbacks are cancelled. Its result
        // decides between restart and exit.
        shutdown = doShutdown();

        alarmManager.cancel(timerPendingIntent);

        new File(getFilesDir() + "/phone_codepath.tag").delete();
        super.onDestroy();
        // This is an idle shutdown while the activity is still alive, so the process is kept. The
        // flags are reset so a new service starts clean.
        if (shutdown && isIdleShutdown && PhoneAndroidActivity.instance() != null)
        {
            isShutdown = false;
            isIdleShutdown = false;
            // The service restarts only when calls are still active.
            if (active_calls(this))
            {
                // From O on, a service started from the background must be a foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class));
                else
                    startService(new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class));
            }
        }
        else
        {
            // An alarm is scheduled to bring the app back when calls are active, or when a reset
            // upload is pending and no shutdown was requested.
            if (active_calls(this) || (resetUploadPending && !isShutdown && !isIdleShutdown))
            {
                scheduleResetAlarm();
            }
            // The process is not ended while the activity is requesting permissions, because that
            // would kill the permission flow.
            if ((PhoneAndroidActivity.instance() != null) && PhoneAndroidActivity.requestingPermissions)
            {
            }
            else
            {
                Log.e(getString(R.string.app_name), "System.exit "
                        + String.valueOf(shutdown)
                        + " " + String.valueOf(isIdleShutdown)
                        + " " + String.valueOf(PhoneAndroidActivity.instance() != null));
                // The whole process ends here, including the native side.
                System.exit(0);
            }
        }
    }

//--------------------------------------------------------------------------------------

    /* JNI interface */

    public static native void timerExpiry();

    public static native boolean doShutdown();

    /**
     * enqueue an event for the native side
     *
     * @param event_type int event id
     * @param params Object list of data
     */
    public static native void enqueueEvent(int event_type, Object[] params);

    public static native void dequeueAsync();

    /**
     * pass the service, its context and handler to the native side
     */
    public static native void setThis(PhoneAndroidService instance, Context context, byte[] opensles, Handler handler, Runnable main_looper_runnable, String ringtones, String tones, String exceptions);

    /**
     * notify status change Wifi
     * @param ssid SSID
     * @param supplicantState
     * @param rssi signal strength
     * @param ipAddress
     */
    public static native void wifiInfoChange(String ssid, String supplicantState, int rssi, int ipAddress);

    /**
     * notify connectivity change
     */
    public static native void connectivity(boolean connected, boolean wlan);

    public static native byte[] getDynOpenSLES();

    public static native void requestRestartDsp();

//--------------------------------------------------------------------------------------

    // hex digits 0-9 and a-z use their own offsets, everything else is taken as upper case
    public static byte hex_to_byte(char hi, char lo)
    {
        int lower = lo >= '0' && lo <= '9' ? lo - '0' : lo >= 'a' && lo <= 'z' ? lo - 'a' + 10 : lo - 'A' + 10;
        int higher = hi >= '0' && hi <= '9' ? hi - '0' : hi >= 'a' && hi <= 'z' ? hi - 'a' + 10 : hi - 'A' + 10;
        // For example, ('4','f') gives 0x4f and ('A','0') gives 0xa0. Neither character is
        // validated.
        return (byte) ((higher << 4) | lower);
    }
/**
 * This always returns 0 for any context.
 */
public static int read_dialer_claim(Context context){
    return 0;
}
private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
public void onImageAvailable(ImageReader imageReader){
    try{
// acquireLatestImage drops older queued frames, so only the newest one is handled.
Image image = imageReader.acquireLatestImage();
if(image != null){
    try{
long time = System.currentTimeMillis();
        // Frames arriving less than 100 ms (1000 / 10) after the last one sent are closed and
        // skipped, which limits capture to about 10 per second.
        if(time - lastCaptureTime < 1000 / 10){
image.close();
return;
        }
lastCaptureTime = time;
Image.Plane[] planes = image.getPlanes();
byte[] data;
        // Frames up to 1920x1080 are sent unchanged, including row padding; padding the buffer
        // lacks after the last row stays zero. Larger frames are scaled to half size first.
        if(image.getWidth() <= 1920 && image.getHeight() <= 1080){
data = new byte[planes[0].getRowStride() * image.getHeight()];
planes[0].getBuffer().get(data, 0, planes[0].getBuffer().remaining());
// The timestamp is milliseconds times 90, cast to int, so 1000 ms gives 90000. The value wraps on
// overflow.
enqueueEvent(35, new Object[]{(int)(time * 90), 0, data.length, data, image.getWidth(), image.getHeight(), planes[0].getRowStride(), 2});
        }
        else{
ByteBuffer buffer = ByteBuffer.allocate(planes[0].getRowStride() * image.getHeight());
planes[0].getBuffer().get(buffer.array(), 0, planes[0].getBuffer().remaining());
// The bitmap width is rowStride / 4, which assumes 4 bytes per pixel and includes any row padding.
// A 10240-byte stride gives a 2560-pixel-wide bitmap.
Bitmap bmp = Bitmap.createBitmap(planes[0].getRowStride() / 4, image.getHeight(), Bitmap.Config.ARGB_8888);
bmp.copyPixelsFromBuffer(buffer);
// Both sides are halved. A 10240-byte stride becomes a 1280-pixel width, and the reported stride
// becomes 5120 bytes.
Bitmap resized = Bitmap.createScaledBitmap(bmp, planes[0].getRowStride() / 2 / 4, image.getHeight() / 2, true);
buffer = ByteBuffer.allocate(planes[0].getRowStride() / 2 * (image.getHeight() / 2));
resized.copyPixelsToBuffer(buffer);
data = buffer.array();
enqueueEvent(35, new Object[]{(int)(time * 90), 0, data.length, data, image.getWidth() / 2, image.getHeight() / 2, planes[0].getRowStride() / 2, 2});
        }
    } catch(Throwable ex){
// On any failure the image is closed before rethrowing. A close error is attached as a suppressed
// exception.
if(image != null){
    try{
image.close();
    }
    catch(Throwable ex2){
ex.addSuppressed(ex2);
    }
}
throw ex;
    }
}
if(image != null){
    image.close();
}
    }
    catch(Exception ex){
// Exceptions are logged so one bad frame does not stop later callbacks. An Error thrown by the
// inner block still propagates.
Log.e(getString(R.string.app_name), "onImageAvailable", ex);
    }
}
    }

public void performSilenceCallAction(String callid, int silentcode){
}

    public static native int prepareCameraImage(int width, int height, byte[] filler0, int size2, int format, byte[] buf, int width2, int height2, boolean mirror);

    public static native int prepareCamera2Image(int width, int height, int strideY, byte[] bufY, int sizeY, int strideU, byte[] bufU, int sizeU, int pixelStrideU, byte[] bufV, int sizeV, int pixelStrideV, int rotation, byte[] buf, int width2, int height2, boolean mirror);

    public static native int prepareDecoderImage(int src_width, int src_height, byte[] src, byte[] srcbuf, int src_stride, int src_vstride, int crop_left, int crop_top, int crop_bottom);

    public static native int prepareEncoderImage(int video_width, int video_height, byte[] buffer, byte[] buffer_info, int y_size);

//--------------------------------------------------------------------------------------

    public boolean cxSupported(){
        return true;
    }

    /**
     * The forms callbacks below accept their arguments and do nothing.
     */
    public void forms_app_window_opened(int id, String name, String value){
    }

    public void forms_cx_request_play_dtmf(int id, String callid, String digits){
    }

    public void forms_cx_request_set_group_call(int id, String callid, String group){
    }

    public void forms_cx_request_set_muted_call(int id, String callid, boolean muted){
    }

    public void forms_delete_object(int id){
    }

    public void forms_destroy_object(int id){
    }

    public void forms_keyboard_event(int id, int key, boolean down){
    }

    public void forms_mouse_event(int id, int x, int y, boolean down, boolean right){
    }

    public void forms_mouse_wheel_event(int id, boolean up){
    }

    public void forms_phonelist_delete(int id, int list, int entry, String name){
    }

    public void forms_phonelist_delete_list(int id, int list, int entry, String name, int count){
    }

    public void forms_phonelist_export(int id, int list, int entry, String name, int count, String data, boolean last){
    }

    public void forms_set_autostart(int id, boolean enable){
    }

    public void forms_set_desktop_notifications(int id, boolean enable){
    }

    public void forms_set_docking(int id, int docking){
    }

    public void forms_set_focus(int id, String name, String value){
    }

    public void forms_set_hotkey(int id, int key, String name){
    }

    public void forms_set_offline(int id, int offline){
    }

    public void forms_set_resize(int id, String name, int width, int height){
    }

    public void forms_start_external_app(int id, String name, String value){
    }

    /**
     * The service does not support binding. It is only started.
     */
    @Override
    public IBinder onBind(Intent intent){
        return null;
    }

    private class OrientationChangeCallback extends OrientationEventListener {
        OrientationChangeCallback(Context context) {
            super(context);
        }

        /**
         * The listener fires for small angle changes too, so work is only done when the display
         * rotation value actually changes.
         */
        @Override
        public void onOrientationChanged(int orientation) {
            final int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            if (rotation != displayRotation) {
                displayRotation = rotation;
                try {
                    // clean up
                    if (imageReader != null) {
                        // Detach the old reader first so it no longer feeds
                        // imageAvailableListener.
                        imageReader.setOnImageAvailableListener(null, null);
                        imageReader.close();
                        imageReader = null;
                    }
                    // re-create image reader and resize virtual display to device width / height
                    imageReader = ImageReader.newInstance(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels, PixelFormat.RGBA_8888, 1);
                    virtualDisplay.resize(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels, Resources.getSystem().getDisplayMetrics().densityDpi);
                    virtualDisplay.setSurface(imageReader.getSurface());
                    imageReader.setOnImageAvailableListener(imageAvailableListener, null);
                } catch (Exception e) {
                    Log.e(getString(com.pridebex.myapps.R.string.app_name), "onOrientationChanged", e);
                }
            }
        }
    }

    private class MediaProjectionStopCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Log.e(getString(com.pridebex.myapps.R.string.app_name), "MediaProjection onStop");
            // Tear-down order: release the display, stop orientation tracking, then drop the
            // projection. The capture must not be rebuilt on the projection that has stopped.
            releaseVirtualDisplay();
            if (orientationChangeCallback != null) {
                orientationChangeCallback.disable();
                orientationChangeCallback = null;
            }
            if (mediaProjection != null) {
                mediaProjection.unregisterCallback(mediaProjectionStopCallback);
                mediaProjection = null;
                // From API 34 a consent result cannot be reused for a new projection, so the
                // stored grant is cleared and the stop is reported. Older versions restart the
                // projection after 500 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    if (PhoneAndroidActivity.instance() != null) {
                        PhoneAndroidActivity.instance().screenCaptureCode = 0;
                        PhoneAndroidActivity.instance().screenCaptureData = null;
                    }
                }
            }
            if (screen_capture_started) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    enqueueEvent(1, new Object[]{"PHONE/SCREEN-CAPTURE-STOPPED", ""});
                else
                    mHandler.postDelayed(restart_media_projection_runnable, 500);
            }
        }
    }

    private class LogcatThread extends Thread {
        boolean save_log_exit = false;

        public void run() {
            byte[] buf = new byte[1024];
            try {
                String[] args = {"logcat", "-v", "time", };
                Process proc = Runtime.getRuntime().exec(args);
                File logFile = new File(getFilesDir() + "/phone_logcat0.txt");
                InputStream inputStream = proc.getInputStream();
                FileOutputStream out = new FileOutputStream(logFile, true);
                File extLogFile = null;
                FileOutputStream outExt = null;
                if (appExternalDirectory != null) {
                    extLogFile = new File(appExternalDirectory.getPath() + "/phone_logcat0.txt");
                    outExt = new FileOutputStream(extLogFile, true);
                }
                writeVersionName(appContext, out);
                if (outExt != null)
                    writeVersionName(appContext, outExt);
                // The file is opened for appending, so counting starts at its existing length. A
                // file already near 4 MiB rotates after a few reads. Only the internal file is
                // measured, and the external copy rotates in step with it.
                int total = (int)out.getChannel().position();
                // The flag is only checked after each read returns, so the thread can stop later
                // than the moment the flag is set.
                while (!save_log_exit) {
                    int cnt = inputStream.read(buf);
                    if (cnt > 0) {
                        out.write(buf, 0, cnt);
                        if (outExt != null)
                            outExt.write(buf, 0, cnt);
                        total += cnt;
                    } else {
                        try {
                            sleep(10);
                        } catch (InterruptedException e) {
                            throw new RuntimeException("startlog thread sleep() has been interrupted");
                        }
                    }
                    // Rotate once 4 * 1024 * 1024 = 4194304 bytes have been counted. The version
                    // header written after a rotation is not counted.
                    if (total >= 4 * 1024 * 1024) {
                        out.flush();
                        out.close();
                        // Shift from the highest index down (2→3, 1→2, 0→1) so no file is renamed
                        // onto one not yet moved. At most four files, phone_logcat0 to
                        // phone_logcat3, are kept, and the old 3 is replaced.
                        for (int i = 3; i > 0; i--) {
                            File logFile_old = new File(getFilesDir() + "/phone_logcat" + String.valueOf(i - 1) + ".txt");
                            File logFile_new = new File(getFilesDir() + "/phone_logcat" + String.valueOf(i) + ".txt");
                            logFile_old.renameTo(logFile_new);
                            scanFile(logFile_new.getPath());
                        }
                        logFile = new File(getFilesDir() + "/phone_logcat0.txt");
                        // Opened without append, so the new phone_logcat0 starts empty after its
                        // predecessor became phone_logcat1.
                        out = new FileOutputStream(logFile);
                        writeVersionName(appContext, out);
                        if (outExt != null) {
                            outExt.flush();
                            outExt.close();
                            for (int i = 3; i > 0; i--) {
                                File logFile_old = new File(appExternalDirectory.getPath() + "/phone_logcat" + String.valueOf(i - 1) + ".txt");
                                File logFile_new = new File(appExternalDirectory.getPath() + "/phone_logcat" + String.valueOf(i) + ".txt");
                                logFile_old.renameTo(logFile_new);
                                scanFile(logFile_new.getPath());
                            }
                            extLogFile = new File(appExternalDirectory.getPath() + "/phone_logcat0.txt");
                            outExt = new FileOutputStream(extLogFile);
                            writeVersionName(appContext, outExt);
                        }
                        total = 0;
                    }
                }
                out.flush();
                out.close();
                logFile.setReadable(true, true);
                logFile.setWritable(true, true);
                if (outExt != null) {
                    outExt.flush();
                    outExt.close();
                    extLogFile.setReadable(true, false);
                    extLogFile.setWritable(true, false);
                    scanFile(extLogFile.getPath());
                }
                proc.destroy();
            } catch (IOException e) { }
        }
    }

    private class StartlogThread extends Thread {
        public void run() {
            byte[] buf = new byte[1024];
            try {
                String[] args = {"logcat", "-d", "-v", "time", };
                Process proc = Runtime.getRuntime().exec(args);
                File logFile;
                // A null or differing appCodepath writes the single phone_startlog.txt,
                // overwritten each time. A matching one rotates phone_crashlog0..3 the same way as
                // the logcat files.
                if (appCodepath != null && appCodepath.equals(getPackageCodePath())) {
                    for (int i = 3; i > 0; i--) {
                        File logFile_old = new File(getFilesDir() + "/phone_crashlog" + String.valueOf(i - 1) + ".txt");
                        File logFile_new = new File(getFilesDir() + "/phone_crashlog" + String.valueOf(i) + ".txt");
                        logFile_old.renameTo(logFile_new);
                        scanFile(logFile_new.getPath());
                    }
                    logFile = new File(getFilesDir() + "/phone_crashlog0.txt");
                }
                else
                    logFile = new File(getFilesDir() + "/phone_startlog.txt");
                InputStream inputStream = proc.getInputStream();
                FileOutputStream out = new FileOutputStream(logFile);
                File extLogFile = null;
                FileOutputStream outExt = null;
                if (appExternalDirectory != null) {
                    if (appCodepath != null && appCodepath.equals(getPackageCodePath())) {
                        for (int i = 3; i > 0; i--) {
                            File logFile_old = new File(appExternalDirectory.getPath() + "/phone_crashlog" + String.valueOf(i - 1) + ".txt");
                            File logFile_new = new File(appExternalDirectory.getPath() + "/phone_crashlog" + String.valueOf(i) + ".txt");
                            logFile_old.renameTo(logFile_new);
                            scanFile(logFile_new.getPath());
                        }
                        extLogFile = new File(appExternalDirectory.getPath() + "/phone_crashlog0.txt");
                    }
                    else
                        extLogFile = new File(appExternalDirectory.getPath() + "/phone_startlog.txt");
                    outExt = new FileOutputStream(extLogFile);
                }
                writeVersionName(appContext, out);
                if (outExt != null)
                    writeVersionName(appContext, outExt);
                // "logcat -d" dumps the buffer and exits. The inner loop copies until end of
                // stream, and the outer loop repeats this every 10 ms for 100 rounds, about one
                // second.
                for (int idx = 0; idx < 1000; ) {
                    int cnt = inputStream.read(buf);
                    while (cnt >= 0) {
                        out.write(buf, 0, cnt);
                        if (outExt != null)
                            outExt.write(buf, 0, cnt);
                        cnt = inputStream.read(buf);
                    }
                    try {
                        sleep(10);
                        idx += 10;
                    } catch (InterruptedException e) {
                        throw new RuntimeException("startlog thread sleep() has been interrupted");
                    }
                }
                // Dropbox entries are appended after the logcat dump, separately to each file.
                PhoneAndroidService.readDropBox(appContext, out, 0, DROPBOX_READ_TAGS, 0);
                out.flush();
                out.close();
                // The internal copies are limited to the owner. The external copies are made
                // readable and writable for everyone and handed to the media scanner.
                logFile.setReadable(true, true);
                logFile.setWritable(true, true);
                if (outExt != null) {
                    PhoneAndroidService.readDropBox(appContext, outExt, 0, DROPBOX_READ_TAGS, 0);
                    outExt.flush();
                    outExt.close();
                    extLogFile.setReadable(true, false);
                    extLogFile.setWritable(true, false);
                    scanFile(extLogFile.getPath());
                }
            } catch (IOException e) { }
        }
    }
}
