/*
 * Checks how the service reads config.json from the app's files directory: each flag's value, the
 * defaults when the file is missing or cannot be parsed, and the phone account the service
 * registers from those flags. One test places the file on external storage instead. It checks that
 * start-up copies the file into the files directory with no write access for others.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import com.pridebex.androidlib.MyConnectionService;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;
import org.junit.Test;

public class ConfigJsonTest extends AppTestBase {

	/**
	 * Writes the given text as UTF-8 over any earlier config.json.
	 */
	private void writeConfig(String json) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "config.json"));
		out.write(json.getBytes("UTF-8"));
		out.close();
	}

	/** The phone account the service registered at start. */
	private PhoneAccount account() {
		TelecomManager tm = (TelecomManager) app.getSystemService(Context.TELECOM_SERVICE);
		// The handle is MyConnectionService's component with the app name as id; the result is
		// null if the service registered no such account.
		return tm.getPhoneAccount(new PhoneAccountHandle(new ComponentName(app, MyConnectionService.class), app.getString(R.string.app_name)));
	}

	private void assertDefaults() {
		// noPushAutostart is inverted, so without it push autostart is on.
		assertTrue(PhoneAndroidService.push_autostart(app));
		assertFalse(PhoneAndroidService.phone_account_enabled(app));
		assertNull(PhoneAndroidService.push_password(app));
		assertFalse(PhoneAndroidService.use_signaling_app(app));
		assertFalse(PhoneAndroidService.avoid_native_call_screen(app));
		assertFalse(PhoneAndroidService.hide_from_native_call_list(app));
	}

	@Test
	public void flagsSetInConfigAreRead() throws IOException {
		// Wrapped flags are accepted both as {"value":true} and as {"value":"true"}, while
		// phoneAccountEnabled and pushPassword are bare values.
		writeConfig("{\"noPushAutostart\":{\"value\":true},\"phoneAccountEnabled\":true,\"pushPassword\":\"0a1b\","
				+ "\"signalingApp\":{\"value\":\"true\"},\"avoidNativeCallScreen\":{\"value\":true},"
				+ "\"hideFromNativeCallList\":{\"value\":\"true\"}}");
		assertFalse(PhoneAndroidService.push_autostart(app));
		assertTrue(PhoneAndroidService.phone_account_enabled(app));
		assertEquals("0a1b", PhoneAndroidService.push_password(app));
		assertTrue(PhoneAndroidService.use_signaling_app(app));
		assertTrue(PhoneAndroidService.avoid_native_call_screen(app));
		assertTrue(PhoneAndroidService.hide_from_native_call_list(app));

		startService();
		// With these flags the account is self-managed and its calls are kept out of the system
		// call log.
		assertTrue((account().getCapabilities() & PhoneAccount.CAPABILITY_SELF_MANAGED) != 0);
		assertFalse(account().getExtras().getBoolean(PhoneAccount.EXTRA_LOG_SELF_MANAGED_CALLS));
	}

	@Test
	public void configOnExternalStorageIsCopiedForTheAppAlone() throws IOException {
		File external = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		external.mkdirs();
		Files.write(new File(external, "config.json").toPath(), "{\"phoneAccountEnabled\":true}".getBytes("UTF-8"));
		startService();
		assertTrue(PhoneAndroidService.phone_account_enabled(app));
		// getPosixFilePermissions needs a POSIX file system and throws
		// UnsupportedOperationException on others.
		Set<PosixFilePermission> p = Files.getPosixFilePermissions(new File(app.getFilesDir(), "config.json").toPath());
		assertFalse(p.toString(), p.contains(PosixFilePermission.OTHERS_WRITE));
	}

	@Test
	public void withoutConfigEveryFlagHasItsDefault() {
		new File(app.getFilesDir(), "config.json").delete();
		assertDefaults();

		startService();
		assertTrue((account().getCapabilities() & PhoneAccount.CAPABILITY_CALL_PROVIDER) != 0);
		assertTrue(account().getExtras().getBoolean(PhoneAccount.EXTRA_LOG_SELF_MANAGED_CALLS));
	}

	@Test
	public void malformedConfigGivesTheDefaults() throws IOException {
		// The JSON is cut off inside the last value. Every flag falls back, even those before the
		// cut, so one syntax error voids the whole file.
		writeConfig("{\"noPushAutostart\":{\"value\":true},\"phoneAccountEnabled\":true,\"pushPassword\":\"0a1b\","
				+ "\"signalingApp\":{\"value\":true},\"avoidNativeCallScreen\":{\"value\":true},\"hideFromNativeCallList\":{\"value\":tru");
		assertDefaults();
	}
}
