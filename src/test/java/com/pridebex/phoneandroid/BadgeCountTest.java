/*
 * Checks how badge counts set under string refs are summed into the status notification: its
 * number, its small icon chosen by the total, and its text joined from each ref's text.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import com.pridebex.myapps.R;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

public class BadgeCountTest extends AppTestBase {
	private PhoneAndroidService s;

	@Before
	public void startWithActivity() {
		ShadowSettings.setCanDrawOverlays(true);
		s = startForms();
		Robolectric.buildActivity(PhoneAndroidActivity.class).setup();
		idle();
	}

	private Notification status() {
		// The status notification is the one posted with id 1 and no tag; null if none is posted.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(null, 1);
	}

	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void badgeCountsSummedIntoStatusNotification() {
		s.forms_set_badge_count(0, "chat:anna", 2, "2 messages");
		s.forms_set_badge_count(0, "call:bob", 1, "1 missed call");
		idle();
		Notification n = status();
		assertEquals(3, n.number);
		assertEquals(R.drawable.status_missed_3, n.getSmallIcon().getResId());
		// Counts 2 + 1 give number 3. Texts are joined in the order the refs were first set, with
		// " ," between them.
		assertEquals("2 messages ,1 missed call", text(n));
	}

	@Test
	public void badgeUpdatedAndClearedByRef() {
		s.forms_set_badge_count(0, "chat:anna", 2, "2 messages");
		s.forms_set_badge_count(0, "call:bob", 1, "1 missed call");
		// Setting an existing ref again replaces its count and text in place: 5 + 1 gives 6, and
		// the chat text stays first.
		s.forms_set_badge_count(0, "chat:anna", 5, "5 messages");
		idle();
		assertEquals(6, status().number);
		assertEquals(R.drawable.status_missed_5plus, status().getSmallIcon().getResId());
		assertEquals("5 messages ,1 missed call", text(status()));

		// A count of 0 under the ref prefix "chat:" removes the chat entry, leaving only the
		// call's 1.
		s.forms_set_badge_count(0, "chat:", 0, "");
		idle();
		assertEquals(1, status().number);
		assertEquals(R.drawable.status_missed_1, status().getSmallIcon().getResId());
		assertEquals("1 missed call", text(status()));
	}
}
