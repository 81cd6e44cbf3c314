/*
 * Checks two log files the service writes: the start log in the app's files directory, which must
 * begin with a version header once its writer thread has finished, and a saved log whose toast
 * names its full path after the save-log property is switched on and then off again.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LogFilesTest extends AppTestBase {
	@Test
	public void startlogWrittenAtServiceStart() throws Exception {
		startService();
		// Waits up to ten seconds for each thread whose class name ends in $StartlogThread, so the
		// file is complete before it is read; if the writer has already ended, the loop finds
		// nothing to wait for.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().endsWith("$StartlogThread")) t.join(10000);
		File log = new File(app.getFilesDir(), PhoneAndroidService.STARTLOG_FILE_NAME);
		assertTrue(log.exists());
		assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).startsWith("--------- version 1.0\n"));
	}

	@Test
	public void savedLogNamesItsPath() {
		PhoneAndroidService s = startForms();
		Robolectric.buildActivity(PhoneAndroidActivity.class).create();
		s.forms_set_forms_property(0, "CPU/SAVE-LOG", "1");
		s.forms_set_forms_property(0, "CPU/SAVE-LOG", "0");
		idle();
		assertEquals("Log saved to " + s.appExternalDirectory.getPath() + "/phone_logcat0.txt", ShadowToast.getTextOfLatestToast());
	}
}
