/*
 * Drives the service through forms property sets and checks two things: the mobility XML it hands
 * to the core as enqueueEvent calls, and the dial intents it starts. Each test begins with
 * start(), which fixes the registration state and drains the start-up registration checks, so
 * later assertions see only calls the test causes. mobility() then keeps the recorded core calls
 * that begin with the MOBILITY prefix. The tests cover no-media-call toggling, callback and
 * callthrough dialling, direct dialling while unregistered, and a refused call permission.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MobilityXmlTest extends AppTestBase {
	/**
	 * Shared head of every mobility event as a core call string; the XML body and the closing "])"
	 * follow it.
	 */
	private static final String MOBILITY = "enqueueEvent(1, [PHONE/PBX-PRIDEBEX-DATA-MOBILITY, ";

	/**
	 * The service with the main screen up, its registration in the given state as the core reports
	 * it and the start-up registration checks confirmed (each confirm may send the next check);
	 * the core log starts empty.
	 */
	private PhoneAndroidService start(boolean registered) {
		PhoneAndroidService s = startForms();
		Robolectric.buildActivity(PhoneAndroidActivity.class).setup();
		s.registrationState(registered ? 1 : 0);
		// The log is cleared before each confirm, so the loop goes on only while a confirm sends a
		// fresh registration check, and it stops at the first confirm that sends none.
		do {
			ShadowLog.clear();
			s.forms_set_forms_property(1, "PHONE/RAS-REGISTRATION-CHECK-CONFIRM", "");
		} while (coreCall("PHONE/RAS-REGISTRATION-CHECK") != null);
		idle();
		// Drops any activity started during setup, so the dial assertions see only intents the
		// test itself causes.
		shadowOf(app).clearNextStartedActivities();
		ShadowLog.clear();
		return s;
	}

	private static List<String> mobility() {
		List<String> l = new ArrayList<>();
		for (String c : core()) if (c.startsWith(MOBILITY)) l.add(c);
		return l;
	}

	@Test
	public void gsmUseSendsNoMediaCallWhileRegistered() {
		PhoneAndroidService s = start(false);

		s.forms_set_forms_property(1, "ANDROID/GSM-USE", "3");
		s.registrationState(1);
		s.forms_set_forms_property(1, "ANDROID/GSM-USE", "0");

		// Exactly two mobility events are expected across the three steps, on="true" and then
		// on="false", in that order.
		assertEquals(Arrays.asList(MOBILITY + "<no-media-call on=\"true\"/>])", MOBILITY + "<no-media-call on=\"false\"/>])"), mobility());
	}

	@Test
	public void dialGsmByCallbackSendsCallbackRequest() {
		PhoneAndroidService s = start(true);
		s.forms_set_forms_property(1, "FORMS/GSM-CALL-METHOD", "2");
		// The device id holds each XML special character, so the expected hw attribute checks that
		// <, >, & and " come out as &lt;, &gt;, &amp; and &quot;.
		s.forms_set_forms_property(1, "FORMS/MOBILITY-DEVICE-ID", "dev<1>&\"2\"");

		s.forms_set_forms_property(1, "PHONE/DIAL-GSM", "123;456");

		// From the dial value "123;456" only 456, the part after the semicolon, reaches the
		// callback request.
		assertEquals(Arrays.asList(MOBILITY + "<callback num=\"456\" hw=\"dev&lt;1&gt;&amp;&quot;2&quot;\"/>])"), mobility());
		// A callback asks the other side to call, so this device starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void dialGsmByCallthroughSendsCallthruRequestAndChecksRegistration() {
		PhoneAndroidService s = start(true);
		s.forms_set_forms_property(1, "FORMS/GSM-CALL-METHOD", "1");
		s.forms_set_forms_property(1, "FORMS/MOBILITY-PHONE-NUMBER", "+4930111");

		s.forms_set_forms_property(1, "PHONE/DIAL-GSM", "123;456");

		assertEquals(Arrays.asList(MOBILITY + "<callthru num=\"456\"/>])"), mobility());
		// The callthrough dial is held until the registration check is confirmed: no activity
		// before the confirm, then the ACTION_CALL to the mobility number.
		assertNotNull(coreCall("enqueueEvent(1, [PHONE/RAS-REGISTRATION-CHECK, ])"));
		assertNull(shadowOf(app).getNextStartedActivity());
		s.forms_set_forms_property(1, "PHONE/RAS-REGISTRATION-CHECK-CONFIRM", "");
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:+4930111", dial.getDataString());
	}

	@Test
	public void dialGsmWhileUnregisteredDialsTheMobilityNumberDirectly() {
		PhoneAndroidService s = start(false);
		s.forms_set_forms_property(1, "FORMS/GSM-CALL-METHOD", "1");
		s.forms_set_forms_property(1, "FORMS/MOBILITY-PHONE-NUMBER", "+4930111");

		s.forms_set_forms_property(1, "PHONE/DIAL-GSM", "123;456");

		assertEquals(0, mobility().size());
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		// While unregistered no mobility event is sent; instead 456 follows the mobility number
		// after a comma in the tel URI.
		assertEquals("tel:+4930111,456", dial.getDataString());
	}

	@Test
	public void dialGsmWithoutCallPermissionTellsTheUserAndBlocksNoLaterDial() {
		PhoneAndroidService s = start(false);
		Context base = s.getBaseContext();
		// Android refuses ACTION_CALL while the call permission is not granted
		ReflectionHelpers.setField(ContextWrapper.class, s, "mBase", new ContextWrapper(base) {
			@Override
			public void startActivity(Intent intent) {
				throw new SecurityException("CALL_PHONE not granted");
			}
		});
		// The call method is left unset here, and the refused ACTION_CALL must end in a toast, not
		// an exception out of the property set.
		s.forms_set_forms_property(1, "PHONE/DIAL-GSM", "123;456");
		idle();
		assertEquals("No permission to make phone calls", ShadowToast.getTextOfLatestToast());

		// With the real base context back, the next dial must start normally, showing the refused
		// dial left nothing blocked; with no call method set it dials tel:123.
		ReflectionHelpers.setField(ContextWrapper.class, s, "mBase", base);
		s.forms_set_forms_property(1, "PHONE/DIAL-GSM", "123;456");
		assertEquals("tel:123", shadowOf(app).getNextStartedActivity().getDataString());
	}
}
