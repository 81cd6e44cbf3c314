/*
 * Checks LauncherActivity, the app's launcher entry. On a cold start it shows the logo, starts
 * PhoneAndroidService and then PhoneAndroidActivity, and finishes. When the service is already
 * running it skips the splash layout and passes the launch intent's data on to
 * PhoneAndroidActivity.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherActivityTest extends AppTestBase {
	@Test
	public void splashIsShownWhileTheServiceStarts() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
		// Only create() runs, so the splash is checked before start and resume.
		Activity a = Robolectric.buildActivity(LauncherActivity.class, launch).create().get();
		ImageView logo = a.findViewById(com.pridebex.myapps.R.id.image_view_logo);
		assertEquals(com.pridebex.myapps.R.drawable.mypbx_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
		assertEquals(PhoneAndroidService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(PhoneAndroidActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void readyServiceGetsMainScreenStartedWithTheData() {
		startService();
		Uri data = Uri.parse("com.pridebex.myapps:open");
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).setData(data);
		Activity a = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		// No logo view means the splash layout was never set.
		assertNull(a.findViewById(com.pridebex.myapps.R.id.image_view_logo));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(PhoneAndroidActivity.class.getName(), started.getComponent().getClassName());
		// The launch URI arrives unchanged in the main screen's intent.
		assertEquals(data, started.getData());
		assertTrue(a.isFinishing());
	}
}
