/*
 * Checks that laying out a MainFrameLayout in full screen without a display cutout leaves the
 * static fullScreenPadding at its set value of 42; the finally block sets that shared static back
 * to 0 for later tests.
 */
package com.pridebex.androidlib;

import static org.junit.Assert.assertEquals;

import com.pridebex.phoneandroid.AppTestBase;
import com.pridebex.phoneandroid.PhoneAndroidActivity;
import org.junit.Test;

public class MainFrameLayoutTest extends AppTestBase {
	@Test
	public void layoutKeepsFullScreenPaddingWithoutCutout() {
		PhoneAndroidActivity.isFullScreen = true;
		PhoneAndroidActivity.fullScreenPadding = 42;
		try {
			new MainFrameLayout(app).layout(0, 0, 100, 200);
			assertEquals(42, PhoneAndroidActivity.fullScreenPadding);
		} finally {
			PhoneAndroidActivity.fullScreenPadding = 0;
		}
	}
}
