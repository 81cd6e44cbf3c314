/*
 * Robolectric tests of the service's status notification, both read back as notification id 1 from
 * the notification manager's shadow. One starts the service and checks the notification's channel,
 * icon and foreground role. The other puts audio in communication mode before the activity starts
 * and expects the notification text to become a restart warning.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StatusNotificationTest extends AppTestBase {
	@Test
	public void statusNotificationIsShownWithItsIconAtServiceStart() {
		PhoneAndroidService s = startService();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(1);
		assertNotNull(n);
		// The channel id is the app name plus " status", and the channel itself must also be
		// registered.
		String channel = app.getString(com.pridebex.myapps.R.string.app_name) + " status";
		assertEquals(channel, n.getChannelId());
		assertNotNull(nm.getNotificationChannel(channel));
		int icon = n.getSmallIcon().getResId();
		// The entry name is the failure message, so a failing run shows which icon was used.
		assertTrue(app.getResources().getResourceEntryName(icon), app.getResources().getResourceEntryName(icon).startsWith("status_"));
		assertNotNull(n.getSmallIcon().loadDrawable(app));
		// The posted notification must be the same id 1 the service was put in the foreground
		// with.
		assertEquals(1, shadowOf(s).getLastForegroundNotificationId());
	}

	@Test
	public void audioLeftInCommunicationWarnsOfARestart() {
		startForms();
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_COMMUNICATION);
		// The mode is set first so the activity already finds audio in communication when it is
		// set up.
		Robolectric.buildActivity(PhoneAndroidActivity.class).setup();
		idle();
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		// The comparison is exact, trailing space included.
		assertEquals("Smartphone restart needed if incoming calls do not ring ! ", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
