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

    /**
     * Static, so shared by every instance; an id taken from it must not equal one of the fixed ids
     * above.
     */
    public static int next_notif_id;

    private static PhoneAndroidService instance;

    /**
     * The string key behind BatteryManager.EXTRA_PLUGGED in the battery-changed broadcast; any
     * other spelling reads no extra.
     */
    private static final String BatteryManager_EXTRA_PLUGGED = "plugged";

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
    public static int ExternalCallState;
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

    /**
     * Literal forms of the ContactsContract CONTENT_URI constants the names follow; this one and
     * ContactsContract_Contacts_CONTENT_URI address the same contacts table.
     */
    private static final Uri Contacts_CONTENT_URI = Uri.parse("content://com.android.contacts/contacts");
    private static final Uri ContactsContract_Contacts_CONTENT_URI = Uri.parse("content://com.android.contacts/contacts");
    private static final Uri ContactsContract_Data_CONTENT_URI = Uri.parse("content://com.android.contacts/data");
    private static final Uri ContactsContract_CommonDataKinds_StructuredPostal_CONTENT_URI = Uri.parse("content://com.android.contacts/data/postals");
    private static final Uri ContactsContract_CommonDataKinds_Email_CONTENT_URI = Uri.parse("content://com.android.contacts/data/emails");
    private static final Uri ContactsContract_CommonDataKinds_Phone_CONTENT_URI = Uri.parse("content://com.android.contacts/data/phones");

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
    /**
     * Holds one of the contactsSearchState* values and starts idle.
     */
    private int contactsSearchResults = contactsSearchStateIdle;
    private Cursor contactsSearchCursor = null;
    private static final int phonelist_import_chunk_size = 100;
    private int contactsSearchChunkSize = phonelist_import_chunk_size;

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

    public static String incomingCallActivityName;
    public static String incomingCallActivityNumber;
    public static String incomingCallActivityTransfer;
    public static String incomingCallActivityCalled;
    public static String incomingCallActivityUuid;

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
}
