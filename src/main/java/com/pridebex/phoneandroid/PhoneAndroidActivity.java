package com.pridebex.phoneandroid;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Main screen: a WebView showing the web UI of the native core. Every intent it receives is handed
 * to the service unchanged; a tel:/sip: address from the system dialer is dialled once per reset of
 * outgoingCallIntentChecked. The service reaches the live screen through instance().
 */
public class PhoneAndroidActivity extends Activity {
    // request codes of this activity; 4 and 5 are used by the service
    private static final int PERMISSIONS_REQUEST = 1;
    private static final int SCREEN_CAPTURE_REQUEST = 2;

    // Read from the FCM worker thread, hence volatile.
    private static volatile PhoneAndroidActivity instance = null;

    /**
     * True from the permission request until its result arrives. While true the service stays
     * alive and the process is not ended.
     */
    public static boolean requestingPermissions = false;
    /**
     * Set from the status bar appearance; read by the root layouts to keep their size.
     */
    public static boolean isFullScreen = false;
    /**
     * Owned by the root layouts.
     */
    public static int fullScreenPadding = 0;
    /**
     * Only these activities get the proximity touch lock of the root layouts.
     */
    public static final ArrayList<Activity> sProximityDependentActivities = new ArrayList<>();

    public volatile boolean activityStateActive = false;
    public boolean unexpectedInCommunication = false;
    public boolean log_browser = false;
    public boolean outgoingCallIntentChecked = false;
    public int screenCaptureCode = 0;
    public Intent screenCaptureData = null;

    private Handler mHandler;
    private WebView webView;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private boolean proximityActive = false;
    private boolean proximityNear = false;
    private boolean showingWhenLocked = false;

    private SensorEventListener proximityListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            boolean near = event.values[0] < event.sensor.getMaximumRange();
            if (near != proximityNear) {
                proximityNear = near;
                // The service calls on_orientation_adaptation back.
                if (PhoneAndroidService.isReady()) PhoneAndroidService.instance().onProximityChange(near);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public static PhoneAndroidActivity instance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        instance = this;
        sProximityDependentActivities.add(this);
        super.onCreate(savedInstanceState);
        Log.e(getString(R.string.app_name), "PhoneAndroidActivity onCreate " + getIntent().toString());
        mHandler = new Handler(Looper.getMainLooper());
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) : null;

        setContentView(com.pridebex.myapps.R.layout.main);
        final FrameLayout layout = ((FrameLayout) findViewById(com.pridebex.myapps.R.id.main_layout));
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (log_browser) Log.e(getString(R.string.app_name), "console " + consoleMessage.message() + " " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
                return true;
            }
        });
        layout.addView(webView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        if (PhoneAndroidService.isReady()) {
            // The service pushes only changes, so its current state is applied here.
            log_browser = PhoneAndroidService.instance().log_browser;
            setStatusBarAppearance();
            on_orientation_adaptation();
            on_display_on_if_charging();
            PhoneAndroidService.instance().resumeCameras();
            if (PhoneAndroidService.instance().webserver_started) on_webserver_started();
        }

        if (savedInstanceState == null) {
            // Starts the service too when it is not running yet.
            handIntentToService(getIntent());
        } else {
            // Recreated (e.g. configuration change): the intent was handled already and its
            // address dialled.
            outgoingCallIntentChecked = true;
            if (!PhoneAndroidService.isReady()) handIntentToService(new Intent(Intent.ACTION_MAIN));
        }
        checkOutgoingCall();
        requestMissingPermissions();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.e(getString(R.string.app_name), "PhoneAndroidActivity onNewIntent " + intent.toString());
        super.onNewIntent(intent);
        setIntent(intent);
        handIntentToService(intent);
        checkOutgoingCall();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityStateActive = true;
        if (PhoneAndroidService.isReady()) PhoneAndroidService.instance().update_forms_state();
        checkOutgoingCall();
        checkUnexpectedInCommunication();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // The service removes all local notifications when it goes after this.
        if (PhoneAndroidService.isReady()) PhoneAndroidService.instance().userLeaveHint = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityStateActive = false;
        if (PhoneAndroidService.isReady()) PhoneAndroidService.instance().update_forms_state();
    }

    @Override
    protected void onDestroy() {
        Log.e(getString(R.string.app_name), "PhoneAndroidActivity onDestroy");
        setProximitySensor(false);
        sProximityDependentActivities.remove(this);
        if (instance == this) {
            instance = null;
            if (PhoneAndroidService.isReady()) {
                PhoneAndroidService.instance().pauseCameras();
                // lets the service schedule its idle shutdown
                PhoneAndroidService.instance().update_forms_state();
            }
        }
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST) {
            requestingPermissions = false;
            if (PhoneAndroidService.isReady()) PhoneAndroidService.instance().onPermissionGranted();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCREEN_CAPTURE_REQUEST) {
            // Set before the service reads them.
            screenCaptureCode = resultCode;
            screenCaptureData = data;
            if (PhoneAndroidService.isReady()) PhoneAndroidService.instance().onScreenCapturePermissionGranted();
        }
    }

    /**
     * Hands the intent to the service as it is: launcher data, notification taps, deep links,
     * ANSWER and DECLINE. Without the service, starting it delivers the intent.
     */
    private void handIntentToService(Intent intent) {
        if (PhoneAndroidService.isReady()) {
            PhoneAndroidService.instance().handleCommand(intent);
        } else {
            // From Android 8.0 on, a service started this way must use startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(new Intent(intent).setClass(this, PhoneAndroidService.class));
            else startService(new Intent(intent).setClass(this, PhoneAndroidService.class));
        }
    }

    /**
     * Dials a tel:/sip: address handed in from the system dialer once. Without the service the
     * flag stays false and the check is repeated on resume, registration state and web server
     * start.
     */
    private void checkOutgoingCall() {
        final Uri data = getIntent() != null ? getIntent().getData() : null;
        if (!outgoingCallIntentChecked && data != null && data.getScheme() != null && data.getSchemeSpecificPart() != null && PhoneAndroidService.isReady()) {
            if (data.getScheme().equalsIgnoreCase("tel")) {
                outgoingCallIntentChecked = true;
                PhoneAndroidService.instance().dialContact(data.getSchemeSpecificPart(), "", 0);
            } else if (data.getScheme().equalsIgnoreCase("sip")) {
                outgoingCallIntentChecked = true;
                // dialContact keeps only dialable characters, so a SIP address goes to the core as is.
                PhoneAndroidService.instance().forms_event_dial_sip(data.getSchemeSpecificPart(), "", 0);
            }
        }
    }

    /**
     * Requests the runtime permissions the service needs that are not granted yet.
     */
    private void requestMissingPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || requestingPermissions) return;
        ArrayList<String> wanted = new ArrayList<>();
        wanted.add(Manifest.permission.RECORD_AUDIO);
        wanted.add(Manifest.permission.CAMERA);
        wanted.add(Manifest.permission.READ_PHONE_STATE);
        wanted.add(Manifest.permission.READ_CONTACTS);
        wanted.add(Manifest.permission.READ_CALL_LOG);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) wanted.add(Manifest.permission.BLUETOOTH_CONNECT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        if (!missing.isEmpty()) {
            requestingPermissions = true;
            requestPermissions(missing.toArray(new String[0]), PERMISSIONS_REQUEST);
        }
    }

    /**
     * Touches are blocked while the proximity sensor is active and reports near.
     */
    public boolean proximityTouch() {
        return proximityActive && proximityNear;
    }

    /**
     * The proximity sensor runs while the audio is in handset mode and the screen is not being
     * captured.
     */
    public void updateProximitySensor() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setProximitySensor(PhoneAndroidService.isReady() && instance == PhoneAndroidActivity.this
                        && PhoneAndroidService.instance().handsetMode && !PhoneAndroidService.instance().screen_capture_started);
            }
        });
    }

    private void setProximitySensor(boolean on) {
        if (proximitySensor == null || on == proximityActive) return;
        proximityActive = on;
        if (on) {
            sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            sensorManager.unregisterListener(proximityListener);
            if (proximityNear) {
                proximityNear = false;
                if (PhoneAndroidService.isReady()) PhoneAndroidService.instance().onProximityChange(false);
            }
        }
    }

    /**
     * Shows the window over the keyguard and turns the screen on while there are calls to display.
     */
    public void update_calls_to_display() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!PhoneAndroidService.isReady()) return;
                boolean show = PhoneAndroidService.instance().calls_to_display();
                if (show == showingWhenLocked) return;
                showingWhenLocked = show;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    setShowWhenLocked(show);
                    setTurnScreenOn(show);
                } else if (show) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                }
            }
        });
    }

    /**
     * Asks the system to show the unlock screen.
     */
    public void check_restricted_use() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && keyguardManager != null && keyguardManager.isKeyguardLocked()) {
                    keyguardManager.requestDismissKeyguard(PhoneAndroidActivity.this, null);
                }
            }
        });
    }

    /**
     * Portrait when orientation adaptation is off, the current orientation kept while something
     * is near the proximity sensor, otherwise the system default.
     */
    public void on_orientation_adaptation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!PhoneAndroidService.isReady()) return;
                if (PhoneAndroidService.instance().orientation_adaptation_off) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else if (proximityNear) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        });
    }

    /**
     * Keeps the screen on while charging if the core asks for it.
     */
    public void on_display_on_if_charging() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!PhoneAndroidService.isReady()) return;
                if (PhoneAndroidService.instance().powerPlugged && PhoneAndroidService.instance().display_on_if_charging != 0) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Opens the system screen for adding the contact the core sent.
     */
    public void on_new_contact() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!PhoneAndroidService.isReady()) return;
                PhoneAndroidService service = PhoneAndroidService.instance();
                Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                if (service.new_contact_name != null) intent.putExtra(ContactsContract.Intents.Insert.NAME, service.new_contact_name);
                if (service.new_contact_e164 != null) intent.putExtra(ContactsContract.Intents.Insert.PHONE, service.new_contact_e164);
                if (service.new_contact_h323 != null && !service.new_contact_h323.equals("")) intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, service.new_contact_h323);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(getString(R.string.app_name), "on_new_contact no contacts app");
                }
            }
        });
    }

    public void on_cpu_shutdown() {
    }

    /**
     * Applies the status bar state the core set: hidden, dark text, colour.
     */
    public void setStatusBarAppearance() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!PhoneAndroidService.isReady()) return;
                PhoneAndroidService service = PhoneAndroidService.instance();
                Window window = getWindow();
                isFullScreen = service.statusBarHidden;
                if (service.statusBarHidden) window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                else window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(service.statusBarColor);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    View decor = window.getDecorView();
                    int visibility = decor.getSystemUiVisibility();
                    if (service.statusBarDarkText) visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    else visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    decor.setSystemUiVisibility(visibility);
                }
            }
        });
    }

    /**
     * Loads the web UI; also used as a reload.
     */
    public void on_webserver_started() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!PhoneAndroidService.isReady()) return;
                Log.e(getString(R.string.app_name), "on_webserver_started " + PhoneAndroidService.instance().url_to_load);
                webView.getSettings().setUserAgentString(PhoneAndroidService.instance().user_agent);
                webView.loadUrl(PhoneAndroidService.instance().url_to_load);
                checkOutgoingCall();
            }
        });
    }

    /**
     * Blanks the web UI. The service is already gone here, so PhoneAndroidService.instance() must
     * not be called.
     */
    public void on_webserver_stopped() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("about:blank");
            }
        });
    }

    /**
     * The result goes to onActivityResult.
     */
    public void requestScreenCapturePermission() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                startActivityForResult(projectionManager.createScreenCaptureIntent(), SCREEN_CAPTURE_REQUEST);
            }
        });
    }

    public void onHeadsetPickup() {
        PhoneAndroidService.instance().forms_event_headset_hook();
    }

    public void onHeadsetHangup() {
        PhoneAndroidService.instance().forms_event_headset_hook();
    }

    public void onHeadsetVendorEvent(String eventName) {
    }

    public void onScreenOnOff() {
        update_calls_to_display();
    }

    public void doCallStateChanged(int state, String phoneNumber) {
    }

    public void performSetMutedCallAction(String uuid, boolean muted) {
    }

    public void performAudioRouteChanged(String identifier, String deviceId) {
    }

    public void cxRequestSetHeldCall(String callguid, boolean held) {
    }

    public void registrationState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkOutgoingCall();
            }
        });
    }

    public void onCallPresentationStart() {
    }

    public void onCallPresentationEnd() {
    }

    public void onCommunicationStart() {
    }

    public void onCommunicationEnd() {
        checkUnexpectedInCommunication();
    }

    /**
     * The audio system still in communication mode without a communication of the service's own
     * shows the restart warning in the status notification.
     */
    private void checkUnexpectedInCommunication() {
        if (!PhoneAndroidService.isReady()) return;
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        unexpectedInCommunication = audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION && !PhoneAndroidService.instance().communicationUp;
        PhoneAndroidService.instance().update_notif();
    }

    /**
     * Posted, so it runs after the activity start the service has just requested.
     */
    public void runMoveTaskToBack() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                moveTaskToBack(true);
            }
        });
    }

    public void onHandsetStart() {
        updateProximitySensor();
    }

    public void onHandsetEnd() {
        updateProximitySensor();
    }

    public void onSpeakerphoneStart() {
        updateProximitySensor();
    }

    public void onSpeakerphoneEnd() {
        updateProximitySensor();
    }

    public void onHeadsetStart() {
        updateProximitySensor();
    }

    public void onHeadsetEnd() {
        updateProximitySensor();
    }

    public void onUploadChange() {
    }

    public void onResetNotify() {
    }

    public void onResetCompleted() {
    }

    public void onPowerConnected() {
        on_display_on_if_charging();
    }

    public void onPowerDisconnected() {
        on_display_on_if_charging();
    }

    /**
     * The service reports the plug state to the core only when there is no activity, so it is
     * reported here.
     */
    public void onHeadsetChange() {
        PhoneAndroidService.instance().forms_event_headset_plugged(PhoneAndroidService.instance().headsetPresent);
    }

    public void onUserPresent() {
        update_calls_to_display();
    }

    public void dialNumber(String normalizedNum, String callerAddress, int sessId) {
        PhoneAndroidService.instance().forms_event_dial_number(normalizedNum, callerAddress, sessId);
    }

    public void transferToNumber(String normalizedNum) {
        PhoneAndroidService.instance().forms_event_transfer_to_number(normalizedNum);
    }

    public void show_toast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PhoneAndroidActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * No exit alarm is implemented, so there is nothing to cancel.
     */
    public void cancelExitAlarm() {
    }

    public void performAnswerCallAction(String uuid, String name, String number, String transfer, String called) {
    }

    /**
     * Shows the contact photo of the number, trying the number as given, then with + replaced by
     * the international prefix, then in national form. Otherwise shows defaultResId. Works
     * without an activity.
     */
    public static void setImagePictureByNumber(ImageView view, String number, int defaultResId, String countryCode, String nationalPrefix, String internationalPrefix) {
        ContentResolver contentResolver = view.getContext().getContentResolver();
        String photo = photoUriByNumber(contentResolver, number);
        if (photo == null && countryCode != null && countryCode.length() != 0 && nationalPrefix != null && internationalPrefix != null && number.startsWith("+")) {
            if (internationalPrefix.length() != 0) photo = photoUriByNumber(contentResolver, internationalPrefix + number.substring(1));
            if (photo == null && number.startsWith("+" + countryCode)) {
                String rest = number.substring(countryCode.length() + 1);
                photo = photoUriByNumber(contentResolver, (rest.startsWith(nationalPrefix) ? "" : nationalPrefix) + rest);
            }
        }
        if (photo != null) view.setImageURI(Uri.parse(photo));
        else view.setImageResource(defaultResId);
    }

    private static String photoUriByNumber(ContentResolver contentResolver, String number) {
        String photo = null;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                    new String[] { ContactsContract.PhoneLookup.PHOTO_URI }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) photo = cursor.getString(0);
        } catch (RuntimeException e) {
            // no contacts permission or no provider
        } finally {
            if (cursor != null) cursor.close();
        }
        return photo;
    }
}
