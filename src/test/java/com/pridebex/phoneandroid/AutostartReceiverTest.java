/*
 * Checks that a boot-completed broadcast starts the service at SDK 33 and starts nothing at the
 * test's default SDK level.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class AutostartReceiverTest extends AppTestBase {
	@Test
	public void bootStartsServiceWhenAutostartSaysSo() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNull(shadowOf(app).getNextStartedService());
		int sdk = Build.VERSION.SDK_INT;
		try {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			idle();
		} finally {
			// Restored in finally because SDK_INT is a static field that later code reads.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertEquals(PhoneAndroidService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
