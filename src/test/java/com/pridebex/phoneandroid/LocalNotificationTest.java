/*
 * Tests local notifications posted through forms_add_local_notification. It covers posting and
 * removal by ref prefix, loading the large icon from an HTTP URL, falling back to the app icon
 * when loading fails, and posting nothing when the notification is removed while its icon still
 * loads. A loopback HttpServer serves the icon, held back by a latch so a test can delay the
 * response. await polls, since with an icon URL the notification appears later, off the test
 * thread.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class LocalNotificationTest extends AppTestBase {
	/**
	 * Icon server of the current test, stopped after each test.
	 */
	private HttpServer server;

	@After
	public void stopServer() {
		// stop(0) closes at once without waiting for open exchanges.
		if (server != null) server.stop(0);
	}

	/** Serves a 3x2 PNG at /icon.png on loopback, after release opens; returns its URL. */
	private String serveIcon(final CountDownLatch release) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		final byte[] body = png.toByteArray();
		// Port 0 lets the system choose a free port, read back below for the URL; a backlog of 0
		// takes the default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/icon.png", exchange -> {
			try {
				// Holds the response until the latch opens or ten seconds pass; a latch of 0
				// answers at once.
				release.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png";
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static void add(PhoneAndroidService s, String ref, String iconUrl) {
		// Title, text and the number 4 stay fixed; only the ref and icon URL vary between tests.
		s.forms_add_local_notification(0, ref, 4, "Anna", "Hello", "", iconUrl, "", "", "", "", "");
	}

	private Notification await(String ref, int id) throws InterruptedException {
		// Polls up to 200 times at 50 ms, about ten seconds, and returns null if nothing was
		// posted by then.
		for (int i = 0; i < 200 && notifications().getNotification(ref, id) == null; i++) Thread.sleep(50);
		return notifications().getNotification(ref, id);
	}

	private int largeIconWidth(Notification n) {
		// The bitmap width tells the served 3-pixel image apart from the fallback icon.
		return ((BitmapDrawable) n.getLargeIcon().loadDrawable(app)).getBitmap().getWidth();
	}

	@Test
	public void postedThenRemovedByRefPrefix() {
		PhoneAndroidService s = startForms();
		add(s, "chat:anna", "");
		add(s, "call:bob", null);
		// With an empty or null icon URL the notifications are looked up without waiting, so they
		// were posted during the add call.
		Notification n = notifications().getNotification("chat:anna", 6);
		assertNotNull(n);
		assertEquals("MyApps events", n.getChannelId());
		assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(notifications().getNotification("call:bob", 8));

		// Removal by "chat:" drops only refs starting with that prefix.
		s.forms_remove_local_notification(0, "chat:");
		assertNull(notifications().getNotification("chat:anna", 6));
		assertNotNull(notifications().getNotification("call:bob", 8));
	}

	@Test
	public void postedWithIconLoadedFromUrl() throws Exception {
		PhoneAndroidService s = startForms();
		add(s, "chat:anna", serveIcon(new CountDownLatch(0)));
		Notification n = await("chat:anna", 6);
		assertNotNull(n);
		assertEquals(3, largeIconWidth(n));
	}

	@Test
	public void postedWithDefaultIconWhenIconLoadFails() throws Exception {
		int port;
		// Binds a loopback port and closes it again, so the URL below points at a port with
		// nothing listening and the fetch fails.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		PhoneAndroidService s = startForms();
		add(s, "chat:anna", "http://127.0.0.1:" + port + "/icon.png");
		Notification n = await("chat:anna", 6);
		assertNotNull(n);
		assertEquals(BitmapFactory.decodeResource(app.getResources(), com.pridebex.myapps.R.drawable.icon).getWidth(), largeIconWidth(n));
	}

	@Test
	public void notPostedWhenRemovedWhileIconLoads() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		String url = serveIcon(release);
		PhoneAndroidService s = startForms();
		// Snapshot of live threads, so the join below waits only for threads started after it.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		add(s, "chat:anna", url);
		// Removed while the server still holds back the icon; the latch is released only
		// afterwards.
		s.forms_remove_local_notification(0, "chat:anna");
		release.countDown();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(10000);
		assertNull(notifications().getNotification("chat:anna", 6));
	}
}
