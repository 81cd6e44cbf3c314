/*
 * Records an uncaught exception's timestamp and stack trace, then passes the crash on to the
 * handler that was the default when this one was constructed. The report goes first to a fixed
 * file in the app's internal files directory and, if external storage is mounted, again to a
 * download directory there. Each write replaces the previous file, so only the latest crash is
 * kept.
 */
package com.pridebex.androidlib;

import android.os.Build;
import android.os.Environment;
import android.text.format.Time;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	public static final String EXCEPTION_FILE_NAME = "phone_exception.txt";
	public static final String EXCEPTIONS_FILE_PREFIX = "phone_exception_";
	public static final String EXCEPTIONS_FILE_EXTENSION = ".txt";

	private Thread.UncaughtExceptionHandler defaultUEH;

    public MyUncaughtExceptionHandler() {
		// Captured at construction so the crash can be forwarded after logging.
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

	@Override
	public void uncaughtException(Thread t, Throwable e) {

		Time now = new Time();
		now.setToNow();

		// Passing false formats date and time rather than a date only.
		String date = now.format3339(false);

		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);

		e.printStackTrace(printWriter);

		String stacktrace = result.toString();
		printWriter.close();

		String externalDir = Environment.getExternalStorageDirectory() + "/Android/data/com.pridebex.myapps/files/Download";

		try {
			File file = new File("/data/data/com.pridebex.myapps/files/" + EXCEPTION_FILE_NAME);

			// The false append flag truncates any earlier report.
			BufferedWriter buf = new BufferedWriter(new FileWriter(file.getPath(), false));
			buf.write(date);
			buf.newLine();
			buf.write(stacktrace);
			buf.flush();
			buf.close();

			// On API level 9 (Android 2.3) and above, keep the internal file readable and writable
			// by the app alone
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD) {
				file.setReadable(true, true);
				file.setWritable(true, true);
			}
		}
		catch (Exception ioe) {
			ioe.printStackTrace();
		}
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File f = new File(externalDir);
			// Creates any missing parent directories; a failure surfaces as an exception from the
			// writer below.
			f.mkdirs();
			try {
				File file = new File(externalDir + "/" + EXCEPTION_FILE_NAME);

				BufferedWriter buf = new BufferedWriter(new FileWriter(file.getPath(), false));
				buf.write(date);
				buf.newLine();
				buf.write(stacktrace);
				buf.flush();
				buf.close();

				// On API level 9 (Android 2.3) and above, make the file readable and writable for everyone
				if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD) {
					file.setReadable(true, false);
					file.setWritable(true, false);
				}
			}
			catch (Exception ioe) {
				ioe.printStackTrace();
			}
		}

		// Runs only after both writes, so the files exist before default handling proceeds.
		defaultUEH.uncaughtException(t, e);
    }
}
