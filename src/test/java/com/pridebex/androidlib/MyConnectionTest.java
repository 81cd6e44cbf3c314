/*
 * Tests of MyConnection and MyConnectionService against the core. Showing the incoming call UI
 * must report cxShowIncomingCallUi with the connection's uuid and leave the connection with id 1.
 * A connection created through the service and answered must end with cause REMOTE when the core
 * ends the call. A call the core ends before Telecom creates its connection must still be
 * disconnected once the main looper has run on.
 */
package com.pridebex.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import com.pridebex.phoneandroid.AppTestBase;
import com.pridebex.phoneandroid.PhoneAndroidActivity;
import com.pridebex.phoneandroid.PhoneAndroidService;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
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

	/** Telecom creates the incoming call's connection in the service. */
	private static MyConnection incomingConnection(String uuid) {
		// Calls ConnectionService's hidden createConnection by reflection, as Telecom does for a
		// new call, with the uuid in the request extras under EXTRA_UUID; findConnection then
		// looks it up by that uuid and returns null if the service kept no connection for it.
		MyConnectionService svc = Robolectric.setupService(MyConnectionService.class);
		Bundle extras = new Bundle();
		extras.putString(MyConnectionService.EXTRA_UUID, uuid);
		ReflectionHelpers.callInstanceMethod(ConnectionService.class, svc, "createConnection",
				ClassParameter.from(PhoneAccountHandle.class, null), ClassParameter.from(String.class, "tc1"),
				ClassParameter.from(ConnectionRequest.class, new ConnectionRequest(null, Uri.fromParts("tel", "123", null), extras)),
				ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
		return MyConnectionService.findConnection(uuid);
	}

	@Test
	public void answeredCallEndedByTheCoreIsNotMissed() {
		PhoneAndroidService s = startForms();
		MyConnection c = incomingConnection("X");
		c.onAnswer();
		s.forms_cx_report_call_ended(0, "X", 3);
		assertEquals(DisconnectCause.REMOTE, c.getDisconnectCause().getCode());
	}

	@Test
	public void oldCallEndedBeforeTelecomCreatedItsConnectionIsEndedLater() {
		PhoneAndroidService s = startForms();
		s.forms_cx_report_new_incoming_call(1, "X", "123", "Alice", null, null, 0);
		// Moves the create_time of every stored call 3 s into the past, so the call is already old
		// when the core ends it.
		for (Object call : (List<?>) ReflectionHelpers.getStaticField(PhoneAndroidService.class, "cxCallData"))
			ReflectionHelpers.setField(call, "create_time", System.currentTimeMillis() - 3000);
		s.forms_cx_report_call_ended(0, "X", 2);
		MyConnection c = incomingConnection("X");
		// Runs main looper tasks due within 2.5 s, which must include the delayed end of the
		// connection that Telecom created only after the call had ended.
		ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
		assertEquals(Connection.STATE_DISCONNECTED, c.getState());
		assertEquals(DisconnectCause.REMOTE, c.getDisconnectCause().getCode());
	}
}
