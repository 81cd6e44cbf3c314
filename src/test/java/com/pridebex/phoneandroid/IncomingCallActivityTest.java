/*
 * Tests the incoming-call screen. When the service is told of a new call while the keyguard is
 * locked, it starts IncomingCallActivity, which shows the caller's details over the lock screen
 * and holds a wake lock. Answering or declining is done by dragging a SlidingTab handle; the
 * screen then finishes and sends an intent that the manifest routes to PhoneAndroidActivity, which
 * passes the choice to the core as event 19 for answering or 20 for declining. ringLocked sets the
 * service field, which later tests use to report further events on the same call.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

public class IncomingCallActivityTest extends AppTestBase {
	/**
	 * Service started by ringLocked, kept so a test can report more events on the same call.
	 */
	private PhoneAndroidService service;

	/** The core reports a call while the keyguard is locked; the screen is built from the intent the service started. */
	private ActivityController<IncomingCallActivity> ringLocked() {
		service = startForms();
		// Restricted input mode makes the shadow keyguard count as locked.
		shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		// The call id "u1" is what the enqueueEvent assertions expect back from the core.
		service.forms_cx_report_new_incoming_call(0, "u1", "0891234", "Alice", "0711", "0899", 0);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(IncomingCallActivity.class.getName(), i.getComponent().getClassName());
		ActivityController<IncomingCallActivity> c = Robolectric.buildActivity(IncomingCallActivity.class, i).setup();
		idle();
		return c;
	}

	private static String text(IncomingCallActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Drags the slider from one x to another at mid height, as a finger does. */
	private static void slide(SlidingTab t, float fromX, float toX) {
		// All four events share one downTime and are 10 ms apart; a move to the midpoint comes
		// between down and up, as in a real drag.
		long now = SystemClock.uptimeMillis();
		float y = t.getHeight() / 2f;
		t.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
		t.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		t.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, toX, y, 0));
		t.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, toX, y, 0));
	}

	private static SlidingTab slider(IncomingCallActivity a) {
		return (SlidingTab) a.findViewById(com.pridebex.myapps.R.id.incoming_call_accept_reject);
	}

	/** Slides the left (answer) handle to the right end. */
	private static void slideLeftHandle(IncomingCallActivity a) {
		SlidingTab t = slider(a);
		// For a 400 by 80 slider the drag runs from x=40 to x=360, half a height in from each
		// edge.
		slide(t, t.getHeight() / 2f, t.getWidth() - t.getHeight() / 2f);
	}

	/** Slides the right (decline) handle to the left end. */
	private static void slideRightHandle(IncomingCallActivity a) {
		SlidingTab t = slider(a);
		// The same span as for the left handle, run from right to left: for 400 by 80, from x=360
		// to x=40.
		slide(t, t.getWidth() - t.getHeight() / 2f, t.getHeight() / 2f);
	}

	/** The intent the screen sent reaches the activity the manifest gives it to, which is then built with it. */
	private ActivityController<PhoneAndroidActivity> deliver(Intent sent) {
		// Resolves the intent as Android would, so the test fails if the manifest gives this
		// action to another activity.
		ResolveInfo ri = app.getPackageManager().resolveActivity(sent, 0);
		assertNotNull("no activity for " + sent, ri);
		assertEquals(PhoneAndroidActivity.class.getName(), ri.activityInfo.name);
		ActivityController<PhoneAndroidActivity> c = Robolectric.buildActivity(PhoneAndroidActivity.class, sent).setup();
		idle();
		return c;
	}

	@Test
	public void ringingCallIsShownOverTheKeyguard() {
		IncomingCallActivity a = ringLocked().get();
		// The caller's name is shown followed by the app name in parentheses.
		assertEquals("Alice (" + a.getString(R.string.app_name) + ")", text(a, com.pridebex.myapps.R.id.incoming_call_name));
		assertEquals("0891234", text(a, com.pridebex.myapps.R.id.incoming_call_number));
		assertEquals("0711", text(a, com.pridebex.myapps.R.id.incoming_call_transfer));
		assertEquals("0899", text(a, com.pridebex.myapps.R.id.incoming_call_called));
		// FLAG_SHOW_WHEN_LOCKED puts the window over the keyguard, and the latest wake lock must
		// still be held while the call rings.
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(a.isFinishing());
	}

	@Test
	public void slidingToAnswerAnswersTheCallInTheCore() {
		IncomingCallActivity a = ringLocked().get();
		slideLeftHandle(a);
		assertTrue(a.isFinishing());
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_ANSWER, sent.getAction());
		// setPackage limits the answer intent to this app.
		assertEquals(app.getPackageName(), sent.getPackage());
		deliver(sent);
		assertNotNull(String.valueOf(core()), coreCall("enqueueEvent(19, [u1])"));
		// Only the answer may reach the core; no decline event for the same call.
		assertNull(coreCall("enqueueEvent(20,"));
	}

	@Test
	public void slidingToDeclineEndsTheCallInTheCore() {
		IncomingCallActivity a = ringLocked().get();
		slideRightHandle(a);
		assertTrue(a.isFinishing());
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(IncomingCallActivity.ACTION_DECLINE, sent.getAction());
		deliver(sent);
		assertNotNull(String.valueOf(core()), coreCall("enqueueEvent(20, [u1, 0])"));
		assertNull(coreCall("enqueueEvent(19,"));
	}

	@Test
	public void aRepeatedAnswerIsIgnored() {
		IncomingCallActivity a = ringLocked().get();
		slideLeftHandle(a);
		Intent sent = shadowOf(a).getNextStartedActivity();
		// The same answer intent arriving a second time through newIntent must not enqueue a
		// second answer.
		deliver(sent).newIntent(new Intent(sent));
		int answers = 0;
		for (String c : core()) if (c.startsWith("enqueueEvent(19,")) answers++;
		assertEquals(1, answers);
	}

	@Test
	public void anIntentWithoutExtrasClosesTheScreen() {
		ActivityController<IncomingCallActivity> c = ringLocked();
		// the call connects: the service brings the screen to front without extras
		service.forms_cx_report_outgoing_call_connected(0, "u1");
		Intent i = shadowOf(app).getNextStartedActivity();
		// The connected report restarts the screen with no extras, which the screen takes as a
		// request to close.
		assertNull(i.getExtras());
		c.newIntent(i);
		assertTrue(c.get().isFinishing());
		// and a screen no longer open is not shown again by it
		assertTrue(Robolectric.buildActivity(IncomingCallActivity.class, i).setup().get().isFinishing());
	}
}
