/*
 * Checks that a link with the app's own scheme, opened through the activity that the manifest
 * resolves for it, finishes that activity at once and starts PhoneAndroidService. The started
 * intent, handed to the running service, must deliver the decoded link text to the core as event
 * 38.
 */
package com.pridebex.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import com.pridebex.phoneandroid.AppTestBase;
import com.pridebex.phoneandroid.PhoneAndroidService;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CommandsActivityTest extends AppTestBase {
	@Test
	@SuppressWarnings("unchecked")
	public void appSchemeLinkReachesCore() throws Exception {
		PhoneAndroidService s = startForms();
		// The running service is told about its local webserver before the link arrives.
		s.forms_webserver_started(0, "http://127.0.0.1:8080/", "TestAgent/1", "http://127.0.0.1:8080/", "");
		// routed as Android routes it: the activity the manifest names for the link
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("com.pridebex.myapps:open%20chat")).addCategory(Intent.CATEGORY_BROWSABLE);
		// The activity class is looked up from the manifest and loaded by name, so the test
		// follows the same routing a browser link would.
		ResolveInfo ri = app.getPackageManager().resolveActivity(view, 0);
		Activity a = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(ri.activityInfo.name),
				new Intent(view).setClassName(app, ri.activityInfo.name)).setup().get();
		assertTrue(a.isFinishing());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PhoneAndroidService.class.getName(), started.getComponent().getClassName());
		s.onStartCommand(started, 0, 2);
		idle();
		// The %20 of the link arrives at the core as a space.
		assertNotNull(String.valueOf(core()), coreCall("enqueueEvent(38, [open chat])"));
	}
}
