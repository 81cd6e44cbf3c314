package com.pridebex.phoneandroid;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class ServiceTeardownTest extends AppTestBase {
	@Test
	public void destroyWithoutFormsShutsDownCore() {
		ServiceController<PhoneAndroidService> c = Robolectric.buildService(PhoneAndroidService.class, new Intent(Intent.ACTION_MAIN)).create().startCommand(0, 1);
		idle();
		Robolectric.buildActivity(PhoneAndroidActivity.class).create();
		PhoneAndroidActivity.requestingPermissions = true;
		c.destroy();
		assertNotNull(core().toString(), coreCall("doShutdown"));
	}
}
