/*
 * Robolectric tests of how call intents from other apps reach the core. An ACTION_CALL for a tel:
 * URI resolves to DialIntentActivity, which finishes after starting LauncherActivity with the same
 * data, and LauncherActivity in turn forwards it to PhoneAndroidActivity. The tests check the
 * number the core receives as a PHONE/DIAL-NUMBER event. They also check that emergency numbers
 * are handed to a plain ACTION_CALL while DialIntentActivity is disabled for a time, and that the
 * component's enabled state follows registration and the ANDROID/DIALER-CLAIM property. The
 * helpers read the shadow application's queue of started activities in order, so each must take
 * intents in the order they were started.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

public class DialIntentActivityTest extends AppTestBase {
	/**
	 * Set as PHONE/DIAL-LOCATION before dialling; with it the tests expect both "089 1234" and
	 * "0891234" to reach the core as "+49891234".
	 */
	private static final String DIAL_LOCATION = "cc 49 ac 89 ntp 0 itp 00";

	@Before
	public void grantBluetooth() {
		// so that the main screen asks for no permission and the dialer's intent is the next one started
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
	}

	/**
	 * Compared with COMPONENT_ENABLED_STATE_ENABLED or DISABLED to tell whether the app currently
	 * takes call intents at all.
	 */
	private int componentState() {
		return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, DialIntentActivity.class));
	}

	/**
	 * The number becomes the scheme-specific part of a tel: URI, as in the intent another app
	 * would send.
	 */
	private static Intent call(String number) {
		return new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
	}

	/** The activity Android picks for the intent, or null. */
	private String handler(Intent i) {
		// A disabled component gives null here, which is how the tests show that Android no longer
		// routes the intent to this app.
		ResolveInfo ri = app.getPackageManager().resolveActivity(i, 0);
		return ri != null ? ri.activityInfo.name : null;
	}

	/** The activity started next, built from its intent, which must carry the data. */
	private <T extends android.app.Activity> T next(Class<T> c, Uri data) {
		// Takes the next queued started activity and fails at getComponent if nothing was started.
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		assertEquals(data, i.getData());
		// setup() runs create, start and resume, so the activity has already handled its intent
		// when it is returned.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Another app places a call: DialIntentActivity hands it to LauncherActivity and closes, which hands it on. */
	private Intent placeCall(String number) {
		Intent i = call(number);
		assertEquals(DialIntentActivity.class.getName(), handler(i));
		// DialIntentActivity must finish at once after handing the intent on, and LauncherActivity
		// must finish after forwarding it.
		assertTrue(Robolectric.buildActivity(DialIntentActivity.class, i).setup().get().isFinishing());
		assertTrue(next(LauncherActivity.class, i.getData()).isFinishing());
		// The forwarded intent carries the same tel: URI; callers build PhoneAndroidActivity from
		// it.
		Intent forwarded = shadowOf(app).getNextStartedActivity();
		assertEquals(PhoneAndroidActivity.class.getName(), forwarded.getComponent().getClassName());
		assertEquals(i.getData(), forwarded.getData());
		return forwarded;
	}

	/**
	 * Sets PHONE/DIAL-LOCATION on the service from startForms so numbers get normalised, and
	 * returns the service so a test can set further properties.
	 */
	private PhoneAndroidService registeredWithDialLocation() {
		PhoneAndroidService s = startForms();
		s.forms_set_forms_property(0, "PHONE/DIAL-LOCATION", DIAL_LOCATION);
		return s;
	}

	@Test
	public void callIntentWhileRegisteredDialsTheNormalisedNumber() {
		registeredWithDialLocation();
		Robolectric.buildActivity(PhoneAndroidActivity.class, placeCall("089 1234")).setup();
		idle();
		// Searches the core's record for an event of type 1 carrying PHONE/DIAL-NUMBER and the
		// normalised number; the whole record is the failure message.
		assertNotNull(String.valueOf(core()), coreCall("enqueueEvent(1, [PHONE/DIAL-NUMBER, +49891234\n\n0])"));
	}

	@Test
	public void callIntentBeforeTheServiceRunsIsDialledOnceRegistered() {
		// Before any service runs DialIntentActivity still finishes, and LauncherActivity starts
		// the service before forwarding the call.
		assertTrue(Robolectric.buildActivity(DialIntentActivity.class, call("0891234")).setup().get().isFinishing());
		next(LauncherActivity.class, call("0891234").getData());
		assertEquals(PhoneAndroidService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent forwarded = shadowOf(app).getNextStartedActivity();
		Robolectric.buildActivity(PhoneAndroidActivity.class, forwarded).setup();
		// PhoneAndroidActivity passes the call's URI on in the service's start intent, so the
		// number survives until the service is up.
		Intent serviceStart = shadowOf(app).getNextStartedService();
		assertEquals(forwarded.getData(), serviceStart.getData());
		PhoneAndroidService s = Robolectric.buildService(PhoneAndroidService.class, serviceStart).create().startCommand(0, 1).get();
		idle();
		s.forms_set_forms_property(0, "PHONE/DIAL-LOCATION", DIAL_LOCATION);
		// The dial location alone sends nothing; the pending number only reaches the core after
		// forms_create(1).
		assertNull(coreCall("PHONE/DIAL-NUMBER"));
		s.forms_create(1);
		idle();
		assertNotNull(String.valueOf(core()), coreCall("enqueueEvent(1, [PHONE/DIAL-NUMBER, +49891234\n\n0])"));
	}

	@Test
	public void anEmergencyNumberGoesToTheSystemDialer() {
		registeredWithDialLocation();
		Robolectric.buildActivity(PhoneAndroidActivity.class, placeCall("112")).setup();
		idle();
		// "112" is not sent to the core; a plain ACTION_CALL for tel:112 is started instead while
		// DialIntentActivity is disabled, so the app no longer resolves that intent.
		Intent gsm = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, gsm.getAction());
		assertEquals("tel:112", gsm.getDataString());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, componentState());
		assertNull(handler(gsm));
		assertNull(coreCall("PHONE/DIAL-NUMBER"));
		// After ten seconds on the main looper the component is enabled again, so the disable
		// lasts only for a while.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, componentState());
	}

	@Test
	public void theSystemDialersCallGoingOffHookReenablesTheComponent() {
		PhoneAndroidService s = registeredWithDialLocation();
		// dialContact with "112" disables the component at once; the telephony state going OFFHOOK
		// enables it again once idle() has run.
		s.dialContact("112", "", 0);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, componentState());
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "112");
		idle();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, componentState());
	}

	@Test
	public void theComponentFollowsRegistrationAndDialerClaim() {
		PhoneAndroidService s = startService();
		// A started service without forms leaves no handler for call intents; forms_create(1)
		// enables the component.
		assertNull(handler(call("0891234")));
		s.forms_create(1);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, componentState());
		// A dialer claim of "1" takes calls away from DialIntentActivity and "0" gives them back;
		// each change shows without idling.
		s.forms_set_forms_property(0, "ANDROID/DIALER-CLAIM", "1");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, componentState());
		s.forms_set_forms_property(0, "ANDROID/DIALER-CLAIM", "0");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, componentState());
		// the core reports the registration lost
		s.forms_set_forms_property(0, "PHONE/ACTIVE-USER-REGSTATE", "0");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, componentState());
		assertNull(handler(call("0891234")));
	}

	@Test
	public void dialerClaim4LeavesMobileDataCallsToTheSystemDialer() {
		PhoneAndroidService s = startForms();
		// Makes the active network connected mobile data; with a dialer claim of "4" on it the
		// component is disabled, so calls stay with the system dialer.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		s.forms_set_forms_property(0, "ANDROID/DIALER-CLAIM", "4");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, componentState());
	}
}
