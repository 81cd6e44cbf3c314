/*
 * Checks what destroying the service does once the main screen has been created. Without forms the
 * core must be shut down. After the user has left the screen, local notifications must be removed.
 * Both tests set the static PhoneAndroidActivity.requestingPermissions before destroy, so its
 * value also carries into later tests in the same process.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import android.content.Intent;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class ServiceTeardownTest extends AppTestBase {
	@Test
	public void destroyWithoutFormsShutsDownCore() {
		// Started through startCommand and never given forms_create, unlike the second test.
		ServiceController<PhoneAndroidService> c = Robolectric.buildService(PhoneAndroidService.class, new Intent(Intent.ACTION_MAIN)).create().startCommand(0, 1);
		idle();
		Robolectric.buildActivity(PhoneAndroidActivity.class).create();
		PhoneAndroidActivity.requestingPermissions = true;
		c.destroy();
		// The core log must show a doShutdown call after destroy.
		assertNotNull(core().toString(), coreCall("doShutdown"));
	}

	@Test
	public void leavingTheAppClearsLocalNotificationsWhenTheServiceGoes() {
		ServiceController<PhoneAndroidService> c = Robolectric.buildService(PhoneAndroidService.class, new Intent(Intent.ACTION_MAIN)).create().startCommand(0, 1);
		c.get().forms_create(1);
		idle();
		c.get().forms_add_local_notification(0, "chat:anna", 4, "Anna", "Hello", "", "", "", "", "", "", "");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Tag plus id 6 finds the local notification; it must exist before teardown so its absence
		// afterwards means something.
		assertNotNull(shadowOf(nm).getNotification("chat:anna", 6));
		// Pause followed by userLeaving acts out the user leaving the screen; after that, destroy
		// must clear the notification.
		Robolectric.buildActivity(PhoneAndroidActivity.class).setup().pause().userLeaving();
		PhoneAndroidActivity.requestingPermissions = true;
		c.destroy();
		assertNull(shadowOf(nm).getNotification("chat:anna", 6));
	}
}
