package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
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
		s.forms_cx_report_call_updated(1, new String("X"), "456", "Bob", null, null, 0);
		screen.newIntent(nextIncomingCallActivity());
		assertEquals("Bob (MyApps)", ((TextView) screen.get().findViewById(com.pridebex.myapps.R.id.incoming_call_name)).getText().toString());
		assertEquals("456", ((TextView) screen.get().findViewById(com.pridebex.myapps.R.id.incoming_call_number)).getText().toString());
	}

	private Intent nextIncomingCallActivity() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(IncomingCallActivity.class.getName())) return i;
		throw new AssertionError("IncomingCallActivity not started");
	}
}
