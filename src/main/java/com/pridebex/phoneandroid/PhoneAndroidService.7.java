package com.pridebex.phoneandroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebView;
import com.pridebex.androidhms.MyHmsMessageService;
import com.pridebex.androidlib.AutostartSettingsApp;
import com.pridebex.androidlib.MyConnectionService;
import com.pridebex.androidlib.PendingLocalNotification;
import java.util.ArrayList;

public class PhoneAndroidService extends Service {

	public AutostartSettingsApp autostartSettingsApp;
	public boolean avoidNativeCallScreen;
	public boolean hideFromNativeCallList;
	public boolean orientation_adaptation_off;
	public boolean statusBarHidden = false;
	public boolean statusBarDarkText = false;
	public int statusBarColor = -1;
	public int cpu_autostart;
	public boolean cpu_shutdown;
	public int display_on_if_charging;
	public boolean docking_switches_hook;
	public int bluetooth_headset_mode;
	public String new_contact_name, new_contact_h323, new_contact_e164;
	public boolean push_notifications = true;
	public int dialer_claim;
	public int gsm_use;
	public int gsm_call_method;
	public int dial_location_internal_length = 3;
	public String dial_location, mobility_device_id, mobility_phone_number, dial_location_country_code, dial_location_area_code, dial_location_national_prefix, dial_location_international_prefix, dial_location_subscriber_numbers;
	public String cert_string = "";
	public int registrationStateValue;
	public String fcmToken, gcmToken;
	public boolean  fcmTokenSet;
	public String hmsToken;
	public boolean  hmsTokenSet;
	public ArrayList<String> pendingShowIfLocked;

	public boolean webserver_started = false;
	public String start_fix_cert_url = "", webserver_url = "", user_agent = "", url_to_load = "";
	private String commands; // save the commands from onNewIntent for the WebView loading...
	private Handler mHandler;
	private NotificationManager notificationManager;
	private ArrayList<PendingLocalNotification> pendingLocalNotifications;
	private ArrayList<PendingLocalNotification> presentedLocalNotifications;
	public boolean log_browser;

	public void forms_set_forms_property(int consumer, String property, String value)
	{
		int i;

		if (property.equals("FORMS/ORIENTATION-ADAPTATION-OFF")) {
			orientation_adaptation_off = !value.equals("") && !value.equals("0");
			if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().on_orientation_adaptation();
		}
		else if (property.equals("FORMS/DISPLAY-ON-IF-CHARGING")) {
			display_on_if_charging = !value.equals("") ? Integer.parseInt(value) : 0;
			if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().on_display_on_if_charging();
		}
		else if (property.equals("FORMS/NEW-CONTACT-NAME")) {
			new_contact_name = value;
		}
		else if (property.equals("FORMS/NEW-CONTACT-H323")) {
			new_contact_h323 = value;
		}
		else if (property.equals("FORMS/NEW-CONTACT-E164")) {
			new_contact_e164 = value;
			if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().on_new_contact();
		}
		else if (property.equals("CPU/LOG-BROWSER")) {
			log_browser = !(value.equals("") || value.equals("0"));
			try {
				// Any exception from enabling WebView debugging is ignored; the flag is still kept
				// and passed on.
				WebView.setWebContentsDebuggingEnabled(log_browser);
			} catch (Exception e) {
			}
			if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().log_browser = log_browser;
		}
		else if (property.equals("CPU/SAVE-LOG")) {
			save_log(!(value.equals("") || value.equals("0")));
		}
		else if (property.equals("CPU/EMAIL-LOGS")) {
			email_logs();
			copyToExternal("appproxy");
		}
		else if (property.equals("CPU/CLEAR-LOGS")) {
			clearLogs();
		}
		else if (property.equals("CPU/AUTOSTART")) {
			cpu_autostart = !value.equals("") ? Integer.valueOf(value) : 0;
		}
		else if (property.equals("ANDROID/DIALER-CLAIM")) {
			boolean old_enable = enable_dial_intent();
			dialer_claim = !value.equals("") ? Integer.valueOf(value) : 0;
			// The XOR is true only when the dial intent result changed, so the update runs just on
			// a real change.
			if (old_enable ^ enable_dial_intent())
				update_dial_intent_enabled();
			if (dialer_claim == 0) {
				try {
					// A SecurityException is ignored, leaving the preferred activities as they
					// were.
					getPackageManager().clearPackagePreferredActivities(getPackageName());
				} catch (SecurityException  e) {
				}
			}
		}
		else if (property.equals("ANDROID/GSM-USE")) {
			gsm_use = !value.equals("") ? Integer.valueOf(value) : 0;
			update_no_media_call();
		}
		else if (property.equals("FORMS/GSM-CALL-METHOD")) {
			gsm_call_method = !value.equals("") ? Integer.valueOf(value) : 0;
		}
		else if (property.equals("FORMS/MOBILITY-DEVICE-ID")) {
			mobility_device_id = value;
		}
		else if (property.equals("FORMS/MOBILITY-PHONE-NUMBER")) {
			mobility_phone_number = value;
		}
		else if (property.equals("ANDROID/DOCKING-SWITCHES-HOOK")) {
			docking_switches_hook = !(value.equals("") || value.equals("0"));
		}
		else if (property.equals("ANDROID/BLUETOOTH-HEADSET-MODE")) {
			bluetooth_headset_mode = !value.equals("") ? Integer.parseInt(value) : 0;
		}
		else if (property.equals("CPU/SHUTDOWN")) {
			// Unlike the other flags, only "0" turns this off; an empty value counts as on.
			cpu_shutdown = !value.equals("0");
			if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().on_cpu_shutdown();
		}
		else if (property.equals("CPU/PUSH-NOTIFICATIONS")) {
			boolean new_push = false;
			int notify = value.equals("") ? 0 : Integer.valueOf(value);
			// Only values 1 and 3 turn push on; the forms state is only updated when the setting
			// actually changes.
			if (notify == 1 || notify == 3) {
				new_push = true;
			}
			if (new_push != push_notifications) {
				push_notifications = new_push;
				update_forms_state();
			}
		}
		else if (property.equals("PHONE/DIAL-LOCATION")) {
			dial_location = value;
			// Every field is reset first, so an attribute left out of the new value falls back to
			// empty or to length 3.
			dial_location_country_code = "";
			dial_location_area_code = "";
			dial_location_national_prefix = "";
			dial_location_international_prefix = "";
			dial_location_subscriber_numbers = "";
			dial_location_internal_length = 3;
			// Parses space-separated attribute/value pairs, e.g. "cc 49 ac 7031 len 2" gives
			// country code "49", area code "7031" and internal length 3. Unknown attributes and a
			// trailing attribute with no value are skipped.
			for (i = 0; i < dial_location.length() && dial_location.charAt(i) == ' ' ; i++)
				;
			while (i < dial_location.length()) {	// loop attribute value pairs
				String attribute, v;
				int a_begin = i;
				for (i++; i < dial_location.length() && dial_location.charAt(i) != ' '; i++)
					;
				attribute = dial_location.substring(a_begin, i);
				for (; i < dial_location.length() && dial_location.charAt(i) == ' ' ; i++)
					;
				if (i < dial_location.length()) {
					int v_begin = i;
					for (i++; i < dial_location.length() && dial_location.charAt(i) != ' '; i++)
						;
					v = dial_location.substring(v_begin, i);
					if (attribute.equalsIgnoreCase("cc"))
						dial_location_country_code = v;
					else if (attribute.equalsIgnoreCase("ac"))
						dial_location_area_code = v;
					else if (attribute.equalsIgnoreCase("ntp"))
						dial_location_national_prefix = v;
					else if (attribute.equalsIgnoreCase("itp"))
						dial_location_international_prefix = v;
					else if (attribute.equalsIgnoreCase("pbx"))
						dial_location_subscriber_numbers = v;
					else if (attribute.equalsIgnoreCase("len")) {
						dial_location_internal_length = Integer.parseInt(v);
						if (dial_location_internal_length < 3) dial_location_internal_length = 3;	// internal length is at least 3
					}
					for (; i < dial_location.length() && dial_location.charAt(i) == ' ' ; i++)
						;
				}
			}
		}
		else if (property.equals("PHONE/ACTIVE-USER-REGSTATE")) {
			// The state is set to 1 whatever the value is; only the claim handling depends on
			// value 1.
			registrationStateValue = 1;
			registrationState(registrationStateValue);
			if (Integer.valueOf(value) == 1) {
				if (unclaimed_calls(this)) {
					// Removing first keeps a single pending clear, restarting the 3 second delay.
					mHandler.removeCallbacks(clear_unclaimed_calls_runnable);
					mHandler.postDelayed(clear_unclaimed_calls_runnable, 3000);
				}
				String claimed_uuid;
				// Each pass takes one call under the lock and marks check_incoming_call, so every
				// call gets event 37 only once and the loop ends when none are left; the event is
				// queued outside the lock.
				do {
					claimed_uuid = null;
					synchronized (cxCallData) {
						for (i = 0; i < cxCallData.size(); i++)
							if (!cxCallData.get(i).claimed && !cxCallData.get(i).check_incoming_call && !cxCallData.get(i).released) {
								claimed_uuid = cxCallData.get(i).uuid;
								cxCallData.get(i).check_incoming_call = true;
								break;
							}
					}
					if (claimed_uuid != null) {
						enqueueEvent(37, new Object[]{ claimed_uuid });
					}
				} while(claimed_uuid != null);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					MyConnectionService.onRegistrationStateUp();
				}
			}
			update_notif();
		}
		else if (property.equals("PHONE/RAS-REGISTRATION-CHECK-CONFIRM")) {
			mHandler.removeCallbacks(registration_check_confirm_runnable); // remove already posted check confirm check
			// Counts confirms one at a time until they reach the request count, so several
			// requests made while one check was outstanding are answered by successive checks, not
			// one.
			if (registration_check_request != registration_check_confirm)
				registration_check_confirm++;	// registration check confirmed...
			trc("Registration check confirm " + String.valueOf(registration_check_request) + " " + String.valueOf(registration_check_confirm));
			// The dialback fires once, when the confirms reach the request recorded for it;
			// clearing the number prevents a second dial.
			if (callthrough_phone_number != null && registration_check_confirm == callthrough_check_request) {
				// dialback to mobile phone if a number is set
				mHandler.removeCallbacks(dial_callthrough_runnable);
				dialDirectGSM(mobility_phone_number);
				callthrough_phone_number = null;
			}
			// Requests are still ahead of confirms, so the next check is sent here and given a
			// fresh 60 second timeout.
			if (registration_check_request != registration_check_confirm) { // continue registration check if needed
				enqueueEvent(1, new Object[]{ "PHONE/RAS-REGISTRATION-CHECK", "" });
				mHandler.postDelayed(registration_check_confirm_runnable, 60000); // check confirm
			}
		}
		else if (property.equals("PHONE/DIAL-GSM")) {
			// The value must contain ';'; the part before it is the first argument and the rest
			// the second.
			for (i = 0; value.charAt(i) != ';'; i++)
				;
			dialGSM(value.substring(0, i), value.substring(i + 1, value.length()));
		}
		else if (property.equals("PHONE/DIAL-DIRECT-GSM")) {
			dialDirectGSM(value);
		}
		else if (property.equals("FORMS/CERTIFICATE")) {
			cert_string = value;
		}
		else if (property.equals("FORMS/SHOW-IF-LOCKED") || property.equals("FORMS/HIDE-IF-LOCKED")) {
			if (property.equals("FORMS/SHOW-IF-LOCKED")) {
				// The first entry starting with value is replaced or appended, and the loop below
				// removes later matches, so at most one such entry remains. HIDE starts at index 0
				// and removes every match.
				for (i = 0; i < pendingShowIfLocked.size(); i++)
					if (pendingShowIfLocked.get(i) != null && pendingShowIfLocked.get(i).startsWith(value))
						break;
				if (i < pendingShowIfLocked.size())
					pendingShowIfLocked.set(i, value);
				else
					pendingShowIfLocked.add(value);
				i++;
			}
			else {
				i = 0;
			}
			while (i < pendingShowIfLocked.size()) {
				if (pendingShowIfLocked.get(i) != null && pendingShowIfLocked.get(i).startsWith(value))
					pendingShowIfLocked.remove(i);
				else
					i += 1;
			}
			if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().update_calls_to_display();
		}
		else if (property.equals("FORMS/SHOW-UNLOCK")) {
			if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().check_restricted_use();
		}
		else if (property.equals("FORMS/START-AUTOSTART-SETTINGS-APP")) {
			// The phone account is registered again first when calls can be handled natively.
			if (cxSupportedNatively()) {
				register_phone_account(this, false, avoidNativeCallScreen, hideFromNativeCallList, temporary_phone_account(this, avoidNativeCallScreen));
			}
			autostartSettingsApp.start(value);
		}
		else if (property.equals("FORMS/STATUS-BAR-APPEARANCE")) {
			int appearance = value.equals("") ? 0 : Integer.valueOf(value);
			// Bits 24 and 25 carry the flags; the color takes the low bytes with full alpha, e.g.
			// 0x02336699 gives dark text and color 0xFF336699.
			statusBarHidden = (appearance & 0x01000000) != 0;
			statusBarDarkText = (appearance & 0x02000000) != 0;
			statusBarColor = 0xFF000000 | appearance;
			if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().setStatusBarAppearance();
		}
		else if (property.equals("FORMS/SOFTWARE-UPDATE")) {
			onResetNotify(true);
		}
		else if (property.equals("PHONE/RCC-APP-CONNECTED")) {
			if (Integer.valueOf(value) == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				MyConnectionService.onRccAppConnected();
			}
		}
		else if (property.equals("FORMS/AVOID-NATIVE-CALL-SCREEN")) {
			boolean newValue = !(value.equals("") || value.equals("0"));
			if (newValue != avoidNativeCallScreen) {
				avoidNativeCallScreen = newValue;
				requestEnablePhoneAccount();
			}
		}
		else if (property.equals("FORMS/HIDE-FROM-NATIVE-CALL-LIST")) {
			boolean newValue = !(value.equals("") || value.equals("0"));
			if (newValue != hideFromNativeCallList) {
				hideFromNativeCallList = newValue;
				if (cxSupportedNatively()) {
					register_phone_account(this, false, avoidNativeCallScreen, hideFromNativeCallList, temporary_phone_account(this, avoidNativeCallScreen));
				}
			}
		}
	}

	public void forms_event_registration_check()
	{
		// only start a new check if no check is outstanding
		if (registration_check_request == registration_check_confirm) {
			enqueueEvent(1, new Object[]{ "PHONE/RAS-REGISTRATION-CHECK", "" });
			mHandler.postDelayed(registration_check_confirm_runnable, 60000); // check confirm
		}
		registration_check_request++;
		trc("Registration check request " + String.valueOf(registration_check_request) + " " + String.valueOf(registration_check_confirm));
	}

	public void forms_webserver_started(int consumer, String url_to_load, String user_agent, String webserver_url, String start_fix_cert_url)
	{
		int i;
		boolean found_cx = false;

		this.start_fix_cert_url = start_fix_cert_url;
		this.webserver_url = webserver_url;
		this.user_agent = user_agent;
		webserver_started = true;
		if (!fcmTokenSet) {
			fcmGetToken();
		}
		if (!hmsTokenSet) {
			MyHmsMessageService.hmsGetToken();
		}
		// Sends a token only if one has been set and at least one is non-null; the FCM token is
		// preferred over the GCM one.
		if ((fcmTokenSet || hmsTokenSet) && (fcmToken != null || gcmToken != null || hmsToken != null)) {
			if (fcmToken != null) {
				trc("handleCommand FcmToken \"" + fcmToken + "\"");
			}
			else if (gcmToken != null) {
				trc("handleCommand GcmToken \"" + gcmToken + "\"");
			}
			else {
				trc("handleCommand HmsToken \"" + hmsToken + "\"");
			}
			forms_event_push_token(fcmToken == null ? gcmToken : fcmToken, hmsToken);
		}
		this.url_to_load = url_to_load;
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().on_webserver_started();
		else
			trc("on_webserver_started waiting...");

		synchronized(cxCallData) {
			for (i = 0; i < cxCallData.size(); i++)
				if (!cxCallData.get(i).claimed && !cxCallData.get(i).released) {
					found_cx = true;
					break;
				}
		}

		// One event 27 is queued however many unclaimed, unreleased calls there are.
		if (found_cx) {
			enqueueEvent(27, new Object[1]);
		}

		// Commands saved from onNewIntent before the web server started are replayed once here,
		// then cleared.
		if (commands != null) {
			forms_event_open_permalink(commands);
			commands = null;
		}
	}

	public void forms_add_local_notification(int consumer, String ref, int icon, String title, String body, String subtitle, String icon_url,
			String big_text, String big_title, String big_subtitle, String big_url, String image_url)
	{
		PendingLocalNotification pending_notification = new PendingLocalNotification();

		pending_notification.id = next_notif_id;
		// Ids advance by two; a value below 6, including a negative one after overflow, is raised
		// back to 6.
		next_notif_id += 2;
		if (next_notif_id < 6) {	// ids below 6 are not used for local notifications
			next_notif_id = 6;
		}
		pending_notification.ref = ref;
		pendingLocalNotifications.add(pending_notification);
		presentedLocalNotifications.add(pending_notification);
		Notification.Builder builder = new Notification.Builder(this);
		PrepareLocalNotification(this, builder, pending_notification, icon, title, body, subtitle, icon_url, big_text, big_title, big_subtitle, big_url, image_url);

		// The public version, used on the lock screen, is built from the same content.
		Notification.Builder public_builder = new Notification.Builder(this);
		PrepareLocalNotification(this, public_builder, pending_notification, icon, title, body, subtitle, icon_url, big_text, big_title, big_subtitle, big_url, image_url);
		builder.setPublicVersion(public_builder.getNotification());

		// With an icon URL the notify is left to loadIconNotify; otherwise it is posted right
		// away.
		if (icon_url != null && !icon_url.equals(""))
			pending_notification.loadIconNotify(notificationManager, builder, icon_url);
		else
			notificationManager.notify(pending_notification.ref, pending_notification.id, builder.getNotification());
	}

	public void forms_remove_local_notification(int consumer, String id)
	{
		removeLocalNotification(id);
	}

	public void forms_set_badge_count(int consumer, String ref, int count, String text)
	{
		int i = 0;
		if (count != 0 || (text != null && !text.equals(""))) {
			// Same scheme as SHOW-IF-LOCKED: the first match by ref prefix is updated. A zero
			// count with empty or null text skips this, so the loop below removes every match.
			for (; i < pendingBadgeCounts.size(); i++)
				if (pendingBadgeCounts.get(i).ref != null && pendingBadgeCounts.get(i).ref.startsWith(ref))
					break;
			if (i < pendingBadgeCounts.size()) {
				pendingBadgeCounts.get(i).ref = ref;
				pendingBadgeCounts.get(i).count = count;
				pendingBadgeCounts.get(i).text = text;
			}
			else {
				BadgeCount b = new BadgeCount();
				b.ref = ref;
				b.count = count;
				b.text = text;
				pendingBadgeCounts.add(b);
			}
			i++;
		}
		// remove further matching badge counts
		while (i < pendingBadgeCounts.size()) {
			if (pendingBadgeCounts.get(i).ref != null && pendingBadgeCounts.get(i).ref.startsWith(ref))
				pendingBadgeCounts.remove(i);
			else
				i += 1;
		}
		update_notif();
	}

	public static int next_notif_id = 0;
	private int registration_check_request;
	private int registration_check_confirm;
	private Runnable registration_check_confirm_runnable = new Runnable() {
		@Override
		public void run() {
			// After 60 seconds without a confirm, every outstanding request is treated as
			// confirmed so that forms_event_registration_check can start a new check.
			registration_check_confirm = registration_check_request;
		}
	};

	private ArrayList<BadgeCount> pendingBadgeCounts;
	private String callthrough_phone_number;
	private int callthrough_check_request;
	private Runnable dial_callthrough_runnable;
	private Runnable clear_unclaimed_calls_runnable;

	/**
	 * Static list shared across instances; every access here synchronizes on the list itself.
	 */
	private static ArrayList<CxCallData> cxCallData = new ArrayList<CxCallData>();
}
