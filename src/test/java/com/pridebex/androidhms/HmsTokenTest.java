/*
 * Robolectric tests of how MyHmsMessageService hands a push token to the core. A fetched token
 * must reach the core as a PHONE/PUSH-TOKEN event. onNewToken must start PhoneAndroidService with
 * extras that its onStartCommand forwards, and it must start nothing when config.json sets
 * noPushAutostart. The service's static fetching flag is read by reflection and reset before each
 * test.
 */
package com.pridebex.androidhms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.pridebex.phoneandroid.AppTestBase;
import com.pridebex.phoneandroid.PhoneAndroidService;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class HmsTokenTest extends AppTestBase {
	/**
	 * Static AtomicBoolean that stays true while a token fetch runs; the tests poll it and clear
	 * it.
	 */
	private final AtomicBoolean fetching = ReflectionHelpers.getStaticField(MyHmsMessageService.class, "fetching");

	/** A fetch of an earlier test may have ended with its main looper before handing its token over. */
	@Before
	public void noFetchRunning() {
		fetching.set(false);
	}

	private Intent nextStartedService() {
		// Robolectric's record of started services; each call removes and returns the oldest
		// entry, or null when none are left.
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void hmsTokenReachesCoreAsPushToken() throws Exception {
		startForms();
		MyHmsMessageService.hmsGetToken();
		String call = null;
		// The fetch ends asynchronously, so this polls up to 200 times with 50 ms sleeps (about 10
		// s), running the main looper each time, and matches only the start of the event.
		for (int i = 0; i < 200 && (call = coreCall("enqueueEvent(1, [PHONE/PUSH-TOKEN, 004b100000000:")) == null; i++) {
			idle();
			Thread.sleep(50);
		}
		assertNotNull(String.valueOf(core()), call);
	}

	@Test
	public void newHmsTokenStartsServiceWhichHandsItToCore() throws Exception {
		PhoneAndroidService s = startForms();
		// the fetch that the forms session started hands its token over first
		for (int i = 0; i < 200 && fetching.get(); i++) {
			idle();
			Thread.sleep(50);
		}
		// Empties the record of services started by startForms, so the next entry can only come
		// from onNewToken.
		while (nextStartedService() != null) {}
		Robolectric.buildService(MyHmsMessageService.class).create().get().onNewToken("hms-token-1");
		Intent i = nextStartedService();
		assertEquals(PhoneAndroidService.class.getName(), i.getComponent().getClassName());
		assertEquals("", i.getStringExtra("GcmInstanceIDResult"));
		assertEquals("hms-token-1", i.getStringExtra("GcmInstanceIDHmsToken"));
		// Hands the intent to the running service as the system would, with start id 2.
		s.onStartCommand(i, 0, 2);
		idle();
		assertNotNull(String.valueOf(core()), coreCall("enqueueEvent(1, [PHONE/PUSH-TOKEN, 004bhms-token-1])"));
	}

	@Test
	public void newHmsTokenStartsNothingWithoutPushAutostart() throws Exception {
		File config = new File(app.getFilesDir(), "config.json");
		// Written into the files dir before the service is built; the finally block deletes it so
		// later tests run without this setting.
		Files.write(config.toPath(), "{\"noPushAutostart\":{\"value\":\"true\"}}".getBytes(StandardCharsets.UTF_8));
		try {
			Robolectric.buildService(MyHmsMessageService.class).create().get().onNewToken("hms-token-1");
			assertNull(nextStartedService());
		}
		finally {
			config.delete();
		}
	}
}
