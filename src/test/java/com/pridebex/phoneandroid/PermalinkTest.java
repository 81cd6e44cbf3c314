/*
 * Checks that links reach the core as event 38 with only their path, whether the link uses the
 * bare app-id host or the config host with the app id as the first path segment, and with percent
 * escapes decoded. open() builds the commands activity with a VIEW intent and passes the service
 * start it records to onStartCommand, the route a link takes on a device. The dismiss test sends a
 * local notification's delete intent through the same route and expects the notification's link
 * with decision=no appended.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import com.pridebex.androidlib.CommandsActivity;
import java.util.Collections;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Links that reach the core as event 38: deep links and the answer of a dismissed notification. */
public class PermalinkTest extends AppTestBase {
	@Test
	public void deepLinkArrivesWhole() {
		PhoneAndroidService s = startForms();
		open(s, "http://com.pridebex.myapps/abc");
		s.forms_webserver_started(0, "", "", "", "");
		idle();
		// The first link is opened before the web server is reported started; the assertion
		// requires it to reach the core exactly once after the start, neither dropped nor
		// repeated.
		assertEquals(core().toString(), 1, Collections.frequency(core(), "enqueueEvent(38, [abc])"));
		open(s, "https://config.pridebex.com/com.pridebex.myapps/x");
		open(s, "http://com.pridebex.myapps/a");
		assertTrue(core().toString(), core().contains("enqueueEvent(38, [x])"));
		assertTrue(core().toString(), core().contains("enqueueEvent(38, [a])"));
		open(s, "https://com.pridebex.myapps/dial/%2B49301234567");
		// %2B must arrive decoded as +.
		assertTrue(core().toString(), core().contains("enqueueEvent(38, [dial/+49301234567])"));
	}

	@Test
	public void dismissedNotificationAnswersNo() throws Exception {
		PhoneAndroidService s = startForms();
		s.forms_webserver_started(0, "", "", "", "");
		// The notification carries Yes and No answers and a link; dismissing it must answer with
		// that link plus ?decision=no.
		s.forms_add_local_notification(0, "ref1", 2, "Title", "Body", "", "", "", "", "Yes", "No", "https://example.com/l");
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("ref1", 6);
		// Cleared so that the next started service is the one the delete intent starts.
		shadowOf(app).clearStartedServices();
		n.deleteIntent.send();
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		s.onStartCommand(started, 0, 2);
		idle();
		assertTrue(core().toString(), core().contains("enqueueEvent(38, [https://example.com/l?decision=no])"));
	}

	/** Opens the link as the browser does: CommandsActivity hands it to the service. */
	private void open(PhoneAndroidService s, String link) {
		shadowOf(app).clearStartedServices();
		Robolectric.buildActivity(CommandsActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create();
		// Robolectric records started services without running them, so the recorded intent is
		// handed to onStartCommand by hand, then the main looper is idled.
		s.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		idle();
	}
}
