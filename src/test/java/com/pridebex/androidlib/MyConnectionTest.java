package com.pridebex.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.net.Uri;
import android.telecom.TelecomManager;
import com.pridebex.phoneandroid.AppTestBase;
import com.pridebex.phoneandroid.PhoneAndroidActivity;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MyConnectionTest extends AppTestBase {
	@Test
	public void showIncomingCallUiReachesService() {
		startForms();
		Robolectric.buildActivity(PhoneAndroidActivity.class).create();
		MyConnection c = new MyConnection(app, true);
		c.uuid = "X";
		c.setAddress(Uri.fromParts("tel", "123", null), TelecomManager.PRESENTATION_ALLOWED);
		c.onShowIncomingCallUi();
		assertEquals(1, c.id);
		assertNotNull(core().toString(), coreCall("cxShowIncomingCallUi X "));
	}
}
