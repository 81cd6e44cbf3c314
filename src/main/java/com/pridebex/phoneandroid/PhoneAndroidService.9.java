package com.pridebex.phoneandroid;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import com.pridebex.androidilib.JsonIo;
import com.pridebex.androidlib.MyConnectionService;
import java.util.ArrayList;

public class PhoneAndroidService extends Service {
  
  private Cursor contactsSearchCursor;
  private int contactsSearchResults;
  private int contactsSearchChunkSize = 100;
  private ArrayList<ContactsSearchData> contactsSearchQueue;
  
  private static final Uri Contacts_CONTENT_URI = Uri.parse("content://com.android.contacts/contacts");
  
  private byte []webserverGetData;
  private int webserverGetPos;
  private ArrayList<WebserverGetData> webserverGetQueue;
  
  private static final Uri ContactsContract_Data_CONTENT_URI = Uri.parse("content://com.android.contacts/data");
  public String webserver_url = "";

  public void forms_contacts_search_more(int instance) {
    Long start = System.currentTimeMillis();
    // A chunk that was cut short ends with contactsSearchResults equal to contactsSearchChunkSize,
    // so the next call starts a fresh chunk of up to 100 results.
    if (contactsSearchResults == contactsSearchChunkSize) {
      contactsSearchResults = 0;
      contactsSearchChunkSize = 100;
    }
    while ((contactsSearchResults < contactsSearchChunkSize) && ((contactsSearchCursor != null) || (contactsSearchQueue.size() != 0))) {
      if (contactsSearchCursor == null) {
        Uri search_uri;
        String []projection;
        String where;
        String sort;
        ContactsSearchData search_data = contactsSearchQueue.get(0);
        // ContactsContract needs SDK level 5. On older levels no cursor is opened, and the entry
        // ends with an empty result.
        if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
          if (search_data.resultEvent == 15) {
            projection = new String[] {"_id"};
            String number =search_data.number; 
            // intl and ntl are the international and national prefixes with the leading prefixSubs
            // removed. They are null when the prefix is empty or does not start with prefixSubs,
            // and the rounds that need them are then skipped.
            String intl = (search_data.prefixIntl != null) && (search_data.prefixIntl.length() != 0) && ((search_data.prefixSubs == null) || search_data.prefixIntl.startsWith(search_data.prefixSubs)) ? (search_data.prefixSubs == null ? search_data.prefixIntl : search_data.prefixIntl.substring(search_data.prefixSubs.length())) : null;
            String ntl = (search_data.prefixNtl != null) && (search_data.prefixNtl.length() != 0) && ((search_data.prefixSubs == null) || search_data.prefixNtl.startsWith(search_data.prefixSubs)) ? (search_data.prefixSubs == null ? search_data.prefixNtl : search_data.prefixNtl.substring(search_data.prefixSubs.length())) : null;
            // each lookup round rewrites the number into the next format (international, national, ...)
            if ((search_data.state == 1) && (search_data.prefixIntl != null) && (search_data.prefixIntl.length() != 0 ) && number.startsWith(search_data.prefixIntl)) {
              number = "+" + number.substring(search_data.prefixIntl.length());
              search_data.state = 2;
            }
            else if ((search_data.state == 1) && (search_data.prefixNtl != null) && (search_data.prefixNtl.length() != 0) && number.startsWith(search_data.prefixNtl) && (search_data.countryCode != null) && (search_data.countryCode.length() != 0)) {
              number = "+" + search_data.countryCode + number.substring(search_data.prefixNtl.length());
              search_data.state = 2;
            }
            else if ((search_data.state == 1) && (search_data.prefixSubs != null) && (search_data.prefixSubs.length() != 0) && number.startsWith(search_data.prefixSubs) && (search_data.countryCode != null) && (search_data.countryCode.length() != 0) && (search_data.areaCode != null) && (search_data.areaCode.length() != 0)) {
              number = "+" + search_data.countryCode + search_data.areaCode + number.substring(search_data.prefixSubs.length());
              search_data.state = 2;
            }
            else if ((search_data.state == 2) && (intl != null) && (search_data.prefixIntl != null) && (search_data.prefixIntl.length() != 0) && number.startsWith(search_data.prefixIntl)) {
              number = intl + number.substring(search_data.prefixIntl.length());
              search_data.state = 0;
            }
            else if ((search_data.state == 2) && (intl != null) && (search_data.prefixNtl != null) && (search_data.prefixNtl.length() != 0) && number.startsWith(search_data.prefixNtl) && (search_data.countryCode != null) && (search_data.countryCode.length() != 0)) {
              number = intl + search_data.countryCode + number.substring(search_data.prefixNtl.length());
              search_data.state = 3;
            }
            else if ((search_data.state == 2) && (intl != null) && (search_data.prefixSubs != null) && (search_data.prefixSubs.length() != 0) && number.startsWith(search_data.prefixSubs) && (search_data.countryCode != null) && (search_data.countryCode.length() != 0) && (search_data.areaCode != null) && (search_data.areaCode.length() != 0)) {
              number = intl + search_data.countryCode + search_data.areaCode + number.substring(search_data.prefixSubs.length());
              search_data.state = 3;
            }
            else if ((search_data.state == 3) && (ntl != null) && (search_data.prefixNtl != null) && (search_data.prefixNtl.length() != 0) && number.startsWith(search_data.prefixNtl)) {
              number = ntl + number.substring(search_data.prefixNtl.length());
              search_data.state = 0;
            }
            else if ((search_data.state == 3) && (ntl != null) && (search_data.prefixSubs != null) && (search_data.prefixSubs.length() != 0) && number.startsWith(search_data.prefixSubs) && (search_data.areaCode != null) && (search_data.areaCode.length() != 0)) {
              number = ntl + search_data.areaCode + number.substring(search_data.prefixSubs.length());
              search_data.state = 4;
            }
            else
              search_data.state = 0;
            search_uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            sort = null;
            where = null;
          }
          else {
            String pattern = search_data.pattern;
            projection = new String[] {"contact_id"};
            search_uri = ContactsContract.Data.CONTENT_URI;
            pattern = pattern.equals("*") ? "" : pattern;
            // Single quotes are doubled because the pattern is pasted into an SQL string literal.
            // "*" becomes an empty pattern, which matches every name.
            pattern = pattern.contains("'") ? pattern.replaceAll("'", "''") : pattern;
            where = "has_phone_number = '1' and ((mimetype = 'vnd.android.cursor.item/name' and (display_name like '" + pattern + "%' or display_name like '% " + pattern + "%')) or (mimetype = 'vnd.android.cursor.item/organization' and data1 like '" + pattern + "%' and display_name not like '" + pattern + "%' and display_name not like '% " + pattern + "%'))";
            sort = "display_name COLLATE LOCALIZED ASC";
          }
          // If the query throws or returns null, the cursor stays null and the else branch below
          // ends this entry with its result event.
          try {
            contactsSearchCursor = getContentResolver().query(search_uri, projection, where, null, sort);
          } catch (RuntimeException ex) {
          }
        }
      }
      if (contactsSearchCursor != null) {
        Uri data_uri;
        if (contactsSearchCursor.moveToNext()) {
          // PhoneLookup rows carry the contact in "_id" and Data rows carry it in "contact_id".
          // The branch must follow the same resultEvent test as the query.
          String cursor_name = contactsSearchQueue.get(0).resultEvent == 15 ? "_id" : "contact_id";
          String contact_id = contactsSearchCursor.getString(contactsSearchCursor.getColumnIndex(cursor_name));
          String dn = null;
          StringBuilder json_text = new StringBuilder(1024);
          JsonIo json = new JsonIo();
          int jn = json.add_object(0xffff, null);
          json.add_string(jn, "mt", contactsSearchQueue.get(0).resultEvent == 15 ? "LookupInfo" : "SearchInfo");
          data_uri = ContactsContract_Data_CONTENT_URI;
          String[] projection = new String[] {
              "mimetype",
              "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data11", "data12",
              "data13", "data14", "data15"};          
          String where = "contact_id = ?";
          String[] params = new String[] {
              contact_id
              };
          Cursor cursor = getContentResolver().query(data_uri, projection, where, params, null); 
          if (cursor.moveToFirst()) {
            int mime_idx = cursor.getColumnIndex("mimetype");
            int value_idx;
            // Each scan stops on the first matching row or runs past the last row. isAfterLast
            // tells the two apart, and moveToFirst rewinds before the next scan.
            while (!cursor.getString(mime_idx).equals("vnd.android.cursor.item/name") && cursor.moveToNext()) {
            }
            String givenname = null;
            String familyname = null;
            String display_name = null;
            if (!cursor.isAfterLast()) {
              display_name = cursor.getString(cursor.getColumnIndex("data1"));
              givenname = cursor.getString(cursor.getColumnIndex("data2"));
              familyname = cursor.getString(cursor.getColumnIndex("data3"));
            }
            if (givenname == null)
              givenname = "";
            if (familyname == null)
              familyname = "";
            if ((display_name == null) || (display_name.length() == 0))
              display_name = givenname + ((givenname.length() != 0) && (familyname.length() != 0) ? " " : "") + familyname;
            dn = display_name;
            json.add_string(jn, "dn", dn);
            json.add_unsigned(jn, "relevance", 2000);
            json.add_string(jn, "type", "contact");
            json.add_bool(jn, "adjust", true);
            cursor.moveToFirst();
            while (!cursor.getString(mime_idx).equals("vnd.android.cursor.item/photo") && cursor.moveToNext()) {
            }
            if (!cursor.isAfterLast()) {
              byte[] value = cursor.getBlob(cursor.getColumnIndex("data15"));
              // This path must stay in the form webserver_get_next parses: "/contactsphoto"
              // followed by the id and an extension, e.g. "/contactsphoto42.png" for id 42.
              if (value != null)
                json.add_string(jn, "photourl", webserver_url + "/contactsphoto" + contact_id + ".png");
            }
            int ci = json.add_object(jn, "contact");
            cursor.moveToFirst();
            while (!cursor.getString(mime_idx).equals("vnd.android.cursor.item/name") && cursor.moveToNext()) {
            }
            if (!cursor.isAfterLast()) {
              json.add_string(ci, "givenname", cursor.getString(cursor.getColumnIndex("data2")));
              json.add_string(ci, "sn", cursor.getString(cursor.getColumnIndex("data3")));
            }
            cursor.moveToFirst();
            while (!cursor.getString(mime_idx).equals("vnd.android.cursor.item/organization") && cursor.moveToNext()) {
            }
            if (!cursor.isAfterLast()) {
              json.add_string(ci, "company", cursor.getString(cursor.getColumnIndex("data1")));
              json.add_string(ci, "position", cursor.getString(cursor.getColumnIndex("data4")));
            }
            cursor.moveToFirst();
            while ((!cursor.getString(mime_idx).equals("vnd.android.cursor.item/website") || (cursor.getInt(cursor.getColumnIndex("data2")) != 5)) && cursor.moveToNext()) {
            }
            if (!cursor.isAfterLast()) {
              json.add_string(ci, "url", cursor.getString(cursor.getColumnIndex("data1")));
            }
            cursor.moveToFirst();
            // work postal address
            while ((!cursor.getString(mime_idx).equals("vnd.android.cursor.item/postal-address_v2") || (cursor.getInt(cursor.getColumnIndex("data2")) != 2)) && cursor.moveToNext()) {
            }
            if (!cursor.isAfterLast()) {
              json.add_string(ci, "street", cursor.getString(cursor.getColumnIndex("data4")));
              json.add_string(ci, "city", cursor.getString(cursor.getColumnIndex("data7")));
              json.add_string(ci, "country", cursor.getString(cursor.getColumnIndex("data10")));
              json.add_string(ci, "postalcode", cursor.getString(cursor.getColumnIndex("data9")));
            }
            int fi = 0xffff;
            value_idx = cursor.getColumnIndex("data2");
            int ph_idx = cursor.getColumnIndex("data1");
            cursor.moveToFirst();
            // The do-while loops read the current row before moving. They rely on moveToFirst
            // above having found at least one row.
            do {
              if (cursor.getString(mime_idx).equals("vnd.android.cursor.item/phone_v2")) {
                int val = cursor.getInt(value_idx);
                if ((val == 4) || (val == 5) || (val == 13) || (val == 15)) {
                  // 0xffff marks an array not yet created. Arrays are added on their first entry,
                  // so categories without numbers leave no empty array.
                  if (fi == 0xffff)
                    fi = json.add_array(ci, "facsimiletelephonenumber");
                  json.add_string(fi, null, cursor.getString(ph_idx));
                }
              }
            } while (cursor.moveToNext());
            int mi = 0xffff;
            cursor.moveToFirst();
            do {
              if (cursor.getString(mime_idx).equals("vnd.android.cursor.item/phone_v2")) {
                int val = cursor.getInt(value_idx);
                if ((val == 2) || (val == 9) || (val == 17) || (val == 20)) {
                  if (mi == 0xffff)
                    mi = json.add_array(ci, "mobile");
                  json.add_string(mi, null, cursor.getString(ph_idx));
                }
              }
            } while (cursor.moveToNext());
            int hi = 0xffff;
            cursor.moveToFirst();
            do {
              if (cursor.getString(mime_idx).equals("vnd.android.cursor.item/phone_v2")) {
                int val = cursor.getInt(value_idx);
                if (val == 1) {
                  if (hi == 0xffff)
                    hi = json.add_array(ci, "homephone");
                  json.add_string(hi, null, cursor.getString(ph_idx));
                }
              }
            } while (cursor.moveToNext());
            int ti = 0xffff;
            cursor.moveToFirst();
            do {
              if (cursor.getString(mime_idx).equals("vnd.android.cursor.item/phone_v2")) {
                int val = cursor.getInt(value_idx);
                // This list must exclude every type taken by the fax, mobile and home loops, or a
                // number appears twice or not at all.
                if ((val != 1) && (val != 2) && (val != 4) && (val != 5) && (val != 9) && (val != 13) && (val != 15) && (val != 17) && (val != 20)) {
                  if (ti == 0xffff)
                    ti = json.add_array(ci, "telephonenumber");
                  json.add_string(ti, null, cursor.getString(ph_idx));
                }
              }
            } while (cursor.moveToNext());
            int em_idx = cursor.getColumnIndex("data1");
            cursor.moveToFirst();
            int ei = 0xffff;
            do {
              if (cursor.getString(mime_idx).equals("vnd.android.cursor.item/email_v2")) {
                if (ei == 0xffff)
                  ei = json.add_array(ci, "email");
                json.add_string(ei, null, cursor.getString(em_idx));
              }
            } while (cursor.moveToNext());
            em_idx = cursor.getColumnIndex("data1");
            cursor.moveToFirst();
            int ipi = 0xffff;
            do {
              if (cursor.getString(mime_idx).equals("vnd.android.cursor.item/im") && (cursor.getString(cursor.getColumnIndex("data6")) != null) && cursor.getString(cursor.getColumnIndex("data6")).equalsIgnoreCase("sip")) {
                if (ipi == 0xffff)
                  ipi = json.add_array(ci, "sip");
                json.add_string(ipi, null, cursor.getString(em_idx));
              }
            } while (cursor.moveToNext());
            em_idx = cursor.getColumnIndex("data1");
            cursor.moveToFirst();
            // Shares ipi with the im loop, so SIP addresses from both row kinds land in one "sip"
            // array.
            do {
              if (cursor.getString(mime_idx).equals("vnd.android.cursor.item/sip_address")) {
                if (ipi == 0xffff)
                  ipi = json.add_array(ci, "sip");
                json.add_string(ipi, null, cursor.getString(em_idx));
              }
            } while (cursor.moveToNext());
          }
          cursor.close();
          json.encode(json_text);
          Object[] args = new Object[] {
              contactsSearchQueue.get(0).ref,
              json_text.toString()
              };
          enqueueEvent(contactsSearchQueue.get(0).resultEvent, args);
          contactsSearchResults++;
        }
        else {
          contactsSearchCursor.close();
          contactsSearchCursor = null;
          // Only a finished state 0 entry reports its result and leaves the queue. Otherwise the
          // next loop pass queries the same entry again with the next number format.
          if (contactsSearchQueue.get(0).state == 0) {
            forms_event_contacts_search_result(contactsSearchQueue.get(0).resultEvent, contactsSearchQueue.get(0).ref);
            contactsSearchQueue.remove(0);
          }
        }
      }
      else {
        forms_event_contacts_search_result(contactsSearchQueue.get(0).resultEvent, contactsSearchQueue.get(0).ref);
        contactsSearchQueue.remove(0);
      }
      // After 100 ms the chunk size is lowered to the results already sent, which ends the loop.
      // That can be 0 results, which still counts as a full chunk and triggers event 14.
      if ((System.currentTimeMillis() - start) >= 100)
        contactsSearchChunkSize = contactsSearchResults;
    }
    // A full chunk means more results may remain, so event 14 asks for another call.
    if (contactsSearchResults == contactsSearchChunkSize) {
      Object[] args = new Object[] {
        null
        };
      enqueueEvent(14, args);
    }
  }
  
  /**
   * Serves only the queue head. webserverGetData and webserverGetPos carry its progress across
   * calls.
   */
  public void webserver_get_next() {
    if (webserverGetData == null) {
      String resourceName = webserverGetQueue.get(0).resourceName;
      if (resourceName.startsWith("/contactsphoto")) {
        int fileExtPos = resourceName.indexOf('.', 14);
        // 14 is the length of "/contactsphoto". The id runs from there to the first '.' or to the
        // end.
        String contactId = resourceName.substring(14, fileExtPos == -1 ? resourceName.length() : fileExtPos);
        Uri contactUri = ContentUris.withAppendedId(Contacts_CONTENT_URI, Long.parseLong(contactId)); 
        Uri uri = Uri.withAppendedPath(contactUri, "photo");
        String[] projection = new String[]{ "data15" };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
          if (cursor.moveToFirst())
            webserverGetData = cursor.getBlob(0);
          cursor.close();
        }
      }
      webserverGetPos = 0;
    }
    // A missing photo or another resource name gives a single empty last chunk. A 150000-byte
    // photo goes out as 64000, 64000 and 22000 bytes, with lastChunk set only on the third.
    int chunkLength = webserverGetData != null ? webserverGetData.length - webserverGetPos : 0;
    boolean lastChunk = chunkLength <= 64000;
    if (!lastChunk)
      chunkLength = 64000;
    Object[] args = new Object[] {
        webserverGetQueue.get(0).context,
        lastChunk,
        webserverGetPos,
        chunkLength,
        webserverGetData
        };
    enqueueEvent(16, args);
    // Advanced after enqueueing, because the event carries the start offset of this chunk.
    webserverGetPos += chunkLength;
  }
  
  public void forms_webserver_get(int instance, String context, String resourceName) {
    WebserverGetData entry = new WebserverGetData();
    entry.context = context;
    entry.resourceName = resourceName;
    webserverGetQueue.add(entry);
    // A request waits in the queue while another is being sent. forms_webserver_get_sent continues
    // with it.
    if (webserverGetQueue.size() == 1)
      webserver_get_next();
  }
  
  public void forms_webserver_get_sent(int instance, String context) {
    // The head is dropped only once all its bytes went out or it had no data. Otherwise the next
    // chunk of the same resource is sent.
    if ((webserverGetData == null) || (webserverGetPos == webserverGetData.length)) {
      webserverGetData = null;
      webserverGetQueue.remove(0);
    }
    if (webserverGetQueue.size() != 0)
      webserver_get_next();
  }

  /**
   * Returns true only on API 26 or later, when the account for this handle is self-managed and,
   * unless disregard_sim_status is set, active_calls reports calls. Every other case, including
   * the two exceptions caught below, gives false.
   */
  public static boolean temporary_phone_account(Context ctx, boolean disregard_sim_status) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
      if (tm != null) {
        ComponentName cn = new ComponentName(ctx.getApplicationContext(), MyConnectionService.class);
        // The handle is the connection service component plus the app name string. Only an account
        // registered with the same pair is found.
        PhoneAccountHandle temporaryPhoneAccountHandle = new PhoneAccountHandle(cn, ctx.getString(com.pridebex.myapps.R.string.app_name));
        try {
          PhoneAccount account = tm.getPhoneAccount(temporaryPhoneAccountHandle);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (account != null && (account.getCapabilities() & PhoneAccount.CAPABILITY_SELF_MANAGED) != 0) {
              if (!disregard_sim_status && active_calls(ctx))
                return true;
            }
          }
        }
        catch (SecurityException e) { }
        catch (UnsupportedOperationException e) { }
      }
    }
    return false;
  }
}
