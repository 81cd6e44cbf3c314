/*
 * Robolectric tests of MyFirebaseMessagingService. A new token and a call push each start
 * PhoneAndroidService with extras, and the test hands that intent to a running service's
 * onStartCommand to check that it reaches the core. A call push also opens LauncherActivity, even
 * when the platform refuses the foreground start. With noPushAutostart set in config.json, neither
 * a token nor a push starts anything.
 */
package com.pridebex.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import com.google.firebase.messaging.RemoteMessage;
import com.pridebex.phoneandroid.AppTestBase;
import com.pridebex.phoneandroid.LauncherActivity;
import com.pridebex.phoneandroid.PhoneAndroidService;
import com.pridebex.phoneandroid.PushPayloadTest;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class MyFirebaseMessagingServiceTest extends AppTestBase {
	/**
	 * Builds a fresh service and runs its onCreate on each call, so no state is shared between
	 * calls.
	 */
	private static MyFirebaseMessagingService fcm() {
		return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
	}

	private static RemoteMessage message(String payloadData) {
		return message(payloadData, "high");
	}

	/**
	 * Builds the message from a Bundle with the keys of a delivered message: sender,
	 * google.priority, and the app's payloadData field that the service forwards unchanged.
	 */
	private static RemoteMessage message(String payloadData, String priority) {
		Bundle b = new Bundle();
		b.putString("from", "1234567890");
		b.putString("google.priority", priority);
		b.putString("payloadData", payloadData);
		return new RemoteMessage(b);
	}

	private Intent nextStartedService() {
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void newTokenStartsServiceWhichHandsItToCore() {
		PhoneAndroidService s = startForms();
		// Empties the record of services started by startForms, so the next entry comes from
		// onNewToken.
		while (nextStartedService() != null) {}
		fcm().onNewToken("fcm-token-1");
		Intent i = nextStartedService();
		assertEquals(PhoneAndroidService.class.getName(), i.getComponent().getClassName());
		assertEquals("", i.getStringExtra("GcmInstanceIDResult"));
		assertEquals("fcm-token-1", i.getStringExtra("GcmInstanceIDFcmToken"));
		s.onStartCommand(i, 0, 2);
		idle();
		// The core receives the token behind a fixed prefix in the PHONE/PUSH-TOKEN event.
		assertNotNull(String.valueOf(core()), coreCall("enqueueEvent(1, [PHONE/PUSH-TOKEN, 0046fcm-token-1])"));
	}

	@Test
	public void callPushStartsServiceAndLauncherThenReachesCore() throws Exception {
		// Stores a password with PushPayloadTest's helper, and payload() then builds a call
		// payload for it.
		PushPayloadTest.writePassword(app);
		String payload = PushPayloadTest.payload("call", "s4lt", "{\"confID\":\"c0ffee01\",\"e164\":\"4989123\"}");
		fcm().onMessageReceived(message(payload));
		Intent i = nextStartedService();
		assertEquals(PhoneAndroidService.class.getName(), i.getComponent().getClassName());
		assertEquals("", i.getStringExtra("GcmMessageReceived"));
		assertEquals(payload, i.getStringExtra("payloadData"));
		// The launcher is started by the message handler itself, before any service has handled
		// the intent.
		assertEquals(LauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// The forms session starts only after the push was received, and the intent is handed to
		// that service afterwards.
		PhoneAndroidService s = startForms();
		s.onStartCommand(i, 0, 2);
		idle();
		assertNotNull(String.valueOf(core()), coreCall("enqueueEvent(1, [PHONE/PUSH-NOTIFICATION, ])"));
	}

	@Test
	public void normalPriorityCallPushRefusedAForegroundStartStillOpensTheLauncher() throws Exception {
		PushPayloadTest.writePassword(app);
		MyFirebaseMessagingService fcm = fcm();
		// Android 12 and later refuse a foreground start to a message that is not high priority
		ReflectionHelpers.setField(ContextWrapper.class, fcm, "mBase", new ContextWrapper(fcm.getBaseContext()) {
			@Override
			public ComponentName startForegroundService(Intent service) {
				throw new ForegroundServiceStartNotAllowedException("not allowed in the background");
			}
		});
		fcm.onMessageReceived(message(PushPayloadTest.payload("call", "s4lt", "{\"confID\":\"c0ffee01\",\"e164\":\"4989123\"}"), "normal"));
		// The throwing base context records no started service, so null here shows that no other
		// start path was taken.
		assertNull(nextStartedService());
		assertEquals(LauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tokenAndPushStartNothingWithoutPushAutostart() throws Exception {
		File config = new File(app.getFilesDir(), "config.json");
		Files.write(config.toPath(), "{\"noPushAutostart\":{\"value\":\"true\"}}".getBytes(StandardCharsets.UTF_8));
		try {
			MyFirebaseMessagingService fcm = fcm();
			fcm.onNewToken("fcm-token-1");
			// A bare payload is enough, because the setting must stop the service before the
			// payload matters.
			fcm.onMessageReceived(message("{\"type\":\"call\"}"));
			assertNull(nextStartedService());
			assertNull(shadowOf(app).getNextStartedActivity());
		}
		finally {
			config.delete();
		}
	}
}
