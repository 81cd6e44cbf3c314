package com.pridebex.phoneandroid;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.view.WindowManager;
import com.pridebex.androidilib.JsonIo;
import com.pridebex.androidlib.ActiveCamera;
import com.pridebex.androidlib.UsedCamera;
import java.util.ArrayList;

public class PhoneAndroidService extends Service {

	private int displayRotation;
	private int contactsSearchChunkSize = 100;
	public boolean screen_capture_started;
	public boolean connInfoUp;
	public boolean connInfoStandby;
	public String connInfoCur;
	public String connInfoPri;
	public String connInfoSec;
	public String connInfoMaster;
	private Handler mHandler;
	private Runnable restart_media_projection_runnable;
	private ArrayList<UsedCamera> usedCameras;
	private ArrayList<ActiveCamera> activeCameras;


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
			CameraManager ms = ((CameraManager) getSystemService(Context.CAMERA_SERVICE));
			// If any camera query throws, reporting stops there; cameras already reported stay
			// reported and the rest are skipped silently.
			try {
				String[] cameras = ms.getCameraIdList();
				// report external webcams
				for (int i = 0; i < cameras.length; i++) {
					CameraCharacteristics camera = ms.getCameraCharacteristics(cameras[i]);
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
					CameraCharacteristics camera = ms.getCameraCharacteristics(cameras[i]);
					if (camera.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
						forms_event_webcam_added(cameras[i], true, camera.get(CameraCharacteristics.SENSOR_ORIENTATION), context);
					}
				}
				// report rear face cameras
				for (int i = 0; i < cameras.length; i++) {
					CameraCharacteristics camera = ms.getCameraCharacteristics(cameras[i]);
					if (camera.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
						forms_event_webcam_added(cameras[i], false, camera.get(CameraCharacteristics.SENSOR_ORIENTATION), context);
					}
				}
			} catch (CameraAccessException | IllegalArgumentException e1) {
			}
		}
		else if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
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


	/*
	 * screen capture
	 */

	private MediaProjection mediaProjection;
	private ImageReader imageReader;
	private VirtualDisplay virtualDisplay;
	private OrientationChangeCallback orientationChangeCallback;
	private ImageAvailableListener imageAvailableListener;
	private MediaProjectionStopCallback mediaProjectionStopCallback;
	private VirtualDisplayStateCallback virtualDisplayStateCallback;
	private Notification notif;

	private long lastCaptureTime;

	private void createVirtualDisplay() {
		lastCaptureTime = System.currentTimeMillis();

		// The reader matches the full physical display size and holds at most one image at a time.
		imageReader = ImageReader.newInstance(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels, 1, 1);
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
			if (Build.VERSION.SDK_INT >= 34) {
				startForegroundCompat(1, notif);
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
		if (Build.VERSION.SDK_INT >= 34) {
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

	private ArrayList<ContactsSearchData> contactsSearchQueue;
	private int contactsSearchResults;

	public void forms_contacts_search(int event_id, String context, String pattern) {
		ContactsSearchData data = new ContactsSearchData();
		// Event 13 marks a search result; lookups use 15, matching the type chosen in
		// forms_event_contacts_search_result.
		data.resultEvent = 13;
		data.state = 0;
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
		data.state = 1;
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
}
