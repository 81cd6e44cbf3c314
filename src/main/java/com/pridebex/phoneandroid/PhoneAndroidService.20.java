package com.pridebex.phoneandroid;

import android.app.Service;
import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.WindowManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Service holding the screen-capture state (projection, virtual display, image reader) and the
 * threads that copy logcat output into files under getFilesDir() and, when set,
 * appExternalDirectory.
 */
public class PhoneAndroidService extends Service {
    private static PhoneAndroidService instance;
    public boolean forms = false;
    public boolean screen_capture_started = false;
    private MediaProjectionStopCallback mediaProjectionStopCallback;
    private VirtualDisplay virtualDisplay;
    private MediaProjection mediaProjection;
    private ImageReader imageReader;
    private ImageAvailableListener imageAvailableListener;
    private int displayRotation;
    private OrientationChangeCallback orientationChangeCallback;
    public Context appContext;
    private static final String[] DROPBOX_READ_TAGS = new String[]{
            "SYSTEM_TOMBSTONE"
    };
    public File appExternalDirectory;
    public String appCodepath;
    private Handler mHandler;
    private Runnable restart_media_projection_runnable;

    private class PhonelistContentObserver extends ContentObserver {
        PhonelistContentObserver(Handler h) {
            super(h);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Changes made by this app itself are ignored, and events are only queued while forms
            // is true.
            if (!selfChange) {
                if (forms)
                    enqueueEvent(32, new Object[]{Integer.valueOf(0)});
            }
        }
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
                if (Build.VERSION.SDK_INT >= 34) {
                    if (PhoneAndroidActivity.instance() != null) {
                        PhoneAndroidActivity.instance().screenCaptureCode = 0;
                        PhoneAndroidActivity.instance().screenCaptureData = null;
                    }
                }
            }
            if (screen_capture_started) {
                if (Build.VERSION.SDK_INT >= 34)
                    enqueueEvent(1, new Object[]{"PHONE/SCREEN-CAPTURE-STOPPED", ""});
                else
                    mHandler.postDelayed(restart_media_projection_runnable, 500);
            }
        }
    }

    private class VirtualDisplayStateCallback extends VirtualDisplay.Callback {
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

    public class MyMediaConnectorClient implements MediaScannerConnection.MediaScannerConnectionClient {

        MediaScannerConnection mediaScanner;
        String scanPath;

        public MyMediaConnectorClient(String path) {
            scanPath = path;
        }

        /**
         * Must be set before the connection reports connected, otherwise onMediaScannerConnected
         * has no scanner to use.
         */
        public void setScanner(MediaScannerConnection ms) {
            mediaScanner = ms;
        }

        @Override
        public void onMediaScannerConnected() {
            try {
                mediaScanner.scanFile(scanPath, null);
            } catch (IllegalStateException i) {}
        }

        @Override
        public void onScanCompleted(String arg0, Uri arg1) {
            // Each client scans one path and then disconnects.
            mediaScanner.disconnect();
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
