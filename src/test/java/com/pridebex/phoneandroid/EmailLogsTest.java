/*
 * Checks that setting CPU/EMAIL-LOGS shares the app's log files. The service must start a chooser
 * that wraps an ACTION_SEND_MULTIPLE intent whose streams are content URIs of the app's file
 * provider. The test writes known files into the service's external directory, reads each shared
 * URI back through the content resolver and compares the contents by file name.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;

public class EmailLogsTest extends AppTestBase {
	/**
	 * Creates missing parent folders first, since log/LOG0.0.txt lies in a subdirectory.
	 */
	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void emailLogsSharesTheLogFilesThroughTheFileProvider() throws Exception {
		PhoneAndroidService s = startService();
		File dir = s.appExternalDirectory;
		write(new File(dir, "config.json"), "{}");
		write(new File(dir, "phone_logcat0.txt"), "logcat 0");
		write(new File(dir, "log/LOG0.0.txt"), "log 0");
		// Drops activities queued during startup so that the next started one is the chooser.
		shadowOf(app).clearNextStartedActivities();

		s.forms_set_forms_property(0, "CPU/EMAIL-LOGS", "");

		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		Map<String, String> shared = new TreeMap<>();
		for (Uri u : uris) {
			assertEquals("content", u.getScheme());
			assertEquals("com.pridebex.myapps.file_provider", u.getAuthority());
			// not closed: closing a ParcelFileDescriptor needs java.io opened to Robolectric
			InputStream in = app.getContentResolver().openInputStream(u);
			// Keyed by last path segment, so the nested file appears as LOG0.0.txt; two shared
			// files with the same name would overwrite each other here.
			shared.put(u.getLastPathSegment(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertEquals("{}", shared.get("config.json"));
		assertEquals("logcat 0", shared.get("phone_logcat0.txt"));
		assertEquals("log 0", shared.get("LOG0.0.txt"));
		// Only files that exist are shared; no second logcat file was written.
		assertFalse(shared.containsKey("phone_logcat1.txt"));
	}
}
