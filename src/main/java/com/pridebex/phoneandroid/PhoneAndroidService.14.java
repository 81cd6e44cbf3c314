package com.pridebex.phoneandroid;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.format.Time;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class PhoneAndroidService extends Service {

    private static PhoneAndroidService instance;

	private static ArrayList<CxCallData> cxCallData = new ArrayList<CxCallData>();

    public boolean avoidNativeCallScreen;

    public File appExternalDirectory;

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

    private NotificationManager notificationManager;
	private Method mStartForeground;
    private Method mStopForeground;
    private Method mSetForeground;
    private Object[] mStartForegroundArgs;
    private Object[] mStopForegroundArgs;
    private Object[] mSetForegroundArgs;

    private LogcatThread logcatThread;

    private Handler mHandler;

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
        if (Build.VERSION.SDK_INT >= 29) {
            int type = 0;
            // from API 34 on, a type is only requested when its permission or capture data is present
            if (Build.VERSION.SDK_INT < 34 || checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            }
            if (Build.VERSION.SDK_INT < 34 || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            }
            if (Build.VERSION.SDK_INT < 34 || PhoneAndroidActivity.instance() != null && PhoneAndroidActivity.instance().screenCaptureCode != 0 && PhoneAndroidActivity.instance().screenCaptureData != null) {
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

	private Runnable performAnswerCallActionRunnable;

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

    private Runnable performSetHeldCallActionRunnable;

    private String performSetHeldCallActionUUID;
    private boolean performSetHeldCallActionHeld;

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

	private Runnable performSetMutedCallActionRunnable;

	private String performSetMutedCallActionUUID;
	private boolean performSetMutedCallActionMuted;

    public void performSetMutedCallAction(String uuid, boolean muted) {
		this.performSetMutedCallActionUUID = uuid;
		this.performSetMutedCallActionMuted = muted;
    	mHandler.post(performSetMutedCallActionRunnable);
    }

	public void performPlayDTMFCallAction(String uuid, char digit) {
        enqueueEvent(24, new Object[] { uuid, String.valueOf(digit) });
    }

    private Runnable performAudioRouteChangedRunnable;

	private String performAudioRouteChangedUUID;

    private String performAudioRouteChangedDeviceId;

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
        byte[] bff = (new String("--------- version " + pInfo.versionName + "\n")).getBytes();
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
            if (age == 0) age = 10 * 60 * 1000;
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
                    bff = (new String("--------- beginning of DropBox " + tag + "\n")).getBytes();
                    fos.write(bff, 0, bff.length);
                    Object entry = getNextEntry.invoke(dropBox, tag, first_time);
                    if (entry != null) {
                        Method getMillis = entry.getClass().getMethod("getTimeMillis");
                        Method getTag = entry.getClass().getMethod("getTag");
                        Method getFlags = entry.getClass().getMethod("getFlags");
                        Class entryClass = entry.getClass();
                        Method getInputStream = entryClass.getMethod("getInputStream");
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
                            bff = (new String(line)).getBytes();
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
                        bff = (new String("empty\n")).getBytes();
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
                bff = (new String("access denied\n")).getBytes();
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
                String message = String.format("Log saved", appExternalDirectory.getPath() + "/phone_logcat0.txt");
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

}
