/*
 * Checks contact search and number lookup against a provider holding one contact. Search sends one
 * SearchInfo per match as event 13 and ends with SearchResult; lookup sends LookupInfo as event 15
 * and ends with LookupResult. results keeps asking for more until the end marker appears, then
 * collects both event kinds from the core log.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ContactsSearchTest extends AppTestBase {

	/** Android's contacts provider with one contact (id 7), enough for the app's three queries. */
	public static class Contacts extends QueryProvider {
		/**
		 * Every number the app looked up, in order; it is static, so a test that reads it clears
		 * it first.
		 */
		static final List<String> lookups = new ArrayList<>();
		/**
		 * Rows of contact id, mime type, up to three values and a photo blob, all for contact 7.
		 */
		static final Object[][] DATA = {
			{ "7", "vnd.android.cursor.item/name", "Anna Berg", "Anna", "Berg", null },
			{ "7", "vnd.android.cursor.item/phone_v2", "+4917012345", 2, null, null },
			{ "7", "vnd.android.cursor.item/phone_v2", "+4989123", 3, null, null },
			{ "7", "vnd.android.cursor.item/email_v2", "anna@example.com", null, null, null },
			{ "7", "vnd.android.cursor.item/sip_address", "anna@pbx.example.com", null, null, null },
			{ "7", "vnd.android.cursor.item/photo", null, null, null, new byte[] { 1 } },
		};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			// Three query kinds are told apart: a phone_lookup path, a projection starting with
			// contact_id (the search), and anything else. Anything else is read as a request for
			// the data rows of the contact id in args[0].
			if (uri.getPathSegments().get(0).equals("phone_lookup")) {
				lookups.add(uri.getLastPathSegment());
				if (uri.getLastPathSegment().equals("+4989123")) c.addRow(new Object[] { "7" });
			}
			else if (projection[0].equals("contact_id")) {
				c.addRow(new Object[] { "7" });
			}
			else {
				for (Object[] d : DATA) {
					if (!d[0].equals(args[0])) continue;
					Object[] row = new Object[projection.length];
					row[0] = d[1];
					row[1] = d[2];
					row[2] = d[3];
					row[3] = d[4];
					// The photo blob goes to column 15, so the data projection must have at least
					// 16 columns or this throws.
					row[15] = d[5];
					c.addRow(row);
				}
			}
			return c;
		}
	}

	/** The contact events (13, 15) handed to the core; event 14 makes the core ask for more, as here. */
	private static List<String> results(PhoneAndroidService s, String end) {
		// Gives up after 10 tries, so a missing end marker fails on the list instead of looping
		// forever.
		for (int i = 0; i < 10 && coreCall(end) == null; i++) s.forms_contacts_search_more(1);
		List<String> l = new ArrayList<>();
		for (String c : core()) if (c.startsWith("enqueueEvent(13,") || c.startsWith("enqueueEvent(15,")) l.add(c);
		return l;
	}

	@Test
	public void searchSendsEachContactAndTheEndOfResult() {
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		PhoneAndroidService s = startForms();
		s.forms_webserver_started(1, "http://127.0.0.1:8080/app", "ua", "http://127.0.0.1:8080", null);

		s.forms_contacts_search(1, "ref1", "Ann");

		assertEquals(Arrays.asList(
				"enqueueEvent(13, [ref1, {\"mt\":\"SearchInfo\",\"dn\":\"Anna Berg\",\"relevance\":2000,\"type\":\"contact\",\"adjust\":true,"
						+ "\"photourl\":\"http://127.0.0.1:8080/contactsphoto7.png\",\"contact\":{\"givenname\":\"Anna\",\"sn\":\"Berg\","
						+ "\"mobile\":[\"+4917012345\"],\"telephonenumber\":[\"+4989123\"],\"email\":[\"anna@example.com\"],"
						+ "\"sip\":[\"anna@pbx.example.com\"]}}])",
				"enqueueEvent(13, [ref1, {\"mt\":\"SearchResult\"}])"),
				results(s, "SearchResult"));
	}

	@Test
	public void lookupTriesEachNumberFormatAndEndsWithLookupResult() {
		Contacts.lookups.clear();
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		PhoneAndroidService s = startForms();

		s.forms_contacts_lookup(1, "ref2", "089123", "00", "0", "", "", "49");

		List<String> l = results(s, "LookupResult");
		// For the dialed 089123 with prefixes 00 and 0 and country 49, three forms are tried in
		// order: the + form, the 00 form and the number as given. All three are queried even
		// though the first already matches.
		assertEquals(Arrays.asList("+4989123", "004989123", "089123"), Contacts.lookups);
		assertEquals(2, l.size());
		assertTrue(l.get(0).startsWith("enqueueEvent(15, [ref2, {\"mt\":\"LookupInfo\",\"dn\":\"Anna Berg\""));
		assertEquals("enqueueEvent(15, [ref2, {\"mt\":\"LookupResult\"}])", l.get(1));
	}

	@Test
	public void withoutContactsProviderOnlyTheEndOfResultIsSent() {
		PhoneAndroidService s = startForms();

		// No provider is registered under the contacts authority, so the search finds nothing but
		// still ends its result.
		s.forms_contacts_search(1, "ref3", "*");

		assertEquals(Arrays.asList("enqueueEvent(13, [ref3, {\"mt\":\"SearchResult\"}])"), results(s, "SearchResult"));
	}
}
