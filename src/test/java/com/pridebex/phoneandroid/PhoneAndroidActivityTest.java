/*
 * Tests the main screen activity against a started service: web UI loading, notification taps, tel
 * and sip dial intents, the microphone permission request, screen-capture consent and headset
 * reports. screen() builds and sets up the activity, webView() takes the first child of the main
 * layout, and count() counts the core calls that contain every given fragment. The screen-capture
 * tests fake the system consent result with grantedProjection(), whose proxy records each
 * projection method called, and find the virtual display by its name.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.Display;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

public class PhoneAndroidActivityTest extends AppTestBase {
	/**
	 * Loopback web server address the tests report as coming from the core.
	 */
	private static final String URL = "http://127.0.0.1:8080/";

	private static ActivityController<PhoneAndroidActivity> screen(Intent intent) {
		return Robolectric.buildActivity(PhoneAndroidActivity.class, intent).setup();
	}

	private PhoneAndroidActivity screen() {
		return screen(new Intent(app, PhoneAndroidActivity.class)).get();
	}

	private static WebView webView(Activity a) {
		// Relies on the web view being the first child of main_layout; a layout that puts another
		// view before it breaks every web UI test here.
		return (WebView) ((ViewGroup) a.findViewById(com.pridebex.myapps.R.id.main_layout)).getChildAt(0);
	}

	/**
	 * A call counts only if it contains every part; with no parts every core call counts, because
	 * all starts true.
	 */
	private static int count(String... parts) {
		int n = 0;
		for (String c : core()) {
			boolean all = true;
			for (String p : parts) all &= c.contains(p);
			if (all) n++;
		}
		return n;
	}

	@Test
	public void webUiLoadsWhenCoreReportsWebServer() {
		PhoneAndroidService s = startForms();
		PhoneAndroidActivity a = screen();
		// Before the core reports its web server, the view has loaded nothing.
		assertNull(shadowOf(webView(a)).getLastLoadedUrl());
		s.forms_webserver_started(0, URL, "TestAgent/1", URL, "");
		idle();
		assertEquals(URL, shadowOf(webView(a)).getLastLoadedUrl());
		assertEquals("TestAgent/1", webView(a).getSettings().getUserAgentString());
	}

	@Test
	public void screenCreatedAfterWebServerStartedLoadsItself() {
		PhoneAndroidService s = startForms();
		s.forms_webserver_started(0, URL, "TestAgent/1", URL, "");
		// Here the report comes before the screen exists, so the screen has to pick the URL up
		// while it is created.
		PhoneAndroidActivity a = screen();
		assertEquals(URL, shadowOf(webView(a)).getLastLoadedUrl());
	}

	@Test
	public void statusNotificationTapAsksForOverlayPermission() {
		// no permission request of the screen's own in the way
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		startForms();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 1 is taken as the status notification; the screen-capture test expects the same id
		// for the foreground notification.
		Notification status = shadowOf(nm).getNotification(1);
		Intent tap = shadowOf(status.contentIntent).getSavedIntent();
		PhoneAndroidActivity a = screen(tap).get();
		ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
		assertEquals(5, request.requestCode);
	}

	@Test
	public void localNotificationTapOpensItsLink() {
		PhoneAndroidService s = startForms();
		s.forms_webserver_started(0, URL, "TestAgent/1", URL, "");
		// The local notification links to chat/7; tapping it must send that link as event 38,
		// report the ref r1 as event 0 and remove the notification.
		s.forms_add_local_notification(0, "r1", 0, "Title", "Body", "", "", "", "", "", "", "chat/7");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = null;
		// Found by tag among the active notifications, since the test does not fix its id.
		for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
			if ("r1".equals(sbn.getTag())) n = sbn.getNotification();
		}
		ActivityController<PhoneAndroidActivity> c = screen(new Intent(app, PhoneAndroidActivity.class));
		// newIntent delivers the tap to a screen that is already running.
		c.newIntent(shadowOf(n.contentIntent).getSavedIntent());
		assertNotNull(String.valueOf(core()), coreCall("enqueueEvent(38, [chat/7])"));
		assertNotNull(coreCall("enqueueEvent(0, [r1])"));
		for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
			assertFalse("r1".equals(sbn.getTag()));
		}
	}

	@Test
	public void telAddressIsDialledOncePerReset() {
		startForms();
		Intent tel = new Intent(app, PhoneAndroidActivity.class).setData(Uri.parse("tel:0301234567"));
		ActivityController<PhoneAndroidActivity> c = screen(tel);
		// Pause, resume and the same intent again must not redial, so the count stays at one.
		c.pause().resume();
		c.newIntent(tel);
		assertEquals(1, count("PHONE/DIAL-NUMBER"));
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN, tel.getData())).setup().get();
		// Creating the launcher with the tel data clears outgoingCallIntentChecked on the running
		// screen, so the intent the launcher starts dials again and the count reaches two.
		assertFalse(c.get().outgoingCallIntentChecked);
		c.newIntent(shadowOf(launcher).getNextStartedActivity());
		assertEquals(2, count("PHONE/DIAL-NUMBER"));
	}

	@Test
	public void sipAddressFromDialerEndsInCoreDialSipEvent() {
		startForms();
		screen(new Intent(app, PhoneAndroidActivity.class).setData(Uri.parse("sip:alice@example.com")));
		// The sip: scheme is dropped from the address in DIAL-SIP, and no DIAL-NUMBER may be sent
		// as well.
		assertNotNull(String.valueOf(core()), coreCall("enqueueEvent(1, [PHONE/DIAL-SIP, alice@example.com"));
		assertEquals(0, count("PHONE/DIAL-NUMBER"));
	}

	@Test
	public void missingMicrophonePermissionIsRequestedAndHeldUntilResult() {
		// With RECORD_AUDIO denied, setup must request it and keep the static
		// requestingPermissions set until the result comes in.
		shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
		startForms();
		PhoneAndroidActivity a = screen();
		ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
		assertTrue(PhoneAndroidActivity.requestingPermissions);
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// A zero-filled result array means every entry is PERMISSION_GRANTED, whose value is 0.
		a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
		assertFalse(PhoneAndroidActivity.requestingPermissions);
	}

	/**
	 * Names of the IMediaProjection methods the fake projection received, in call order; the
	 * consent test looks for start.
	 */
	private final List<String> projectionCalls = new ArrayList<>();

	/** The result the system's consent screen gives back: the token of a granted projection. */
	private Intent grantedProjection() {
		// The proxy answers methods returning boolean with false, int with 0 and anything else
		// with null, and records each method name.
		IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
				new Class<?>[] { IMediaProjection.class }, (p, m, args) -> {
					projectionCalls.add(m.getName());
					Class<?> r = m.getReturnType();
					return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : null;
				});
		// The binder returns the proxy from queryLocalInterface, so an asInterface lookup on the
		// token yields the fake projection in the same process.
		Binder token = new Binder() {
			@Override
			public IInterface queryLocalInterface(String descriptor) {
				return projection;
			}
		};
		Bundle extras = new Bundle();
		extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
		return new Intent().putExtras(extras);
	}

	private Display captureDisplay() {
		DisplayManager dm = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
		// Matched by a display name ending in Screen Capture; null means no capture display
		// exists.
		for (Display d : dm.getDisplays()) if (d.getName().endsWith("Screen Capture")) return d;
		return null;
	}

	@Test
	public void screenCaptureConsentStartsProjectionAndVirtualDisplay() {
		PhoneAndroidService s = startForms();
		PhoneAndroidActivity a = screen();
		s.forms_start_screen_capture(1);
		idle();
		ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		Intent consent = ((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
		// Only the component is compared: the request must open the same activity the system's own
		// consent intent targets.
		assertEquals(consent.getComponent(), request.intent.getComponent());
		Intent data = grantedProjection();
		// A granted result must be stored on the activity, start the projection, create the
		// capture display and leave the foreground notification at id 1.
		shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, data);
		idle();
		assertEquals(Activity.RESULT_OK, a.screenCaptureCode);
		assertEquals(data, a.screenCaptureData);
		assertTrue(projectionCalls.toString(), projectionCalls.contains("start"));
		assertNotNull(captureDisplay());
		assertEquals(1, shadowOf(s).getLastForegroundNotificationId());
	}

	@Test
	public void screenCaptureRefusedStartsNothing() {
		PhoneAndroidService s = startForms();
		PhoneAndroidActivity a = screen();
		s.forms_start_screen_capture(1);
		idle();
		// A cancelled result with no data must leave screenCaptureCode at 0 and create no display.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(0, a.screenCaptureCode);
		assertNull(captureDisplay());
	}

	@Test
	public void headsetPlugIsReportedThroughTheScreen() {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		// The adapter hands this headset to any HEADSET profile proxy request, so the screen sees
		// its connected devices.
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
		startForms();
		screen();
		// Cleared so that the asserted core calls come only from the connection changes below.
		ShadowLog.clear();
		shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
		shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
		// Advances the main looper by one second so the connection-state broadcast and any delayed
		// handling run before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotNull(String.valueOf(core()), coreCall("enqueueEvent(1, [DSP/HEADSET-PLUGGED, 1])"));
		shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_DISCONNECTED);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotNull(String.valueOf(core()), coreCall("enqueueEvent(1, [DSP/HEADSET-PLUGGED, 0])"));
	}
}
