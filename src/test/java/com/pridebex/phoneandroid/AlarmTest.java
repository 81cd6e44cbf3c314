/*
 * Checks how the service uses AlarmManager: the timer it sets through setTimer, and the alarm it
 * leaves in onDestroy to bring itself back. Each test starts the service with its forms session
 * and drives it directly. It then reads the scheduled alarm through Robolectric's shadow and the
 * core calls from the log. keepProcess must run before onDestroy so the destroy path returns and
 * can be observed.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class AlarmTest extends AppTestBase {
	/**
	 * The shadow sees each alarm set on the app's AlarmManager; peekNextScheduledAlarm is null
	 * when none is set.
	 */
	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
	}

	/** Lets onDestroy return instead of ending the process: the activity is requesting permissions. */
	private static void keepProcess() {
		Robolectric.buildActivity(PhoneAndroidActivity.class).setup();
		PhoneAndroidActivity.requestingPermissions = true;
	}

	/**
	 * Adds one call to the service's static call list, which the base class clears before each
	 * test, so onDestroy sees an active call.
	 */
	private static void addActiveCall() {
		CxCallData call = new CxCallData();
		call.uuid = "c1";
		List<CxCallData> calls = ReflectionHelpers.getStaticField(PhoneAndroidService.class, "cxCallData");
		calls.add(call);
	}

	@Test
	public void noAlarmAtApi35ButTimerBroadcastReachesCore() throws Exception {
		PhoneAndroidService s = startForms();
		s.setTimer(SystemClock.elapsedRealtime() + 5000);
		// At the test's default SDK level setTimer sets no alarm, yet the timer still runs through
		// the PendingIntent kept in timerPendingIntent.
		assertNull(alarms().peekNextScheduledAlarm());

		PendingIntent timer = ReflectionHelpers.getField(s, "timerPendingIntent");
		timer.send();
		idle();
		assertNotNull(String.valueOf(core()), coreCall("timerExpiry()"));
	}

	@Test
	public void setTimerArmsAlarmBelowApi34WithPushOff() throws Exception {
		PhoneAndroidService s = startForms();
		s.forms_set_forms_property(0, "CPU/PUSH-NOTIFICATIONS", "0");
		long at = SystemClock.elapsedRealtime() + 5000;
		int sdk = Build.VERSION.SDK_INT;
		// Only setTimer sees SDK 33; the finally restores the real level even if setTimer throws,
		// because the field is static.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
		try {
			s.setTimer(at);
		}
		finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		assertEquals(at, alarm.getTriggerAtMs());
		alarms().fireAlarm(alarm);
		idle();
		assertNotNull(String.valueOf(core()), coreCall("timerExpiry()"));
	}

	@Test
	public void staleTimerAlarmIgnoredWhenServiceGone() throws Exception {
		PhoneAndroidService s = startForms();
		PendingIntent timer = ReflectionHelpers.getField(s, "timerPendingIntent");
		keepProcess();
		s.onDestroy();
		// Drops the earlier log so only a timerExpiry caused by the stale send could match.
		ShadowLog.clear();
		timer.send();
		idle();
		assertNull(coreCall("timerExpiry()"));
	}

	@Test
	public void resetAlarmAfterDestroyWithActiveCallRestartsService() throws Exception {
		PhoneAndroidService s = startForms();
		addActiveCall();
		keepProcess();
		long now = SystemClock.elapsedRealtime();
		s.onDestroy();
		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		// The clock does not move between reading now and onDestroy, so the restart alarm lands
		// exactly 1000 ms later, e.g. now 10000 gives 11000.
		assertEquals(now + 1000, alarm.getTriggerAtMs());

		// Drains the queue of started services so the next one read is the start the alarm causes.
		while (shadowOf(app).getNextStartedService() != null) {}
		alarms().fireAlarm(alarm);
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PhoneAndroidService.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, started.getAction());
	}

	@Test
	public void resetAlarmScheduledForPendingResetUpload() {
		PhoneAndroidService s = startForms();
		s.onResetNotify(true);
		keepProcess();
		s.onDestroy();
		// A pending reset upload alone, with no call, is enough to leave an alarm.
		assertNotNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void noResetAlarmWithoutCallsOrResetUpload() {
		PhoneAndroidService s = startForms();
		keepProcess();
		s.onDestroy();
		assertNull(alarms().peekNextScheduledAlarm());
	}
}
