/*
 * Feeds encrypted push payloads to the service's static onMessageReceived and checks the incoming
 * call, notification or rejection that follows. payload() encrypts the inner JSON with RC4, keyed
 * by the salt, a colon and the password bytes. writePassword() stores the service's password in
 * config.json before each test. receive() is expected to return true for the call push, and false
 * for the notification push and for a payload that does not decrypt to JSON.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telecom.TelecomManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowTelecomManager;

public class PushPayloadTest extends AppTestBase {
	/**
	 * Raw password bytes that payload() appends to each key; the service reads its password from
	 * the config.json written by writePassword().
	 */
	private static final byte[] PASSWORD = { 0x0a, 0x1b, (byte) 0xc2, 0x3d, (byte) 0xff, 0x00 };

	@Before
	public void writePassword() throws IOException {
		writePassword(app);
	}

	/** config.json holding the push password that payload() encrypts with. */
	public static void writePassword(Context context) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "config.json"));
		// A one-field JSON object, written as UTF-8 over any earlier config.json.
		out.write("{\"pushPassword\":\"0a1bC23dff00\"}".getBytes("UTF-8"));
		out.close();
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		// Masking with 0xff keeps negative bytes at two digits: (byte) 0x80 is -128, -128 & 0xff
		// is 128, printed as 80.
		for (byte x : b) s.append(String.format("%02x", x & 0xff));
		return s.toString();
	}

	/** The push payload as the PBX sends it: data is RC4(salt ':' password, inner) in hex. */
	public static String payload(String type, String salt, String inner) throws Exception {
		// Key layout is salt, one ':' byte, then the password, so a two-character salt with the
		// six password bytes gives a nine-byte key; the salt's character count sizes the key, so
		// it must be ASCII.
		byte[] key = new byte[salt.length() + 1 + PASSWORD.length];
		System.arraycopy(salt.getBytes("US-ASCII"), 0, key, 0, salt.length());
		key[salt.length()] = ':';
		System.arraycopy(PASSWORD, 0, key, salt.length() + 1, PASSWORD.length);
		// ARCFOUR is the JCE name for RC4; doFinal encrypts the UTF-8 bytes of the inner JSON, and
		// hex() turns the result into lower-case hex.
		Cipher rc4 = Cipher.getInstance("ARCFOUR");
		rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		String data = hex(rc4.doFinal(inner.getBytes("UTF-8")));
		// Type and salt are inserted without escaping, so they must not contain quotes.
		return "{\"type\":\"" + type + "\",\"salt\":\"" + salt + "\",\"data\":\"" + data + "\"}";
	}

	/** Hands the payload over as MyFirebaseMessagingService does. */
	private boolean receive(String payloadData) {
		Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, PhoneAndroidService.class);
		intent.putExtra("GcmInstanceIDResult", "");
		intent.putExtra("GcmMessageReceived", "");
		// Only payloadData carries content; the two Gcm extras are present but empty.
		intent.putExtra("payloadData", payloadData);
		return PhoneAndroidService.onMessageReceived(app, intent);
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void encryptedCallPushAddsIncomingCall() throws Exception {
		// A call push must return true and add exactly one incoming call through the telecom
		// manager.
		assertTrue(receive(payload("call", "s4lt", "{\"confID\":\"c0ffee01\",\"e164\":\"4989123\",\"dn\":\"Anna \\u00c4rger\"}")));

		ShadowTelecomManager telecom = shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
		List<ShadowTelecomManager.IncomingCallRecord> calls = telecom.getAllIncomingCalls();
		assertEquals(1, calls.size());
		Bundle extras = calls.get(0).extras;
		assertEquals("c0ffee01", extras.getString("com.pridebex.phoneandroid.extra.UUID"));
		assertEquals("Anna \u00c4rger (" + app.getString(R.string.app_name) + ")", extras.getString("com.pridebex.phoneandroid.extra.NAME"));
		// The e164 number becomes a tel: address.
		assertEquals("tel:4989123", extras.getParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS).toString());
	}

	@Test
	public void encryptedNotificationPushIsPosted() throws Exception {
		// Escaped quotes inside the text must come out unescaped in the posted notification, which
		// is found by tag n1 and id 4.
		assertFalse(receive(payload("notification", "x9", "{\"ref\":\"n1\",\"type\":\"ChatMessage\",\"title\":\"Bob\",\"text\":\"Hi \\\"there\\\"\"}")));

		Notification n = shadowOf(notifications()).getNotification("n1", 4);
		assertNotNull(n);
		assertEquals("Bob", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Hi \"there\"", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void payloadThatDoesNotDecryptToJsonIsRejected() throws Exception {
		String good = payload("notification", "x9", "{\"ref\":\"n1\",\"title\":\"Bob\"}");
		// A different salt changes the key, so the data decrypts to bytes that are not JSON:
		// receive returns false, nothing is posted and no activity starts.
		assertFalse(receive(good.replace("\"x9\"", "\"x8\"")));
		assertEquals(0, shadowOf(notifications()).size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
