package com.pridebex.phoneandroid;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import com.pridebex.androidlib.ActiveCamera;
import com.pridebex.androidlib.AutostartSettingsApp;
import com.pridebex.androidlib.PendingLocalNotification;
import com.pridebex.androidlib.RingtoneData;
import com.pridebex.androidlib.TimerReceiver;
import com.pridebex.androidlib.TranscodingSession;
import com.pridebex.androidlib.UsedCamera;
import com.pridebex.myapps.R;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class PhoneAndroidService extends Service {
  private static PhoneAndroidService instance;
  private static boolean isIdleShutdown;
  private static boolean isShutdown;
  public static int next_notif_id;
  private static final Class<?>[] mSetFgSign = {boolean.class};
  private static final Class<?>[] mStartFgSign = {int.class, Notification.class};
  private static final Class<?>[] mStopFgSign = {boolean.class};
  private static final String[] DROPBOX_READ_TAGS = {"SYSTEM_TOMBSTONE"};
  private static boolean android_opensles_loaded;
  private ArrayList<ActiveCamera> activeCameras;
  private boolean activityStateActive;
  private AlarmManager alarmManager;
  public String appCodepath;
  public Context appContext;
  public File appExternalDirectory;
  private AudioManager audioManager;
  public AutostartSettingsApp autostartSettingsApp;
  public boolean avoidNativeCallScreen;
  private IntentFilter batteryChangedFilter;
  IntentFilter bluetoothAclChangedFilter;
  private boolean camerasBlanked;
  private boolean camerasPaused;
  IntentFilter connectivityChangedFilter;
  public boolean connectivityUp;
  private Cursor contactsSearchCursor;
  private ArrayList<ContactsSearchData> contactsSearchQueue;
  private int contactsSearchResults;
  private Notification.Builder cxNotificationBuilder;
  private ComponentName dial_intent_activity_component;
  public boolean hideFromNativeCallList;
  private int lastNotificationIcon;
  private int lastNotificationNumber;
  private String lastNotificationText;
  public List<String> localized_texts;
  private Handler mHandler;
  private Method mSetForeground;
  private Method mStartForeground;
  private Method mStopForeground;
  private Notification notif;
  private Notification.Builder notifBuilder;
  private PendingIntent notifContentIntent;
  private NotificationManager notificationManager;
  private String notificationText;
  private String notificationTitle;
  IntentFilter packageChangedFilter;
  private ArrayList<BadgeCount> pendingBadgeCounts;
  private ArrayList<PendingLocalNotification> pendingLocalNotifications;
  public ArrayList<String> pendingShowIfLocked;
  public boolean powerPlugged;
  private ArrayList<PendingLocalNotification> presentedLocalNotifications;
  private boolean prevPhoneAccountEnabled;
  private boolean proximityNearby;
  IntentFilter ringerChangedFilter;
  public ArrayList<RingtoneData> ringtone_data;
  IntentFilter screenOnOffFilter;
  private PowerManager.WakeLock startupWakeLock;
  private TelephonyManager telephonyManager;
  private Intent timerIntent;
  private PendingIntent timerPendingIntent;
  public ArrayList<RingtoneData> tone_data;
  private ArrayList<TranscodingSession> transcodingSessions;
  private boolean useSignalingApp;
  private ArrayList<UsedCamera> usedCameras;
  IntentFilter userPresentFilter;
  private byte[] webserverGetData;
  private ArrayList<WebserverGetData> webserverGetQueue;
  private WifiManager wifiManager;
  public boolean userLeaveHint = false;
  private Runnable async_signal_runnable = new Runnable() {
    @Override
    public void run() {
      PhoneAndroidService.dequeueAsync();
    }
  };
  BroadcastReceiver connectivityChangedReceiver;
  BroadcastReceiver packageChangedReceiver;
  BroadcastReceiver ringerChangedReceiver;
  BroadcastReceiver bluetoothAclChangedReceiver;
  BroadcastReceiver userPresentReceiver;
  BroadcastReceiver screenOnOffReceiver;

  @Override
  public void onCreate() {
    super.onCreate();
        
    if (Integer.parseInt(Build.VERSION.SDK) >= 8) { //  android.os.Build.VERSION_CODES.FROYO
      appExternalDirectory = getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
      if (appExternalDirectory != null) {
        appExternalDirectory.mkdirs();
      }
    }
    if (appExternalDirectory == null && "mounted".equals(android.os.Environment.getExternalStorageState())) {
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
      phone_codepath_file.setReadable(true, false);
      phone_codepath_file.setWritable(true, false);
    } catch (IOException e) {
    }
    
    appContext = this;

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
    timerIntent = new Intent("com.pridebex.clientandroid.TIMER_ALARM");
    ComponentName timerComponentName = new ComponentName(this, TimerReceiver.class);
    timerIntent.setComponent(timerComponentName);
    // FLAG_IMMUTABLE exists only from API 23. Below that, 0 gives a mutable PendingIntent.
    int immutable_flag = 0;
    if (Build.VERSION.SDK_INT >= 23) {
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
    if (Build.VERSION.SDK_INT >= 26) {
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
    notificationManager.cancel(null, 2);
 
    if (Integer.parseInt(Build.VERSION.SDK) >= 11) {  // 11 = android.os.Build.VERSION_CODES.HONEYCOMB
      notifBuilder = new Notification.Builder(this);
      notifBuilder.extend(new Notification.WearableExtender());
      if (Build.VERSION.SDK_INT >= 23) {
        notifBuilder.extend(new Notification.CarExtender());
      }
      notif = notifBuilder.getNotification();
    }
    else {
      notif = new Notification();
    }
    notif.flags =  Notification.FLAG_ONGOING_EVENT;
    notif.defaults = 0;
    // -1 leaves the stream type unset, so no stream is chosen for this notification.
    notif.audioStreamType = -1;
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
    notifIntent.putExtra("NotificationRef", "00000000000000000000000000000001");
    notifIntent.setData(Uri.parse(notifIntent.toUri(Intent.URI_INTENT_SCHEME)));
    notifContentIntent = PendingIntent.getActivity(this, 0, notifIntent, Build.VERSION.SDK_INT < 23 ? 0 : PendingIntent.FLAG_IMMUTABLE);

    notifSetLatestEventInfo(this, notificationTitle, notificationText, notifContentIntent);      

    localized_texts = new ArrayList<String>();

    ringtone_data = new ArrayList<RingtoneData>(); 
    tone_data = new ArrayList<RingtoneData>(); 

    pendingShowIfLocked = new ArrayList<String>();

    // Local notification ids start at 6, above the fixed ids 1 and 2 used here.
    next_notif_id = 6;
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
        // Column 1 is RingtoneManager.TITLE_COLUMN_INDEX.
        ring.title = cursor.getString(1);
        ring.uri_string = rtManager.getRingtoneUri(cursor.getPosition()).toString();
        ringtone_data.add(ring);
        cursor.moveToNext();
      }
    } 
    catch (RuntimeException e) {
    }
    int ringtone_size = 0;
    String ringtone_json = "<tunes>";
    for (int i = 0; i < ringtone_data.size(); ++i) {
      String str = "<tune tag='" + ringtone_data.get(i).uri_string + "' title='" + ringtone_data.get(i).title + "'/>";
      byte[] data = str.getBytes(Charset.forName("UTF-8"));
      // Entries total at most 8192-16 UTF-8 bytes, leaving room for the 15 bytes of
      // "<tunes></tunes>". An entry that does not fit is skipped, but a shorter later one may
      // still be added.
      if (data.length + ringtone_size < 8192 - 16) {
        ringtone_json += str;
        ringtone_size += data.length;
      }
    }
    ringtone_json += "</tunes>";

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
        tone.title = cursor.getString(1);
        tone.uri_string = rtManager.getRingtoneUri(cursor.getPosition()).toString();
        tone_data.add(tone);
        cursor.moveToNext();
      } 
    } 
    catch (RuntimeException e) {
    }
    int tone_size = 0;
    String tone_json = "<tones>";
    for (int i = 0; i < tone_data.size(); ++i) {
      String str = "<tone tag='" + tone_data.get(i).uri_string + "' title='" + tone_data.get(i).title + "'/>";
      byte[] data = str.getBytes(Charset.forName("UTF-8"));
      if (data.length + tone_size < 8192 - 16) {
        tone_json += str;
        tone_size += data.length;
      }
    }
    tone_json += "</tones>";
    
    String exceptions_str = null;
    if (file_exceptions_str != null) {
      // Only lines containing "<package>." are kept, cut to what follows it. For example, "at
      // pkg.Foo.bar(Foo.java:10)" becomes "Foo.bar(Foo.java:10)". All other lines are dropped.
      String HUMANITY_PACKAGE_NAME = getPackageName() + ".";
      int humanity_filter_len = HUMANITY_PACKAGE_NAME.length();
      String[] exceptions_each = file_exceptions_str.split("\\r?\\n");
      for (int i = 0; i < exceptions_each.length; ++i) {
        int pos = exceptions_each[i].indexOf(HUMANITY_PACKAGE_NAME);
        if (pos != -1) {
          pos += humanity_filter_len;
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
    setThis(this, this, android_opensles_loaded ? getDynOpenSLES() : null, mHandler, async_signal_runnable, ringtone_json, tone_json, xml_exceptions_str);
    instance = this;

    connectivityChangedFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    // From API 33 the export flag is passed explicitly for the runtime-registered receiver.
    if (Build.VERSION.SDK_INT >= 33) { // TIRAMISU
      registerReceiver(connectivityChangedReceiver, connectivityChangedFilter, Context.RECEIVER_EXPORTED);
    }
    else {
      registerReceiver(connectivityChangedReceiver, connectivityChangedFilter);
    }
    
    batteryChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    Intent batteryStatus; 
    if (Build.VERSION.SDK_INT >= 33) { // TIRAMISU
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
    if (Build.VERSION.SDK_INT >= 33) { // TIRAMISU
      registerReceiver(ringerChangedReceiver, ringerChangedFilter, Context.RECEIVER_EXPORTED);
    }
    else {
      registerReceiver(ringerChangedReceiver, ringerChangedFilter);
    }
    
    packageChangedFilter = new IntentFilter(Intent.ACTION_PACKAGE_CHANGED);
    // Package broadcasts carry a package: URI. Without this scheme the filter would not match
    // them.
    packageChangedFilter.addDataScheme("package");
    if (Build.VERSION.SDK_INT >= 33) { // TIRAMISU
      registerReceiver(packageChangedReceiver, packageChangedFilter, Context.RECEIVER_EXPORTED);
    }
    else {
      registerReceiver(packageChangedReceiver, packageChangedFilter);
    }
    
    userPresentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
    if (Build.VERSION.SDK_INT >= 33) { // TIRAMISU
      registerReceiver(userPresentReceiver, userPresentFilter, Context.RECEIVER_EXPORTED);
    }
    else {
      registerReceiver(userPresentReceiver, userPresentFilter);
    }
    
    screenOnOffFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    screenOnOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
    if (Build.VERSION.SDK_INT >= 33) { // TIRAMISU
      registerReceiver(screenOnOffReceiver, screenOnOffFilter, Context.RECEIVER_EXPORTED);
    }
    else {
      registerReceiver(screenOnOffReceiver, screenOnOffFilter);
    }

    bluetoothAclChangedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
    bluetoothAclChangedFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    if (Build.VERSION.SDK_INT >= 33) { // TIRAMISU
      registerReceiver(bluetoothAclChangedReceiver, bluetoothAclChangedFilter, Context.RECEIVER_EXPORTED);
    }
    else {
      registerReceiver(bluetoothAclChangedReceiver, bluetoothAclChangedFilter);
    }

    telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    
    avoidNativeCallScreen = avoid_native_call_screen(this);
    hideFromNativeCallList = hide_from_native_call_list(this);
    register_phone_account(this, false, avoidNativeCallScreen, hideFromNativeCallList, temporary_phone_account(this, avoidNativeCallScreen));

    wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    // getActiveNetworkInfo returns null when there is no network, which counts as not connected.
    boolean isConnected = activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED;
    connectivityUp = isConnected;

    // This runs after all receivers are registered and connectivityUp is set.
    updateScreenWasOn();

    // Foreground methods are looked up by reflection: setForeground before API 5, otherwise
    // startForeground and stopForeground. A method that is not found leaves its field null.
    if (Integer.parseInt(Build.VERSION.SDK) < 5) {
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
    if (Build.VERSION.SDK_INT < 34) {
      startForegroundCompat(1, notif);
    }
  }
}
