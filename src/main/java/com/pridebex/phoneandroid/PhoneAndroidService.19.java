package com.pridebex.phoneandroid;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraManager;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.Ringtone;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import com.pridebex.myapps.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

public class PhoneAndroidService extends Service
{
    // our handle to ourself
    private static PhoneAndroidService instance = null;

    // shutdown requested
    private static boolean isShutdown = false;

    // are we shutting down because we are idle?
    private static boolean isIdleShutdown = false;

    // notification manager
    private NotificationManager notificationManager;
    private Notification notif;

    // Handler for posting to main thread
    private Handler mHandler;

    // current Ringtone instance
    private Ringtone cxRingtone;
    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;

    private TelephonyManager telephonyManager;

    public boolean resetUploadPending;

    private Runnable startCallPresentationActivityRunnable;
    private Runnable restart_media_projection_runnable;
    private Runnable package_changed_runnable;
    private Runnable bluetoothAclChangedRunnable;
    private Runnable dial_callthrough_runnable;

    BroadcastReceiver connectivityChangedReceiver;
    BroadcastReceiver packageChangedReceiver;
    BroadcastReceiver ringerChangedReceiver;
    BroadcastReceiver bluetoothAclChangedReceiver;
    BroadcastReceiver userPresentReceiver;
    BroadcastReceiver screenOnOffReceiver;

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
        // Despite its name, this holds the row count from the last delete. It stays 0 when no
        // resource matches, and the second loop reads it.
        int delete_failed = 0;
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
                // Rows are matched by title equal to the file name. Each call replaces the count,
                // so only the last one decides what the second loop does.
                delete_failed = getContentResolver().delete(uri, "title='" + file.getName() + "'", null);
                Log.e(getString(R.string.app_name), "makeRingtonesPubliclyAvailable deleted " + String.valueOf(delete_failed) + " " + file.getName());
                // Once a resource had no published row, the remaining ones are assumed to have
                // none either, and deleting stops.
                if (delete_failed == 0)
                    break;
            }
            catch (IllegalArgumentException ex)
            {
            }
            catch (SecurityException ex)
            {
                // Without permission to delete, the remaining resources are not tried.
                // delete_failed keeps the previous count.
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
            if (delete_failed == 0 && file.exists())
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
                values.put(MediaStore.Audio.AudioColumns.ARTIST, R.string.app_name);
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
                    Uri uri2 = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

                    OutputStream os = getContentResolver().openOutputStream(uri2);

                    os.write(bytes);
                    os.flush();
                    os.close();
                    // Clearing IS_PENDING in the same update that sets RELATIVE_PATH publishes the
                    // finished file.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
                    getContentResolver().update(uri2, values, null, null);
                }
                else
                {
                    // An existing file is not rewritten, but its MediaStore row is still inserted
                    // again.
                    if (!file.exists())
                    {
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(bytes);
                        fos.flush();
                        fos.close();
                        // On API 9 and later, the file is made readable and writable for every
                        // user, so the media scanner and ringtone player can open it.
                        if (Integer.parseInt(Build.VERSION.SDK) >= 9) // android.os.Build.VERSION_CODES.GINGERBREAD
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
        // The camera availability callback is unregistered only when forms was set.
        if (forms)
        {
            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.LOLLIPOP)
            {
                CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                manager.unregisterAvailabilityCallback(camera_availability_callback);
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

            stopForegroundCompat(1);

            // stopForegroundCompat runs first so the reposted notification is not tied to the
            // foreground state being dropped.
            notificationManager.notify(null, 1, notif);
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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            audioManager.removeOnCommunicationDeviceChangedListener(onCommunicationDeviceChangedListener);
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
    public static native void setThis(PhoneAndroidService instance, Context context, byte[] data, Handler handler, Runnable main_looper_runnable, String cache_dir, String files_dir, String native_lib_dir);

    /**
     * notify status change Wifi
     * @param name SSID
     * @param bssid
     * @param rssi signal strength
     * @param linkSpeed
     */
    public static native void wifiInfoChange(String name, String bssid, int rssi, int linkSpeed);

    /**
     * notify connectivity change
     */
    public static native void connectivity(boolean no_conn, boolean is_roaming);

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

//--------------------------------------------------------------------------------------

private Runnable registration_check_confirm_runnable = new Runnable(){
public void run(){
    // Confirms the registration check by copying the requested value.
    registration_check_confirm = registration_check_request;
}
};
/**
 * This always returns 0 for any context.
 */
public static int read_dialer_claim(Context context){
    return 0;
}

CameraManager.AvailabilityCallback camera_availability_callback;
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
        // Frames up to 1920x1080 are sent unchanged, including row padding. Larger frames are
        // scaled to half size first.
        if(image.getWidth() <= 1920 && image.getHeight() <= 1080){
data = new byte[planes[0].getRowStride() * image.getHeight()];
planes[0].getBuffer().get(data);
// The timestamp is milliseconds times 90, cast to int, so 1000 ms gives 90000. The value wraps on
// overflow.
enqueueEvent(35, new Object[]{(int)(time * 90), 0, data.length, data, image.getWidth(), image.getHeight(), planes[0].getRowStride(), 2});
        }
        else{
ByteBuffer buffer = ByteBuffer.allocate(planes[0].getRowStride() * image.getHeight());
planes[0].getBuffer().get(buffer.array());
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
private Runnable performStartCallActionRunnable;
private Runnable performAnswerCallActionRunnable;
private Runnable performSetHeldCallActionRunnable;
private Runnable performSetMutedCallActionRunnable;
Cursor phonelist_cursor;
private PhonelistContentObserver phonelist_content_observer;
private Runnable performAudioRouteChangedRunnable;

public void performSilenceCallAction(String callid, int silentcode){
}

private Runnable clear_unclaimed_calls_runnable;
private AlarmManager alarmManager;
private PendingIntent timerPendingIntent;

private Runnable update_expect_touches_runnable;

/**
 * TelephonyManager.PhoneStateListener for GSM call status
 */
private PhoneStateListener phoneStateListener;

private Runnable poll_thread_runnable;

/**
 * Proxy to Bluetooth Headset
 */
public BluetoothHeadset bluetoothHeadsetProxy;

/**
 * Proxy to Bluetooth A2DP
 */
public BluetoothA2dp bluetoothA2dpProxy;

AudioManager.OnCommunicationDeviceChangedListener onCommunicationDeviceChangedListener;

    public static native int prepareCameraImage(int width, int height, byte[] filler0, int size2, int format, byte[] buf, int width2, int height2, boolean mirror);

    public static native int prepareCamera2Image(int width, int height, int strideY, byte[] bufY, int sizeY, int strideU, byte[] bufU, int sizeU, int pixelStrideU, byte[] bufV, int sizeV, int pixelStrideV, int rotation, byte[] buf, int width2, int height2, boolean mirror);

    public static native int prepareDecoderImage(int src_width, int src_height, byte[] src, byte[] srcbuf, int src_stride, int src_vstride, int crop_left, int crop_top, int crop_top2);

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

    private MediaProjection mediaProjection;
    
    private long lastCaptureTime;
    
    public boolean webserver_started = false;

    public boolean userLeaveHint = false;

    private Runnable call_presentation_end_runnable;

    public boolean forms = false;

    private Runnable bluetooth_audio_runnable;

    private Runnable dialing_gsm_runnable;
    
    private Runnable choosing_dialer_runnable;

    private MediaProjectionStopCallback mediaProjectionStopCallback;
}
