/*
 * Drives the service with set power, Bluetooth, audio and network state and checks the events it
 * passes to the core and the fields it keeps. In these tests changes arrive either as broadcasts,
 * handled once the main looper idles, or through a once-a-second poll. The poll only runs when the
 * looper clock is moved on by a second.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Power and Bluetooth changes that the service passes on to the core. */
public class DeviceEventsTest extends AppTestBase {
	@Test
	public void unplugIsReported() {
		// The screen is off before start, so the service starts in the non-interactive state.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		PhoneAndroidService s = startForms();
		battery(BatteryManager.BATTERY_PLUGGED_AC);
		assertTrue(s.powerPlugged);
		battery(0);
		assertFalse(s.powerPlugged);
		List<String> touches = new ArrayList<>();
		for (String c : core()) if (c.contains("PHONE/EXPECT-TOUCHES")) touches.add(c);
		// The list holds every PHONE/EXPECT-TOUCHES event in order across start, plug and unplug,
		// so one extra or missing report fails the test.
		assertEquals("[enqueueEvent(1, [PHONE/EXPECT-TOUCHES, 1]), enqueueEvent(1, [PHONE/EXPECT-TOUCHES, 0]), enqueueEvent(1, [PHONE/EXPECT-TOUCHES, 1])]", touches.toString());
	}

	@Test
	public void headsetConnectionReachesCore() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		// The proxy is set before start, so it exists from the moment the service comes up.
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
		startForms();
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(headset).addConnectedDevice(device);
		// Device and profile state are both set connected before the broadcast, so the proxy and
		// the adapter agree with it.
		shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
		app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED).putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_CONNECTING));
		idle();
		assertTrue(core().toString(), core().contains("enqueueEvent(1, [DSP/HEADSET-PLUGGED, 1])"));
	}

	@Test
	public void headsetConnectedThroughTheAdapterCounts() {
		PhoneAndroidService s = startForms();
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
		idle();
		// The adapter-level broadcast alone sets headsetConnected, with no headset proxy set up.
		assertTrue(ReflectionHelpers.<Boolean>getField(s, "headsetConnected"));
	}

	@Test
	public void headsetPollRunsOnADeviceWithoutBluetoothAdapter() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		startForms();
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
		// A plain idle would not reach the poll. Moving the clock one second lets it run and see
		// A2DP on with no adapter present.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(core().toString(), core().contains("enqueueEvent(1, [DSP/HEADSET-PLUGGED, 1])"));
	}

	@Test
	public void losingTheLastNetworkIsReported() {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		PhoneAndroidService s = startForms();
		// A null active network means no connection at all.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertTrue(core().toString(), core().contains("connectivity(false, false)"));
		assertFalse(s.connectivityUp);
	}

	/** The system's sticky battery broadcast, read by the once-a-second poll. */
	private void battery(int plugged) {
		// A sticky broadcast stays readable after it is sent, so the poll reads the latest plug
		// state whenever it runs.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}
}
