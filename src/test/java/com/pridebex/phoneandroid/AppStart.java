package com.pridebex.phoneandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android's launcher does and saves a picture of the main screen to
 * target/screen.png. Excluded from the default run (its graphics mode would make a second
 * Robolectric configuration); run it alone: mvn -q test -Dtest=AppStart
 * Robolectric's WebView draws no page, so the picture shows the window around it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {
	private static final String URL = "http://127.0.0.1:8080/";

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		// The launcher icon: the manifest's MAIN/LAUNCHER activity.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo ri = app.getPackageManager().resolveActivity(main, 0);
		Activity launcher = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(ri.activityInfo.name),
				new Intent(main).setClassName(app, ri.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
		System.out.println("launched: " + launcher.getClass().getName());

		// The service the launcher started comes up; the core starts its session and its web server.
		Intent serviceIntent = shadowOf(app).getNextStartedService();
		PhoneAndroidService service = Robolectric.buildService(PhoneAndroidService.class, serviceIntent).create().startCommand(0, 1).get();
		idle();
		service.forms_create(1);
		service.forms_webserver_started(0, URL, "Mozilla/5.0 (Linux; Android 15) AppStart", URL, "");
		idle();

		// The main screen the launcher started.
		Intent screenIntent = shadowOf(launcher).getNextStartedActivity();
		Activity shown = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(screenIntent.getComponent().getClassName()), screenIntent)
				.setup().get();
		idle();
		View decor = shown.getWindow().getDecorView();
		WebView webView = findWebView(decor);
		System.out.println("shown: " + shown.getClass().getName());
		System.out.println("loaded: " + (webView != null ? shadowOf(webView).getLastLoadedUrl() : "no WebView"));

		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved: " + png.getAbsolutePath() + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
	}

	private static WebView findWebView(View v) {
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = findWebView(((ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		}
		return null;
	}
}
