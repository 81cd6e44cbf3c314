package com.pridebex.phoneandroid;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import com.pridebex.androidilib.XmlIo;
import com.pridebex.androidlib.ActiveCamera;
import com.pridebex.androidlib.PendingLocalNotification;
import com.pridebex.androidlib.TranscodingSession;
import com.pridebex.androidlib.UsedCamera;
import java.util.ArrayList;

public class PhoneAndroidService extends Service
{
	private NotificationManager notificationManager;
	private ArrayList<UsedCamera> usedCameras;

	static private ArrayList<CxCallData> cxCallData = new ArrayList<CxCallData>();

	public static boolean claimed_calls(Context _activity) {
		// Every access to the static cxCallData list must hold its lock.
		synchronized (cxCallData) {
			int i = 0;
			while (i < cxCallData.size() && (!cxCallData.get(i).claimed || cxCallData.get(i).released)) i++;
			return i < cxCallData.size();
		}
	}

	public static boolean soon_showing_incoming_call_ui(Context _activity)
	{
		synchronized (cxCallData) {
			int i = 0;
			while (i < cxCallData.size() && (!cxCallData.get(i).soon_showing_incoming_call_ui || cxCallData.get(i).released)) i++;
			return i < cxCallData.size();
		}
	}

	private Handler mHandler;
	private Notification notif;
	public boolean shown_locked;
	public int gsm_use;
	public boolean forms;
	public boolean registrationStateUp;

	public void update_notif()
	{
		mHandler.post(update_notif_runnable);
	}

	private ArrayList<PendingLocalNotification> pendingLocalNotifications;
	private ArrayList<PendingLocalNotification> presentedLocalNotifications;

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
		stopForegroundCompat(1);
		// cancelAll also removes notification 1, so it is posted again from notif right after.
		notificationManager.cancelAll();

		notificationManager.notify(null, 1, notif);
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

	private ArrayList<TranscodingSession> transcodingSessions;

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

	private ArrayList <ActiveCamera> activeCameras;

	// true for every camera that is not facing back
	private boolean cameraFacingFront(String cameraId)
	{
		// The camera2 API, which supplies CameraManager, is used from API 21. Older versions use
		// android.hardware.Camera with a numeric id.
		int iOSVal = Integer.parseInt(Build.VERSION.SDK);

		if (iOSVal >= 21)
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

	private boolean camerasBlanked;
	private boolean camerasPaused;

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

	private boolean startCamera(String id, int width, int height, boolean paused)
	{
		if (shown_locked || camerasPaused || (camerasBlanked && cameraFacingFront(id)))
			return true;
		int i;
		for (i = 0; i < activeCameras.size() && !activeCameras.get(i).id.equals(id); i++);
		if (i >= activeCameras.size())
		{
			ActiveCamera c = new ActiveCamera();
			if (Integer.parseInt(Build.VERSION.SDK) >= 21)
				c.cameraManager = (CameraManager)getSystemService(Context.CAMERA_SERVICE);
			c.id = id;
			if (cameraFacingFront(id))
				c.blankOutVideo(proximityNearby);
			activeCameras.add(c);
			return c.start(mHandler, width, height, paused, true);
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


	private boolean proximityNearby;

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
	private static void PrepareLocalNotification(Context context, Notification.Builder b, PendingLocalNotification pn, int type, String title, String body, String caller_from, String caller_to, String sound, String label_reply_or_decline, String label_accept, String label_decline, String confId)
	{					
		String contentTitle = title;
		String contentText = body;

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
		final int FLAG_ONE_SHOT_2 = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT;
		contentIntent = PendingIntent.getActivity(context, pn.id, mainActivityIntent, FLAG_ONE_SHOT_2);
		b.setContentIntent(contentIntent);
												   
		b.extend(new Notification.WearableExtender());
		if (Build.VERSION.SDK_INT >= 23)
			b.extend(new Notification.CarExtender());
		if (Build.VERSION.SDK_INT >= 26)
			b.setChannelId(context.getString(com.pridebex.myapps.R.string.app_name) + " events");

		if (label_accept != null && !label_accept.equals(""))
		{
			Intent actionIntent = new Intent(Intent.ACTION_MAIN).setClass(context, PhoneAndroidService.class);
			actionIntent.putExtra("NotificationRef", pn.ref != null ? pn.ref : "");
			if (confId != null && !confId.equals(""))
				actionIntent.putExtra("NotificationLink", confId);
			actionIntent.putExtra("NotificationAction", 4);
			actionIntent.setData(Uri.parse(mainActivityIntent.toUri(Intent.URI_INTENT_SCHEME)));

			final int FLAG_ONE_SHOT2 = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT;
			PendingIntent deleteIntent = PendingIntent.getActivity(context, pn.id, actionIntent, FLAG_ONE_SHOT2);
			b.setDeleteIntent(deleteIntent);
		}
		b.setNumber(0);
		b.setSmallIcon(com.pridebex.myapps.R.drawable.status_registered);
		b.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), com.pridebex.myapps.R.drawable.icon));
		
		b.setContentTitle(contentTitle);
		b.setContentText(contentText);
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
			final int INTENT_FLAG = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT;
			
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
			final int INTENT_FLAG = type != 4 && type != 6 ? (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT) : (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_ONE_SHOT);
			
			Notification.Action.Builder action = new Notification.Action.Builder(
					type == 1 ? com.pridebex.myapps.R.drawable.notification_action_hangup :
					type == 4 || type == 6 ? com.pridebex.myapps.R.drawable.notification_action_message :
					missed ? com.pridebex.myapps.R.drawable.notification_action_callback : com.pridebex.myapps.R.drawable.notification_action_check, 
					label_reply_or_decline,
					PendingIntent.getService(context, pn.id, actionIntent, INTENT_FLAG));

			if (type == 4 || type == 6)
			{
				RemoteInput.Builder remoteInput = new RemoteInput.Builder("com.pridebex.phoneandroid.REPLY").setLabel(label_reply_or_decline);
				action.addRemoteInput(remoteInput.build());
			}
														   
			b.addAction(action.build());
			
		}

		// CATEGORY_MISSED_CALL needs API 31. Below that, a missed call falls back to
		// CATEGORY_EVENT.
		b.setCategory(type == 1 ? Notification.CATEGORY_CALL : type == 4 || type == 6 ?  Notification.CATEGORY_MESSAGE : Build.VERSION.SDK_INT >= 31 && missed ? Notification.CATEGORY_MISSED_CALL : Notification.CATEGORY_EVENT);
		b.setVisibility(Notification.VISIBILITY_PUBLIC);
	}
}
