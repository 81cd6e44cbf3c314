/*
 * Checks that the call-log import hands each row of the system call log to the core as event 28
 * and closes each batch with event 29. It also checks that a change to the call log sends event
 * 32. A provider registered under the call-log authority supplies the rows, and the tests read the
 * events back from the core log.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class CallLogImportTest extends AppTestBase {
	/** The system call log with two calls, and more of the second kind up to calls. */
	public static class CallLogProvider extends ContentProvider {
		/**
		 * The row count: one missed call, then calls minus one outgoing calls, e.g. 105 gives 1 +
		 * 104 rows.
		 */
		int calls = 2;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor c = new MatrixCursor(new String[] { CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE,
					CallLog.Calls.CACHED_NAME, CallLog.Calls.DURATION, CallLog.Calls.NEW, CallLog.Calls.IS_READ });
			c.addRow(new Object[] { "+49301234", CallLog.Calls.MISSED_TYPE, 1700000000000L, "Alice", 0, 1, 0 });
			for (int i = 1; i < calls; i++) c.addRow(new Object[] { "+49305678", CallLog.Calls.OUTGOING_TYPE, 1700000100000L, null, 42, 0, 1 });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void callLogImportedAsEvents28And29() {
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		PhoneAndroidService s = startForms();
		s.forms_phonelist_import(0, false);
		List<String> events = new ArrayList<>();
		for (String c : core()) if (c.startsWith("enqueueEvent(28") || c.startsWith("enqueueEvent(29")) events.add(c);
		// The DATE of 1700000000000 ms reaches the core as 1700000000 seconds. The call type
		// becomes 2 for the missed row and 16 for the outgoing one, and a missing name passes as
		// null. The last value is true for the row with NEW 1 and IS_READ 0 and false for the
		// other.
		assertEquals("[enqueueEvent(28, [0, 2, 1700000000, +49301234, 0, Alice, true]), "
				+ "enqueueEvent(28, [0, 16, 1700000100, +49305678, 42, null, false]), enqueueEvent(29, [0, 0])]", events.toString());
	}

	@Test
	public void longCallLogArrivesWholeInBatchesAndAnAbortStartsOver() {
		// setupContentProvider returns the registered instance, so the row count can be set before
		// the import queries it.
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY).calls = 105;
		PhoneAndroidService s = startForms();
		s.forms_phonelist_import(0, false);
		s.forms_phonelist_import(0, false);
		assertEquals(105, events("enqueueEvent(28,").size());
		// 105 rows take two import calls: the first ends with event 29 carrying 1, the second with
		// 0, and together they send each row once.
		assertEquals("[enqueueEvent(29, [0, 1]), enqueueEvent(29, [0, 0])]", events("enqueueEvent(29,").toString());

		s.forms_phonelist_import(0, false);
		// The true argument aborts the import under way.
		s.forms_phonelist_import(0, true);
		ShadowLog.clear();
		s.forms_phonelist_import(0, false);
		// After the abort a new import starts again from the first row, not where the aborted one
		// stopped.
		assertEquals("enqueueEvent(28, [0, 2, 1700000000, +49301234, 0, Alice, true])", events("enqueueEvent(28,").get(0));
	}

	private static List<String> events(String prefix) {
		List<String> events = new ArrayList<>();
		for (String c : core()) if (c.startsWith(prefix)) events.add(c);
		return events;
	}

	@Test
	public void callLogChangeSendsEvent32() {
		startForms();
		// A change notice on the calls URI alone, with no import, yields event 32 once the looper
		// idles.
		app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		idle();
		assertTrue(core().toString(), core().contains("enqueueEvent(32, [0])"));
	}
}
