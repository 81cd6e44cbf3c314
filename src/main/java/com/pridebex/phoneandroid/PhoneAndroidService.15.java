package com.pridebex.phoneandroid;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.PhoneAccountHandle;
import android.text.Html;
import android.util.Log;

import androidx.core.content.FileProvider;
import com.pridebex.androidilib.JsonIo;
import com.pridebex.androidlib.MyConnectionService;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Service that gathers and clears the app's log files, mirrors files between internal storage and
 * appExternalDirectory, reads flags from config.json and feeds the call log to the forms layer in
 * batches.
 */
public class PhoneAndroidService extends Service {
	private LogcatThread logcatThread;
	public File appExternalDirectory;
	public String dial_location_country_code;
	public String dial_location_international_prefix;
	public String dial_location_national_prefix;

	public void email_logs() {
		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		}
		catch(PackageManager.NameNotFoundException nnfe) {
			// Nothing to do here
		}
		// Attachments are added only for files that exist and are readable, so any subset of the
		// logs can be sent.
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		String subject = "Traces for build " + pi.versionName + ". Details of incident: ";
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<p><b>" + subject + "</b></p>"));
		emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, "<p><b>" + subject + "</b></p>");
		ArrayList<Uri> uris = new ArrayList<Uri>();
		File logFile = new File(appExternalDirectory + "/config.json");
		if (logFile.exists() && logFile.canRead()) {
			// The authority must match a FileProvider declared for this package; getUriForFile
			// throws IllegalArgumentException for a file outside its configured paths.
			Uri u = FileProvider.getUriForFile(this, getPackageName() + ".file_provider", logFile);
			uris.add(u);
		}
		logFile = new File(appExternalDirectory + "/phone_logcat.txt");
		if (logFile.exists() && logFile.canRead()) {
			Uri u = FileProvider.getUriForFile(this, getPackageName() + ".file_provider", logFile);
			uris.add(u);
		}
		// Rotated logcat files use indices 0 to 3.
		for (int i = 0; i < 4; i++) {
			logFile = new File(appExternalDirectory + "/phone_logcat" + String.valueOf(i) + ".txt");
			if (logFile.exists() && logFile.canRead()) {
				Uri u = FileProvider.getUriForFile(this, getPackageName() + ".file_provider", logFile);
				uris.add(u);
			}
		}
		logFile = new File(appExternalDirectory + "/phone_exceptions.txt");
		if (logFile.exists() && logFile.canRead()) {
			Uri u = FileProvider.getUriForFile(this, getPackageName() + ".file_provider", logFile);
			uris.add(u);
		}
		logFile = new File(appExternalDirectory + "/phone_startlog.txt");
		if (logFile.exists() && logFile.canRead()) {
			Uri u = FileProvider.getUriForFile(this, getPackageName() + ".file_provider", logFile);
			uris.add(u);
		}
		for (int i = 0; i < 4; i++) {
			logFile = new File(appExternalDirectory + "/phone_crashlog" + String.valueOf(i) + ".txt");
			if (logFile.exists() && logFile.canRead()) {
				Uri u = FileProvider.getUriForFile(this, getPackageName() + ".file_provider", logFile);
				uris.add(u);
			}
		}
		for (int i = 0; i < 4; i++) {
			logFile = new File(appExternalDirectory + "/log/LOG0." + String.valueOf(i) + ".txt");
			if (logFile.exists() && logFile.canRead()) {
				Uri u = FileProvider.getUriForFile(this, getPackageName() + ".file_provider", logFile);
				uris.add(u);
			}
		}
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a Service
		// context.
		startActivity(Intent.createChooser(emailIntent, "Send e-mail").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public void clearLogs() {
		Log.e(getApplicationContext().getString(com.pridebex.myapps.R.string.app_name), "PhoneAndroidService@clearLogs()");

		// stop logcat thread
		if (logcatThread != null) {
			logcatThread.save_log_exit = true;
			try {
				// Waits at most 20 ms; the reference is dropped afterwards whether or not the
				// thread has ended.
				logcatThread.join(20);
			} catch (InterruptedException ie) {
				Log.e(getApplicationContext().getString(com.pridebex.myapps.R.string.app_name), "PhoneAndroidService@clearLogs() could not join logcatThread! " + ie.getMessage());
				PhoneAndroidActivity.instance().show_toast("Could not delete logs!");
				// Returns with the thread told to exit and not restarted, and with no files
				// deleted.
				return;
			}
			logcatThread = null;
		}

		File dir = getFilesDir();
		File[] files = dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) continue;
				// Matches phone_logcat.txt as well as the rotated phone_logcat0..3.txt.
				if (file.getName().contains("phone_logcat"))
					file.delete();
			}
		}

		dir = appExternalDirectory;
		files = dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) continue;
				if (file.getName().contains("phone_logcat"))
					file.delete();
			}
		}

		// restart logcat thread
		logcatThread = new LogcatThread();
		logcatThread.start();
		Log.e(getApplicationContext().getString(com.pridebex.myapps.R.string.app_name), "PhoneAndroidService@clearLogs() logs were cleared!");
		PhoneAndroidActivity.instance().show_toast("Logs deleted!");
	}

	/**
	 * Copies name from appExternalDirectory into internal storage, overwriting the target; IO
	 * errors are ignored and may leave a partial copy.
	 */
	public void initFromExternal(String name) {
		File source = new File(appExternalDirectory + "/" + name);
		File target = new File(getFilesDir() + "/" + name);
		if (source.exists()) {
			try {
				byte[] buf = new byte[1024];
				int len;
				FileInputStream in = new FileInputStream(source);
				FileOutputStream out = new FileOutputStream(target);
				len = in.read(buf);
				// read returns -1 at end of file, which ends the loop.
				while (len > 0) {
					out.write(buf, 0, len);
					len = in.read(buf);
				}
				in.close();
				out.flush();
				out.close();
				// ownerOnly false makes the copy readable and writable by everyone, not only the
				// app.
				target.setReadable(true, false);
				target.setWritable(true, false);
			}
			catch (IOException e) {
			}
		}
	}

	/**
	 * name is relative to appExternalDirectory. Children are deleted first because File.delete
	 * fails on a non-empty directory.
	 */
	public void deleteExternal(String name) {
		File source = new File(appExternalDirectory + "/" + name);
		if (source.isDirectory()) {
			String list[] = source.list();
			for (int i = 0; i < list.length; i++) {
				deleteExternal(name + "/" + list[i]);
			}
		}
		source.delete();
	}

	public void copyToExternal(String name) {
		if (appExternalDirectory == null)
			return;
		File source = new File(getFilesDir() + "/" + name);
		if (!source.exists())
			return;
		else if (source.isDirectory()) {
			File target = new File(appExternalDirectory + "/" + name);
			// The target directory is removed before copying so the external copy holds no stale
			// files from earlier runs.
			if (target.exists())
				deleteExternal(name);
			target.mkdirs();
			String list[] = source.list();
			for (int i = 0; i < list.length; i++) {
				copyToExternal(name + "/" + list[i]);
			}
		}
		else {
			try {
				File target = new File(appExternalDirectory + "/" + name);
				byte[] buf = new byte[1024];
				int len;
				FileInputStream in = new FileInputStream(source);
				FileOutputStream out = new FileOutputStream(target);
				len = in.read(buf);
				while (len > 0) {
					out.write(buf, 0, len);
					len = in.read(buf);
				}
				in.close();
				out.flush();
				out.close();
				target.setReadable(true, false);
				target.setWritable(true, false);
				scanFile(target.getPath());
			}
			catch (IOException e) {
			}
		}
	}

	/**
	 * Returns up to len bytes that follow the first occurrence of pattern in file, using a
	 * Knuth-Morris-Pratt search. Returns null when the file is missing, the pattern is not found
	 * or reading fails; the result is shorter than len when the file ends first.
	 */
	public static byte[] lookup_in_file(File file, String pattern, int len)
	{
		byte[] result = null;
		if (file.exists()) {
			try {
				// compute prefix function of pattern
				int pi[] = new int[pattern.length()];
				int k = 0;
				// -1 is the sentinel for "no shorter prefix left", which tells the search to drop
				// the current input byte and restart the pattern.
				pi[0] = -1;
				for (int q = 1; q < pattern.length(); q++) {
					// When the next pattern char equals the one at k, a mismatch here would fail
					// the same way at k, so the entry jumps straight to pi[k].
					pi[q] = (pattern.charAt(q) == pattern.charAt(k) ? pi[k] : k);
					while (k != -1 && pattern.charAt(q) != pattern.charAt(k)) {
						k = pi[k];
					}
					k++;
				}
				// Buffer
				byte[] buf = new byte[1024];
				int len1 = 0;
				int len2 = 0;
				int pos = 0;
				FileInputStream reader = new FileInputStream(file);
				len1 = reader.read(buf);
				do {
					pos = 0;
					// len2 keeps its value across reads, so a match split over two 1024-byte
					// buffers is still found.
					while (pos < len1 && len2 < pattern.length()) {
						if (buf[pos] == pattern.charAt(len2)) {
							len2++;
							pos++;
						}
						else {
							// fall back in the pattern, advance only when nothing matches
							len2 = pi[len2];
							if (len2 == -1) {
								len2 = 0;
								pos++;
							}
						}
					}
					// Stops at end of file (read returns -1) or once the whole pattern has
					// matched; pos then points just past the match.
					if (len1 <= 0 || len2 >= pattern.length())
						break;
					len1 = reader.read(buf);
				} while (true);
				if (len2 >= pattern.length()) {
					// Example with len 8: a match ending at pos 1020 of a full 1024-byte buffer
					// leaves 4 bytes here, and the other 4 are read from the stream below.
					if (len1 - pos >= len) {
						result = new byte[len];
						System.arraycopy(buf, pos, result, 0, len);
					}
					else if (len1 > 0) {
						byte[] front = new byte[len1 - pos];
						System.arraycopy(buf, pos, front, 0, front.length);
						byte[] back = new byte[len - (len1 - pos)];
						len1 = reader.read(back, 0, back.length);
						if (len1 > 0) {
							byte[] result1 = new byte[front.length + len1];
							System.arraycopy(front, 0, result1, 0, front.length);
							System.arraycopy(back, 0, result1, front.length, len1);
							result = result1;
						}
					}
				}
				reader.close();
			}
			catch (IOException e) {
			}
		}
		return result;
	}

	/**
	 * Always returns 3 on API 34 and above, otherwise 2. With 2, boot_autostart is true whatever
	 * the network state; with 3 both deciders below return false. The values 0 and 1 are handled
	 * there but never produced here.
	 */
	public static int read_cpu_autostart(Context context) {
		if (android.os.Build.VERSION.SDK_INT >= 34)
			return 3;
		return 2;
	}

	// Decide if starting App directly
	public static boolean boot_autostart(Context context) {
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		int cpu_autostart = read_cpu_autostart(context);
		// 1 accepts any connected network; 0 accepts only Wi-Fi, Ethernet, Bluetooth or WiMAX.
		return (cpu_autostart == 2 || (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED &&
		          ((cpu_autostart == 1 || (cpu_autostart == 0 &&
		    	    (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET ||
		    	     networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH || networkInfo.getType() == ConnectivityManager.TYPE_WIMAX))))));
	}

	// Decide if reconnect or stay disconnected
	public static boolean connectivity_autostart(Context context) {
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		int cpu_autostart = read_cpu_autostart(context);
		// Unlike boot_autostart, the value 2 gives no unconditional true here, so with 2 or 3 this
		// always returns false.
		return ((networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) &&
				 (cpu_autostart == 1 || (cpu_autostart == 0 &&
				  (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET ||
				   networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH || networkInfo.getType() == ConnectivityManager.TYPE_WIMAX))));
	}

	// Check if push autostart is enabled
	public static boolean push_autostart(Context context) {
		File configFile = new File(context.getFilesDir() + "/config.json");
		// A missing config.json has length 0, so nothing is read and the flag falls back to its
		// default below.
		byte[] content = new byte[(int)configFile.length()];
		try {
			FileInputStream reader = new FileInputStream(configFile);
			reader.read(content);
			reader.close();
		} catch (IOException ioe) {
			// nothing to do here
		}
		String json = new String(content);
		JsonIo jsonio = new JsonIo();
		jsonio.decode(json);
		// 0xffff is passed as the parent to get the root, and a returned 0xffff is treated as
		// "object not present".
		int root = jsonio.get_object(0xffff, null);
		int no_push_autostart = jsonio.get_object(root, "noPushAutostart");
		String b = null;
		if (no_push_autostart != 0xffff) {
			b = jsonio.get_value(no_push_autostart, 0, "value");
		}
		// Defaults to enabled: only an explicit "true" in noPushAutostart.value turns push
		// autostart off.
		return (b == null || !b.equals("true"));
	}

	// Check if phone account is enabled
	public static boolean phone_account_enabled(Context context) {
		File configFile = new File(context.getFilesDir() + "/config.json");
		byte[] content = new byte[(int)configFile.length()];
		try {
			FileInputStream reader = new FileInputStream(configFile);
			reader.read(content);
			reader.close();
		} catch (IOException ioe) {
			// nothing to do here
		}
		String json = new String(content);
		JsonIo jsonio = new JsonIo();
		jsonio.decode(json);
		int root = jsonio.get_object(0xffff, null);
		// This flag is a plain value on the root, not an object with a "value" member like the
		// other flags.
		String b = jsonio.get_value(root, 0, "phoneAccountEnabled");
		return (b != null && b.equals("true"));
	}

	// Get push password
	public static String push_password(final Context context) {
		File configFile = new File(context.getFilesDir() + "/config.json");
		byte[] content = new byte[(int)configFile.length()];
		try {
			FileInputStream reader = new FileInputStream(configFile);
			reader.read(content);
			reader.close();
		} catch (FileNotFoundException fnfe) {
			Log.e(context.getString(com.pridebex.myapps.R.string.app_name), "no password", fnfe);
			return null;
		} catch (IOException ioe) {
			Log.e(context.getString(com.pridebex.myapps.R.string.app_name), "no password", ioe);
			return null;
		}
		String json = new String(content);
		JsonIo jsonio = new JsonIo();
		jsonio.decode(json);
		int root = jsonio.get_object(0xffff, null);
		String password = jsonio.get_string(root, "pushPassword");
		if (password == null) {
			Log.e(context.getString(com.pridebex.myapps.R.string.app_name), "no password");
		}
		return password;
	}

	// Check if signaling app is enabled
	public static boolean use_signaling_app(Context context) {
		File configFile = new File(context.getFilesDir() + "/config.json");
		byte[] content = new byte[(int)configFile.length()];
		try {
			FileInputStream reader = new FileInputStream(configFile);
			reader.read(content);
			reader.close();
		} catch (IOException ioe) {
			// nothing to do here
		}
		String json = new String(content);
		JsonIo jsonio = new JsonIo();
		jsonio.decode(json);
		int root = jsonio.get_object(0xffff, null);
		int signaling_app = jsonio.get_object(root, "signalingApp");
		String b = null;
		if (signaling_app != 0xffff) {
			b = jsonio.get_value(signaling_app, 0, "value");
		}
		Log.e(context.getString(com.pridebex.myapps.R.string.app_name), "using signaling app: " + b);
		return (b != null && b.equals("true"));
	}

	// Check if avoid native call screen is enabled
	public static boolean avoid_native_call_screen(Context context) {
		File configFile = new File(context.getFilesDir() + "/config.json");
		byte[] content = new byte[(int)configFile.length()];
		try {
			FileInputStream reader = new FileInputStream(configFile);
			reader.read(content);
			reader.close();
		} catch (IOException ioe) {
			// nothing to do here
		}
		String json = new String(content);
		JsonIo jsonio = new JsonIo();
		jsonio.decode(json);
		int root = jsonio.get_object(0xffff, null);
		int avoid_native_call_screen = jsonio.get_object(root, "avoidNativeCallScreen");
		String b = null;
		if (avoid_native_call_screen != 0xffff) {
			b = jsonio.get_value(avoid_native_call_screen, 0, "value");
		}
		Log.e(context.getString(com.pridebex.myapps.R.string.app_name), "avoid native call screen: " + b);
		return (b != null && b.equals("true"));
	}

	// Check if hiding from native call list is enabled
	public static boolean hide_from_native_call_list(Context context) {
		File configFile = new File(context.getFilesDir() + "/config.json");
		byte[] content = new byte[(int)configFile.length()];
		try {
			FileInputStream reader = new FileInputStream(configFile);
			reader.read(content);
			reader.close();
		} catch (IOException ioe) {
			// nothing to do here
		}
		String json = new String(content);
		JsonIo jsonio = new JsonIo();
		jsonio.decode(json);
		int root = jsonio.get_object(0xffff, null);
		int hide_from_native_call_list = jsonio.get_object(root, "hideFromNativeCallList");
		String b = null;
		if (hide_from_native_call_list != 0xffff) {
			b = jsonio.get_value(hide_from_native_call_list, 0, "value");
		}
		Log.e(context.getString(com.pridebex.myapps.R.string.app_name), "hide from native call list: " + b);
		return (b != null && b.equals("true"));
	}

	//
	// Phone methods
	//

	Cursor phonelist_cursor;
	int phonelist_date_column;
	int phonelist_number_column;
	int phonelist_duration_column;
	int phonelist_type_column;
	int phonelist_is_read_column;
	int phonelist_cached_name_column;

	/**
	 * Sends at most 100 call-log entries per call. last means the cursor is on a valid row; event
	 * 29 tells the receiver whether more rows remain.
	 */
	public void forms_event_phonelist_import(Cursor phone_cursor, boolean last) {
		for (int i = 0; i < 100 && last; i++) {
			// Missed calls map to 2, incoming to 1 and every other type to 16. The date goes from
			// milliseconds to seconds, and is_read 0 is sent as true.
			enqueueEvent(28, new Object[] { 0,
				      (phonelist_cursor.getInt(phonelist_type_column) == CallLog.Calls.MISSED_TYPE ? 2 :
				          (phonelist_cursor.getInt(phonelist_type_column) == CallLog.Calls.INCOMING_TYPE ?  1 : 16)),
				  (int)(phonelist_cursor.getLong(phonelist_date_column) / 1000),
				  (phonelist_cursor.getString(phonelist_number_column) != null ? contactNumber(phonelist_cursor.getString(phonelist_number_column)) : ""),
				  (int)phonelist_cursor.getLong(phonelist_duration_column),
				  phonelist_cursor.getString(phonelist_cached_name_column),
				  (phonelist_cursor.getInt(phonelist_is_read_column) == 0 ? true : false)
			});
			last = phonelist_cursor.moveToNext();
		}
		enqueueEvent(29, new Object[] {  0, (last ? 1 : 0) });
		// The cursor is closed and cleared once exhausted, so later calls need a new cursor.
		if (!last) {
			phonelist_cursor.close();
			phonelist_cursor = null;
		}
	}

	public void forms_phonelist_import(int id, boolean abort) {
		// An abort is reported as event 29 with -1; otherwise the cursor moves on and the next
		// batch is sent.
		if (abort)
			enqueueEvent(29, new Object[] {  0, -1 });
		else
			forms_event_phonelist_import(phonelist_cursor, phonelist_cursor.moveToNext());
	}

	/**
	 * Tries up to three lookups: the number as given, then with + replaced by the international
	 * prefix, then in national form.
	 */
	public String getContactDisplayNameByNumber(String number) {
		String name = null;
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		if (sdkVersion >= 5) {
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			ContentResolver contentResolver = getContentResolver();
			// First check number as is
			Cursor contactLookup = null;
			try {
				contactLookup = contentResolver.query(uri, new String[] { BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			}
			catch(RuntimeException re) {
				/* ignored */
			}
			try {
				if (contactLookup != null && contactLookup.getCount() > 0) {
					contactLookup.moveToNext();
					name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
				}
			}
			finally {
				if (contactLookup != null)
					contactLookup.close();
			}
			if (name == null) {
				// The fallback lookups need a known country code and both prefixes, and apply only
				// to numbers starting with +.
				if (dial_location_country_code == null || dial_location_country_code.length() == 0 || dial_location_national_prefix == null || dial_location_international_prefix == null || !number.startsWith("+"))
					return null;
				// Then check international prefix
				if (dial_location_international_prefix.length() != 0) {
					uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(dial_location_international_prefix + number.substring(1)));
					contactLookup = null;
					try {
						contactLookup = contentResolver.query(uri, new String[] { BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
					}
					catch(RuntimeException re) {
						/* ignored */
					}
					try {
						if (contactLookup != null && contactLookup.getCount() > 0) {
							contactLookup.moveToNext();
							name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
						}
					}
					finally {
						if (contactLookup != null)
							contactLookup.close();
					}
				}
				// Example with country code 49, national prefix 0 and international prefix 00:
				// +49301234 was tried above as 0049301234 and is tried here as 0301234. The
				// national prefix is not added twice when the rest already starts with it.
				if (name == null && number.startsWith("+" + dial_location_country_code)) {
					// And finally check with national prefix prepended
					uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode((number.substring(dial_location_country_code.length() + 1).startsWith(dial_location_national_prefix) ? "" : dial_location_national_prefix) + number.substring(dial_location_country_code.length() + 1)));
					contactLookup = null;
					try {
						contactLookup = contentResolver.query(uri, new String[] { BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
					}
					catch(RuntimeException re) {
						/* ignored */
					}
					try {
						if (contactLookup != null && contactLookup.getCount() > 0) {
							contactLookup.moveToNext();
							name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
						}
					}
					finally {
						if (contactLookup != null)
							contactLookup.close();
					}
				}
			}
		}
		return name;
	}

	public void forms_phonelist_loop(int id) {
		enqueueEvent(30, new Object[] { 0 });
	}

	private static PhoneAccountHandle cxAccountHandle = null;
	public static void cancelOutgoingCall(android.net.Uri uri) {
		// Delegates only on API 23 and above, and only once cxAccountHandle is set.
		if (cxAccountHandle != null && android.os.Build.VERSION.SDK_INT >= 23) {
			MyConnectionService.cancelOutgoingCall(uri);
		}
	}

	public static boolean isShowingIncomingCallUi() {
		return android.os.Build.VERSION.SDK_INT >= 23 && cxAccountHandle != null && MyConnectionService.isShowingIncomingCallUi();
	}
}
