package com.pridebex.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.net.Uri;
import android.os.Bundle;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import com.pridebex.phoneandroid.AppTestBase;
import com.pridebex.phoneandroid.PhoneAndroidActivity;
import com.pridebex.phoneandroid.PhoneAndroidService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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

	@Test
	public void answeredCallEndedByTheCoreIsNotMissed() {
		PhoneAndroidService s = startForms();
		MyConnectionService svc = Robolectric.setupService(MyConnectionService.class);
		Bundle extras = new Bundle();
		extras.putString(MyConnectionService.EXTRA_UUID, "X");
		// Telecom creates the incoming call's connection in the service
		ReflectionHelpers.callInstanceMethod(ConnectionService.class, svc, "createConnection",
				ClassParameter.from(PhoneAccountHandle.class, null), ClassParameter.from(String.class, "tc1"),
				ClassParameter.from(ConnectionRequest.class, new ConnectionRequest(null, Uri.fromParts("tel", "123", null), extras)),
				ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
		MyConnection c = MyConnectionService.findConnection("X");
		c.onAnswer();
		s.forms_cx_report_call_ended(0, "X", 3);
		assertEquals(DisconnectCause.REMOTE, c.getDisconnectCause().getCode());
	}
}
