/*
 * Checks the forms property that opens the system settings screen for the app's events
 * notification channel, and what happens when no activity can take that screen.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import org.junit.Test;

public class AutostartSettingsTest extends AppTestBase {
	private Intent nextStartedActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void autostartPropertyOpensEventsChannelSettings() {
		PhoneAndroidService s = startForms();
		// Drains activities started during start-up so the next one read comes from the property.
		while (nextStartedActivity() != null) {}
		s.forms_set_forms_property(0, "FORMS/START-AUTOSTART-SETTINGS-APP", "1");
		Intent i = nextStartedActivity();
		assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, i.getAction());
		assertEquals("com.pridebex.myapps", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
		assertEquals("MyApps events", i.getStringExtra(Settings.EXTRA_CHANNEL_ID));
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// The channel named in the intent has been created by this point.
		assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("MyApps events"));
	}

	@Test
	public void withoutSettingsScreenNothingOpensAndNameIsEmpty() {
		PhoneAndroidService s = startForms();
		while (nextStartedActivity() != null) {}
		// With activity checking on, Robolectric refuses intents that no declared activity
		// resolves, so the settings intent has no target here. The property call must then start
		// nothing and not throw.
		shadowOf(app).checkActivities(true);
		assertEquals("", s.autostartSettingsAppName());
		s.forms_set_forms_property(0, "FORMS/START-AUTOSTART-SETTINGS-APP", "1");
		assertNull(nextStartedActivity());
	}
}
