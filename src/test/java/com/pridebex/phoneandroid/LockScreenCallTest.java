/*
 * Tests incoming calls while the keyguard is locked. A caller update from the core must reach the
 * IncomingCallActivity already on screen through a new intent. When the app's telecom phone
 * account is enabled, calls go to Telecom only and no activity is started.
 * nextIncomingCallActivity drains the started-activity queue up to the first intent for the
 * incoming-call screen.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.widget.TextView;
import com.pridebex.androidlib.MyConnectionService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LockScreenCallTest extends AppTestBase {
	@Test
	public void callerUpdateReachesLockScreen() {
		PhoneAndroidService s = startForms();
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		s.forms_cx_report_new_incoming_call(1, "X", "123", "Alice", null, null, 0);
		idle();
		ActivityController<IncomingCallActivity> screen = Robolectric.buildActivity(IncomingCallActivity.class, nextIncomingCallActivity()).setup();
		// new String("X") gives an equal but distinct string, so the update must match the call by
		// value, not by identity.
		s.forms_cx_report_call_updated(1, new String("X"), "456", "Bob", null, null, 0);
		screen.newIntent(nextIncomingCallActivity());
		// The updated caller replaces the first one: new name with the app name in parentheses,
		// and the new number.
		assertEquals("Bob (MyApps)", ((TextView) screen.get().findViewById(com.pridebex.myapps.R.id.incoming_call_name)).getText().toString());
		assertEquals("456", ((TextView) screen.get().findViewById(com.pridebex.myapps.R.id.incoming_call_number)).getText().toString());
	}

	@Test
	public void callsOnAnEnabledAccountGoToTheSystemOnly() {
		PhoneAndroidService s = startForms();
		TelecomManager tm = (TelecomManager) app.getSystemService(Context.TELECOM_SERVICE);
		PhoneAccountHandle account = new PhoneAccountHandle(new ComponentName(app, MyConnectionService.class), app.getString(R.string.app_name));
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		// Empties the queue so the last assertion sees only activities started by the two calls.
		while (shadowOf(app).getNextStartedActivity() != null) {}
		// Telecom keeps an account enabled when the app registers it again; the shadow does not
		shadowOf(tm).enablePhoneAccount(account, true);
		s.forms_cx_report_new_incoming_call(1, "X", "123", "Alice", null, null, 0);
		shadowOf(tm).enablePhoneAccount(account, true);
		s.forms_cx_report_new_incoming_call(1, "Y", "456", "Bob", null, null, 0);
		idle();
		// Both calls are added to Telecom as incoming calls.
		assertEquals(2, shadowOf(tm).getAllIncomingCalls().size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private Intent nextIncomingCallActivity() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(IncomingCallActivity.class.getName())) return i;
		throw new AssertionError("IncomingCallActivity not started");
	}
}
