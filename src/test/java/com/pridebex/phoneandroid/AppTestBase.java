package com.pridebex.phoneandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import com.pridebex.androidlib.MyConnectionService;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared set-up of the tests: the app's static state is cleared (the app classes stay loaded
 * between tests), the usual runtime permissions are granted, and what the app handed the core
 * stand-in is read from its log tag "core".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;

	@Before
	public void resetApp() {
		app = RuntimeEnvironment.getApplication();
		ReflectionHelpers.setStaticField(PhoneAndroidService.class, "instance", null);
		ReflectionHelpers.setStaticField(PhoneAndroidService.class, "cxAccountHandle", null);
		ReflectionHelpers.setStaticField(PhoneAndroidService.class, "isShutdown", false);
		ReflectionHelpers.setStaticField(PhoneAndroidService.class, "isIdleShutdown", false);
		((List<?>) ReflectionHelpers.getStaticField(PhoneAndroidService.class, "cxCallData")).clear();
		((List<?>) ReflectionHelpers.getStaticField(PhoneAndroidService.class, "remoteLocalNotifications")).clear();
		PhoneAndroidService.incomingCallActivityUuid = null;
		ReflectionHelpers.setStaticField(PhoneAndroidActivity.class, "instance", null);
		PhoneAndroidActivity.requestingPermissions = false;
		PhoneAndroidActivity.isFullScreen = false;
		PhoneAndroidActivity.sProximityDependentActivities.clear();
		MyConnectionService.instances().clear();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
				Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
				Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CALL_PHONE);
		ShadowLog.clear();
	}

	/** Starts the service as the launcher does and lets its start-up posts run. */
	protected PhoneAndroidService startService() {
		ServiceController<PhoneAndroidService> c = Robolectric.buildService(PhoneAndroidService.class,
				new Intent(Intent.ACTION_MAIN)).create().startCommand(0, 1);
		idle();
		return c.get();
	}

	/** Starts the service and the core's forms session, as the core does after setThis. */
	protected PhoneAndroidService startForms() {
		PhoneAndroidService s = startService();
		s.forms_create(1);
		idle();
		return s;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The calls the app made to the core, in order, as the stand-in logged them. */
	protected static List<String> core() {
		List<String> l = new ArrayList<>();
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("core")) l.add(i.msg);
		return l;
	}

	/** The first core call that contains all the given parts, or null. */
	protected static String coreCall(String... parts) {
		for (String c : core()) {
			boolean all = true;
			for (String p : parts) all &= c.contains(p);
			if (all) return c;
		}
		return null;
	}

	/** A system content provider that the tests only query. */
	public abstract static class QueryProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
