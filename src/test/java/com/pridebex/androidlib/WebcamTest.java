/*
 * Robolectric tests of the webcam path of PhoneAndroidService, using shadow cameras registered in
 * the CameraManager. Detection must report each camera as event 6 and close the list with event 8.
 * A started camera must turn each frame into a prepareCamera2Image call followed by event 10, and
 * a camera that cannot be opened must report event 9. The running cameras are found by reflection
 * in the service's activeCameras list and fed frames directly through ActiveCamera.onFrame.
 * Further tests cover blanking and reopening the front camera near the ear, stopping a camera, and
 * pausing with the main screen.
 */
package com.pridebex.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.Looper;
import com.pridebex.phoneandroid.AppTestBase;
import com.pridebex.phoneandroid.PhoneAndroidActivity;
import com.pridebex.phoneandroid.PhoneAndroidService;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class WebcamTest extends AppTestBase {
	/**
	 * Registers a shadow camera with its lens facing and its sensor orientation, the two values
	 * the reports and conversions below depend on.
	 */
	private void addCamera(String id, int facing, int orientation) {
		CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
		shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
		shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, c);
	}

	/** The service with the core's forms session and the main screen shown, which lets cameras run. */
	private PhoneAndroidService startWithMainScreen() {
		PhoneAndroidService s = startForms();
		Robolectric.buildActivity(PhoneAndroidActivity.class).create();
		idle();
		return s;
	}

	private static ActiveCamera active(PhoneAndroidService s, String id) {
		// Returns null when no running camera has that id, which is how the tests see that a
		// camera was closed.
		for (ActiveCamera c : ReflectionHelpers.<List<ActiveCamera>>getField(s, "activeCameras"))
			if (c.id.equals(id)) return c;
		return null;
	}

	/** A YUV_420_888 image of 640x480 as the ImageReader hands it over. */
	private static Image frame() {
		return new Image() {
			// A Y plane of 640*480 bytes with pixel stride 1, and two chroma planes with row
			// stride 640, pixel stride 2 and 640*240-1 = 153599 bytes each; these sizes reappear
			// in the expected prepareCamera2Image arguments.
			private final Plane[] planes = { plane(640, 1, 640 * 480), plane(640, 2, 640 * 240 - 1), plane(640, 2, 640 * 240 - 1) };
			@Override public int getFormat() { return ImageFormat.YUV_420_888; }
			@Override public int getWidth() { return 640; }
			@Override public int getHeight() { return 480; }
			@Override public long getTimestamp() { return 0; }
			@Override public int getTransform() { return 0; }
			@Override public int getScalingMode() { return 0; }
			@Override public Plane[] getPlanes() { return planes; }
			@Override public void close() {}
		};
	}

	private static Image.Plane plane(int rowStride, int pixelStride, int size) {
		return new Image.Plane() {
			// Zero-filled, so a frame carries no picture content.
			private final ByteBuffer buffer = ByteBuffer.allocate(size);
			@Override public int getRowStride() { return rowStride; }
			@Override public int getPixelStride() { return pixelStride; }
			@Override public ByteBuffer getBuffer() { return buffer; }
		};
	}

	/** The core calls of the video block: webcam events 6-10 and frame conversions. */
	private static List<String> video() {
		List<String> l = new ArrayList<>();
		// The pattern accepts events 6 to 10 but not 1, 11 or 12, since [6-9] covers one digit and
		// 10 is listed apart.
		for (String c : core()) if (c.matches("enqueueEvent\\(([6-9]|10),.*") || c.startsWith("prepareCamera")) l.add(c);
		return l;
	}

	private static int frames(String id) {
		int n = 0;
		// Counts event 10 calls for this camera id, the frames the core received.
		for (String c : core()) if (c.startsWith("enqueueEvent(10, [" + id + ",")) n++;
		return n;
	}

	@Test
	public void webcamsAreReportedExternalFrontBackThenQueryResult() {
		addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90);
		addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, 270);
		addCamera("2", CameraCharacteristics.LENS_FACING_EXTERNAL, 0);
		PhoneAndroidService s = startForms();
		ShadowLog.clear();
		s.forms_detect_webcams(5, "ctx");
		List<String> c = video();
		assertEquals(String.valueOf(c), 4, c.size());
		// Order is external, then front, then back; each event carries id, a flag true for front
		// and external, orientation, context and a name, and the external camera is named as front
		// too.
		assertEquals("enqueueEvent(6, [2, true, 0, ctx, Webcam2 (front)])", c.get(0));
		assertEquals("enqueueEvent(6, [1, true, 270, ctx, Webcam1 (front)])", c.get(1));
		assertEquals("enqueueEvent(6, [0, false, 90, ctx, Webcam0 (back)])", c.get(2));
		assertEquals("enqueueEvent(8, [ctx])", c.get(3));
	}

	@Test
	public void startedWebcamDeliversConvertedFramesToTheCore() {
		addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, 270);
		PhoneAndroidService s = startWithMainScreen();
		// Asks for 320x240; a front camera started with false gets a mirror flag of true in the
		// conversion below.
		s.forms_start_webcam(5, "1", "ctx", 320, 240, false);
		idle();
		ShadowLog.clear();
		active(s, "1").onFrame(frame());
		List<String> c = video();
		assertEquals(String.valueOf(c), 2, c.size());
		// Arguments are the 640x480 image, the Y row stride and size (640, 307200), row stride,
		// size and pixel stride of each chroma plane, sensor orientation 270, target 320x240 and
		// the mirror flag.
		assertEquals("prepareCamera2Image(640, 480, 640, 307200, 640, 153599, 2, 153599, 2, 270, 320, 240, true)", c.get(0));
		// 115200 equals 320*240*3/2 bytes of converted frame, followed by its byte array and the
		// target size.
		assertTrue(c.get(1), c.get(1).matches("enqueueEvent\\(10, \\[1, -?\\d+, 115200, \\[B@\\w+, 320, 240\\]\\)"));
	}

	@Test
	public void backCameraFramesAreNotMirrored() {
		addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90);
		PhoneAndroidService s = startWithMainScreen();
		s.forms_start_webcam(5, "0", "ctx", 320, 240, true);
		idle();
		active(s, "0").onFrame(frame());
		// Even though the start call passed true, the back camera's conversion ends with
		// orientation 90 and a mirror flag of false.
		assertNotNull(String.valueOf(core()), coreCall("prepareCamera2Image(", ", 90, 320, 240, false)"));
		assertEquals(1, frames("0"));
	}

	@Test
	public void webcamThatCannotBeOpenedFailsWithEvent9() {
		PhoneAndroidService s = startWithMainScreen();
		// No camera with id 7 is registered, so opening fails and the core gets event 9 with id
		// and context.
		s.forms_start_webcam(5, "7", "ctx", 320, 240, false);
		idle();
		assertNotNull(String.valueOf(core()), coreCall("enqueueEvent(9, [7, ctx])"));
	}

	@Test
	public void frontCameraIsBlankedNearTheEarThenClosedAndReopened() {
		addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90);
		addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, 270);
		PhoneAndroidService s = startWithMainScreen();
		s.forms_start_webcam(5, "0", "ctx", 320, 240, false);
		s.forms_start_webcam(5, "1", "ctx", 320, 240, false);
		idle();
		ActiveCamera front = active(s, "1");
		ShadowLog.clear();

		// Near the ear, the front camera's frames still reach the core as event 10 but are blank,
		// so none is converted, while the back camera converts as before.
		s.onProximityChange(true);
		assertNotNull(String.valueOf(core()), coreCall("enqueueEvent(1, [DSP/EARPIECE-PROXIMITY, 1])"));
		front.onFrame(frame());
		assertEquals(1, frames("1"));
		assertNull("a blank frame is not converted", coreCall("prepareCamera2Image("));
		active(s, "0").onFrame(frame());
		assertNotNull(coreCall("prepareCamera2Image(", ", 90, 320, 240, false)"));

		// After 2 s near the ear the front camera is closed, and frames from its old object no
		// longer reach the core.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertNull("front camera closed after 2 s near", active(s, "1"));
		assertNotNull(active(s, "0"));
		front.onFrame(frame());
		assertEquals(1, frames("1"));

		// After 2 s away from the ear the front camera is opened again as a new object, whose
		// frames are converted and mirrored again.
		s.onProximityChange(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		ShadowLog.clear();
		active(s, "1").onFrame(frame());
		assertNotNull(String.valueOf(core()), coreCall("prepareCamera2Image(", ", 270, 320, 240, true)"));
		assertEquals(1, frames("1"));
	}

	@Test
	public void stoppedWebcamDeliversNoMoreFrames() {
		addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, 270);
		PhoneAndroidService s = startWithMainScreen();
		s.forms_start_webcam(5, "1", "ctx", 320, 240, false);
		idle();
		ActiveCamera c = active(s, "1");
		// After the stop, a frame from the old object produces no video call at all.
		s.forms_stop_webcam(5, "1");
		ShadowLog.clear();
		c.onFrame(frame());
		assertNull(active(s, "1"));
		assertEquals(List.of(), video());
	}

	@Test
	public void webcamPausesWithTheMainScreenAndRestartsWhenItReturns() {
		addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, 270);
		PhoneAndroidService s = startForms();
		ActivityController<PhoneAndroidActivity> screen = Robolectric.buildActivity(PhoneAndroidActivity.class).create();
		idle();
		s.forms_start_webcam(5, "1", "ctx", 320, 240, false);
		idle();
		// Destroying the main screen closes the camera; a new screen and 2 s of looper time reopen
		// it with the same id, size and mirroring.
		screen.destroy();
		assertNull(active(s, "1"));

		Robolectric.buildActivity(PhoneAndroidActivity.class).create();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		ShadowLog.clear();
		active(s, "1").onFrame(frame());
		assertNotNull(String.valueOf(core()), coreCall("prepareCamera2Image(", ", 270, 320, 240, true)"));
		assertEquals(1, frames("1"));
	}
}
