package com.pridebex.phoneandroid;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.StatusHints;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.pridebex.androidilib.Cipher;
import com.pridebex.androidilib.JsonIo;
import com.pridebex.androidlib.MyConnection;
import com.pridebex.androidlib.MyConnectionService;
import com.pridebex.androidlib.PendingLocalNotification;
import com.pridebex.myapps.R;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PhoneAndroidService extends Service {
	private static PhoneAndroidService instance = null;
	private static boolean isShutdown;
	private static boolean isIdleShutdown;

	public boolean hookstateOffhook;
	private boolean activityStateActive;
	private Notification notif;

	public static int ExternalCallState = TelephonyManager.CALL_STATE_IDLE;

	public static String incomingCallActivityUuid = null;
	public static String incomingCallActivityName = null;
	public static String incomingCallActivityNumber = null;
	public static String incomingCallActivityTransfer = null;
	public static String incomingCallActivityCalled = null;

	private static ArrayList<PendingLocalNotification> remoteLocalNotifications = new ArrayList<>();
	private static PhoneAccountHandle cxAccountHandle = null;
	private static ArrayList<CxCallData> cxCallData = new ArrayList<>();

	////////////////////////////////////////////////////////////////
	// push notification payload handling
	////////////////////////////////////////////////////////////////

	public static boolean onMessageReceived(Context context, Intent intent)
	{
		// cancel the exit alarm of the activity in case there is one
		if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().cancelExitAlarm();

		// get JSON object from intent
		String payloadText = intent.getStringExtra("payloadData");
		if (payloadText == null) {
			Log.e(context.getString(R.string.app_name), "onMessageReceived no payload data");
			return false;
		}
		JsonIo io = new JsonIo();
		if (!io.decode(payloadText)) {
			Log.e(context.getString(R.string.app_name), "onMessageReceived payload data not json");
			return false;
		}

		// type table
		int ipayload = io.get_object(65535, null);
		String type = io.get_string(ipayload, "type");

		// encryption table
		String salt = io.get_string(ipayload, "salt");
		String data = io.get_string(ipayload, "data");

		// message data
		// a badge message may come without salt and data
		if (type == null || (!type.equals("badge") && (salt == null || data == null))) {
			Log.e(context.getString(R.string.app_name), "onMessageReceived no type salt data");
			return false;
		}

		// decrypt message
		JsonIo data_io = new JsonIo();
		// 65535 is passed as the parent handle to reach the top-level object, and it also serves
		// as the not-found result. Badge pushes without salt and data leave it unchanged.
		int idata = 65535;
		if (type != null && salt != null && data != null) {
			// get password
			String password = push_password(context);
			if(password == null) {
				Log.e(context.getString(R.string.app_name),"onMessageReceived no password");
				return false;
			}

			// get key
			byte[] key = new byte[salt.length() + 1 + (password.length() / 2)];
			// The cast keeps only the low 8 bits of each char, so only single-byte salt characters
			// reach the key unchanged.
			for (int i = 0; i < salt.length(); i++) key[i] = (byte) salt.charAt(i);
			key[salt.length()] = (byte) ':';
			// Integer division drops a trailing odd hex char of the password.
			for (int i = 0; i < password.length() / 2; i++) key[salt.length() + 1 + i] = hex_to_byte(password.charAt(i * 2), password.charAt(i * 2 + 1));

			// get original data
			byte[] encrypted = new byte[data.length() / 2];
			for (int i = 0; i < encrypted.length; i++) encrypted[i] = hex_to_byte(data.charAt(i * 2), data.charAt(i * 2 + 1));

			// decrypt original data
			Cipher cipher = new Cipher();
			cipher.Init(3, key, false);
			byte[] decrypted = cipher.Crypt(encrypted);

			// try to convert decrypted into a string
			String jsonString = null;
			try {
				// Every Java platform supports UTF-8, so a bad plaintext is caught by the JSON
				// decode below, not by this catch.
				jsonString = new String(decrypted, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// do nothing just pass through to cannot decrypt
			}
			if (jsonString == null) {
				Log.e(context.getString(R.string.app_name),"onMessageReceived cannot decrypt payload");
				return false;
			}

			// check if we have a valid json object now
			if(!data_io.decode(jsonString)) {
				Log.e(context.getString(R.string.app_name),"onMessageReceived failed decrypt payload");
				return false;
			}

			idata = data_io.get_object(idata, null);
		}

		// handle badge
		String badge = io.get_value(ipayload, 0, "badge");
		// The badge is only posted while no activity exists or the activity is not active.
		if(badge!= null && (PhoneAndroidActivity.instance() == null || !PhoneAndroidActivity.instance().activityStateActive)) {
			Notification notif;
			Notification.Builder not_build;
			if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 11) {
				not_build = new Notification.Builder(context).extend(new Notification.WearableExtender());
				if (Build.VERSION.SDK_INT >= 23) not_build.extend(new Notification.CarExtender());
				notif = not_build.getNotification();
			}
			else {
				notif = new Notification();
				not_build = null;
			}
			notif.flags = Notification.FLAG_ONGOING_EVENT;

			notif.defaults = 0;
			notif.audioStreamType = -1;
			notif.icon = status_icons[0];
			notif.when = System.currentTimeMillis();
			// The badge must be a decimal integer. Icon index: 1→4, 2→5, 3→6, 4→7, 5→8, above 5→9,
			// and 0 or less keeps 0.
			int no = Integer.valueOf(badge);
			if (no > 5) notif.icon = status_icons[9];
			else if (no >= 5) notif.icon = status_icons[8];
			else if (no >= 4) notif.icon = status_icons[7];
			else if (no >= 3) notif.icon = status_icons[6];
			else if (no >= 2) notif.icon = status_icons[5];
			else if (no >= 1) notif.icon = status_icons[4];
			notif.number = no;

			Intent direct = new Intent(context, PhoneAndroidActivity.class);
			direct.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
			direct.putExtra("NotificationRef","00000000000000000000000000000001");
			// Using the intent's own URI as data makes it differ by content, so PendingIntent
			// matching does not merge it with intents that differ only in extras.
			direct.setData(Uri.parse(direct.toUri(Intent.URI_INTENT_SCHEME)));
			// FLAG_IMMUTABLE exists from M on and is mandatory from S on.
			PendingIntent pdirect = PendingIntent.getActivity(context, 0, direct, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? PendingIntent.FLAG_IMMUTABLE: 0);

			if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 11) {
				not_build.setContentTitle(context.getString(R.string.app_name));
				not_build.setContentText("");
				not_build.setContentIntent(pdirect);
				not_build.setNumber(notif.number);
				not_build.setSmallIcon(notif.icon);
				not_build.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
				not_build.setOngoing(false);
				not_build.setOnlyAlertOnce(true);
				not_build.setSound(null);
				not_build.setPriority(Notification.PRIORITY_MIN);
				not_build.setLocalOnly(true);
				not_build.setGroup(context.getString(R.string.app_name) + (notif.number != 0 ? " badge" : " status"));
				not_build.setGroupSummary(false);
				not_build.setCategory(Notification.CATEGORY_STATUS);
				not_build.setVisibility(Notification.VISIBILITY_SECRET);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					not_build.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
					not_build.setChannelId(context.getString(R.string.app_name) + (notif.number != 0 ? " badge" : " status"));
				}
				// The builder result replaces notif, so flags, defaults and icon set directly
				// above apply only on the pre-11 path.
				notif = not_build.getNotification();
			}
			else {
				try {
					// Reflection is used because setLatestEventInfo is absent from newer SDKs; any
					// failure posts the notification without content info.
					Method method = notif.getClass().getMethod("setLatestEventInfo", new Class[] { Context.class, CharSequence.class, CharSequence.class, PendingIntent.class });
					method.invoke(notif, context, context.getString(R.string.app_name), "", pdirect);
				}
				catch (NoSuchMethodException e) { }
				catch (IllegalAccessException e) { }
				catch (IllegalArgumentException e) { }
				catch (InvocationTargetException e) { }
			}

			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Fixed tag null and id 1, so each badge push replaces the previous badge
			// notification.
			notificationManager.notify(null, 1, notif);

			if (isReady()) instance().notif = notif;
		}

		// handle call
		if (type.equals("call")) {
			String uuid = data_io.get_string(idata, "confID");
			if (uuid == null) { Log.e(context.getString(R.string.app_name), "onMessageReceived no conference ID");
			return false; }

			// strip the subscriber prefix from the e164 number
			String e164 = data_io.get_string(idata, "e164");
			String h323 = data_io.get_string(idata, "h323");
			String prefixIntl = data_io.get_string(idata, "prefixIntl");
			String prefixNtl = data_io.get_string(idata, "prefixNtl");
			String prefixSubs = data_io.get_string(idata, "prefixSubs");
			String country = data_io.get_string(idata, "country");
			// The subscriber prefix is stripped only if at least 7 chars follow it, or if the
			// number also starts with the national or international prefix. Example: prefix "0"
			// and "0891234567" give "891234567".
			if (prefixSubs != null && prefixSubs.length() != 0 && e164 != null &&
					e164.startsWith(prefixSubs) && (e164.length() >= prefixSubs.length() + 7 ||
					(prefixNtl != null && e164.startsWith(prefixNtl)) || (prefixIntl != null && e164.startsWith(prefixIntl)))) e164 = e164.substring(prefixSubs.length());

			String name = "";
			String dn = data_io.get_string(idata, "dn");
			if (dn ==null || dn.length() == 0) dn = data_io.get_string(idata, "cn");
			if (dn == null || dn.length() == 0) dn = h323;
			if (dn == null || dn.length() == 0) dn = e164;
			// Caller name falls back dn, cn, h323, e164. Parts are appended as "A by B via C for
			// D".
			if (dn != null && dn.length() != 0) name += dn;

			String transfer = null;
			String transDn = data_io.get_string(idata, "transDN");
			if (transDn == null || transDn.length() == 0) transDn = data_io.get_string(idata, "transCN");
			if (transDn == null || transDn.length() == 0) transDn = data_io.get_string(idata, "transH323");
			if (transDn == null || transDn.length() == 0) transDn = data_io.get_string(idata, "transE164");
			if (transDn != null && transDn.length() != 0) { name += " by " + transDn; transfer = transDn; }

			String divDn = data_io.get_string(idata, "divDN");
			if (divDn == null || divDn.length() == 0) divDn = data_io.get_string(idata, "divCN");
			if (divDn == null || divDn.length() == 0) divDn = data_io.get_string(idata, "divH323");
			if (divDn == null || divDn.length() == 0) divDn = data_io.get_string(idata, "divE164");
			// transfer takes the diverting party only if no transferring party was found.
			if (divDn != null && divDn.length() != 0) { name += " via " + divDn; if (transfer == null) transfer = divDn; }

			String called = null;
			String calledDn = data_io.get_string(idata, "calledDN");
			if (calledDn == null || calledDn.length() == 0) calledDn = data_io.get_string(idata, "calledCN");
			if (calledDn == null || calledDn.length() == 0) calledDn = data_io.get_string(idata, "calledH323");
			if (calledDn == null || calledDn.length() == 0) calledDn = data_io.get_string(idata, "calledE164");
			if (calledDn != null && calledDn.length() != 0) { name += " for " + calledDn; called = calledDn; }

			// if we have a regular phone number -> use e164
			boolean e164_correct = e164 != null && e164.length() != 0;

			// use h323 in any case
			if (e164_correct) { h323 = e164; }
			else if (h323 == null) { h323 = ""; }

			//get options
			boolean reported_calls = reported_calls(context);
			boolean native_call_screen = avoid_native_call_screen(context);
			boolean hide_call_list = hide_from_native_call_list(context);
			boolean android_temporary_phone_account = temporary_phone_account(context, native_call_screen);

			//register temporary phone accounts if necessary
			register_phone_account(context, true, native_call_screen, hide_call_list, android_temporary_phone_account);

			long create_time = System.currentTimeMillis();

			// remove obsolete calls
			obsoleteCxCalls(create_time);

			// get external call state
			if (!active_calls(context)) {
				// Any failure here leaves ExternalCallState at its previous value.
				try {
					TelephonyManager mgr = (TelephonyManager)context.getSystemService(TELEPHONY_SERVICE);
					ExternalCallState = mgr.getCallState();
				} catch (Exception e) { }
			}

			// get call data
			boolean new_call = false;
			boolean claimed = false;
			boolean released = false;
			// Only one entry is removed: a released call with this uuid, unless it is an incoming
			// call not yet pushed. A released call pushed again therefore gets a fresh entry and
			// counts as new_call.
			synchronized (cxCallData) {
				// remove the call if it is already released - unless it is an incoming call not yet pushed
				int i = 0;
				while (i < cxCallData.size() && !(cxCallData.get(i).released && !(cxCallData.get(i).incoming && !cxCallData.get(i).pushed) && cxCallData.get(i).uuid.equals(uuid))) i++;
				if (i < cxCallData.size()) cxCallData.remove(i);

				// check if we know this call already
				i = 0;
				while (i < cxCallData.size() && !cxCallData.get(i).uuid.equals(uuid)) i++;
				// An unknown uuid becomes an incoming, pushed entry stamped with create_time, so
				// obsoleteCxCalls can age it out later.
				if (i == cxCallData.size()) {
					// not yet known so prepare needed data
					CxCallData se = new CxCallData();
					se.create_time = create_time;
					se.uuid = uuid;
					se.incoming = true;
					se.soon_showing_incoming_call_ui = true;
					se.pushed = true;
					cxCallData.add(se);

					new_call = true;
				}
				else {
					// An existing entry is marked pushed, and claimed and released are copied
					// under the lock so the code below works on a consistent snapshot.
					cxCallData.get(i).pushed = true;
					claimed = cxCallData.get(i).claimed;
					released = cxCallData.get(i).released;
				}
			}

			// set extras
			Bundle extras = new Bundle();
			// cxAccountHandle may still be null here; it is checked before addNewIncomingCall.
			extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, cxAccountHandle);
			extras.putString("com.pridebex.phoneandroid.extra.UUID", uuid);

			// Display text is "name (app)", or "h323 (app)", or "(app)" when both are empty.
			extras.putString("com.pridebex.phoneandroid.extra.NAME", (name.length() != 0? name + " ": (h323.length() == 0? "": h323 + " ")) + "(" + context.getString(R.string.app_name) + ")");
			if (transfer != null) {
				extras.putString(TelecomManager.EXTRA_LAST_FORWARDED_NUMBER, transfer);
				extras.putString(TelecomManager.EXTRA_CALL_SUBJECT, transfer);
			}
			if (called != null) extras.putString(TelecomManager.EXTRA_CHILD_ADDRESS, called);
			if (country != null) extras.putString("com.pridebex.phoneandroid.extra.DIAL_LOCATION_COUNTRY_CODE", country);
			if (prefixNtl != null) extras.putString("com.pridebex.phoneandroid.extra.DIAL_LOCATION_NATIONAL_PREFIX", prefixNtl);
			if (prefixIntl != null) extras.putString("com.pridebex.phoneandroid.extra.DIAL_LOCATION_INTERNATIONAL_PREFIX", prefixIntl);

			extras.putBoolean("com.pridebex.phoneandroid.extra.SUPPORTS_HOLD", true);
			if (e164 != null) extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts(e164_correct? PhoneAccount.SCHEME_TEL: (h323.contains("@")? PhoneAccount.SCHEME_SIP: PhoneAccount.SCHEME_SIP), h323, null));

			// register new call
			if (new_call) {
				String error = null;

				// ConnectionService needs M; from O on, self-managed calls also need
				// MANAGE_OWN_CALLS.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					error = "onMessageReceived no ConnectionService";
				}
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getPackageManager().checkPermission("android.permission.MANAGE_OWN_CALLS", context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
					error = "onMessageReceived ConnectionService denied";
				}
				else {
					TelecomManager telecomManager = (TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);
					if (telecomManager == null) {
						error = "onMessageReceived no TelecomManager";
					}
					else if (cxAccountHandle == null) {
						error = "onMessageReceived no phone account";
					}
					else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE && (isShutdown || isIdleShutdown)) {
						error = "onMessageReceived during shutdown";
					}
					else {
						try {
							List<PhoneAccountHandle> list = telecomManager.getCallCapablePhoneAccounts();
							int i = 0;
							while (i < list.size() && !(list.get(i).getComponentName().getClassName().equals(MyConnectionService.class.getCanonicalName()) && list.get(i).getId().equals(cxAccountHandle.getId()))) i++;

							/* register a temporary phone account if ours is not call capable */
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && i == list.size() && !native_call_screen && !android_temporary_phone_account) {
								// The assignment inside the argument also sets
								// android_temporary_phone_account to true for every later check,
								// so this call skips the fallback below and goes on to
								// addNewIncomingCall.
								register_phone_account(context, true, native_call_screen, hide_call_list, android_temporary_phone_account = true);
							}

							if (i == list.size() && !native_call_screen && !android_temporary_phone_account) {
								Log.e(context.getString(R.string.app_name), "onMessageReceived no call capable account " + uuid);

								// manual show incoming call ui
								synchronized (cxCallData) {
									int j = 0;
									while (j < cxCallData.size() && !cxCallData.get(j).uuid.equals(uuid)) j++;
									if (j < cxCallData.size()) cxCallData.get(j).perform_show_incoming_call_ui = true;
								}
							}
							else if (Build.VERSION.SDK_INT >= 37 && i < list.size() && !native_call_screen && !android_temporary_phone_account) {
								Log.e(context.getString(R.string.app_name), "onMessageReceived don't cxReportNewIncomingCall " + uuid + " " + android_temporary_phone_account);

								synchronized (cxCallData) {
									int j = 0;
									while (j < cxCallData.size() && !cxCallData.get(j).uuid.equals(uuid)) j++;
									if (j < cxCallData.size()) cxCallData.remove(j);
								}

								context.startActivity(new Intent().setClass(context, PhoneAndroidActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK));
							}
							else {
								Log.e(context.getString(R.string.app_name), "onMessageReceived cxReportNewIncomingCall " + uuid + " " + android_temporary_phone_account);

								// mark the call as external
								synchronized (cxCallData) {
									int j = 0;
									while (j < cxCallData.size() && !cxCallData.get(j).uuid.equals(uuid)) j++;
									if (j < cxCallData.size()) cxCallData.get(j).external_call = (ExternalCallState == TelephonyManager.CALL_STATE_OFFHOOK || native_call_screen || android_temporary_phone_account);
								}

								KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);

								// move the activity to back if needed
								if (isReady() && !isShutdown && !isIdleShutdown) {
									// Precedence groups this as (not offhook here and the phone is
									// offhook elsewhere) or (keyguard locked and neither native
									// screen nor temporary account), and then requires an existing
									// activity before moving it back.
									if ((!instance().hookstateOffhook && ExternalCallState == TelephonyManager.CALL_STATE_OFFHOOK || (keyguardManager.inKeyguardRestrictedInputMode() && !native_call_screen && !android_temporary_phone_account)) && PhoneAndroidActivity.instance() != null) {
										Log.e(PhoneAndroidActivity.instance().getString(R.string.app_name), "onMessageReceived moveTaskToBack");
										PhoneAndroidActivity.instance().moveTaskToBack(true);
									}
								}
								// A SecurityException thrown here is caught below, sets error, and
								// falls back to the manual incoming call UI.
								telecomManager.addNewIncomingCall(cxAccountHandle, extras);
							}

							if (i != list.size() && !native_call_screen && !android_temporary_phone_account) {
								// bring the activity to front unless the service is running or there is no activity
								if (!((Build.VERSION.SDK_INT < 37 || (PhoneAndroidActivity.instance() == null && !reported_calls)) && ((isReady() && !isShutdown && !isIdleShutdown) || PhoneAndroidActivity.instance() == null))) {
									context.startActivity(new Intent().setClass(context, PhoneAndroidActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK));
								}
							}
							else if (((KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
								// start myapps incoming call activity
								if (incomingCallActivityUuid == null) {
									incomingCallActivityUuid = uuid;
									incomingCallActivityName = (name.length() != 0? name + " ": (h323.length() == 0? "": h323 + " ")) + "(" + context.getString(R.string.app_name) + ")";
									incomingCallActivityNumber = e164;
									incomingCallActivityTransfer = transfer;
									incomingCallActivityCalled = called;

									Log.e(context.getString(R.string.app_name), "onMessageReceived start IncomingCallActivity " + uuid);

									context.startActivity(new Intent().setClass(context, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtras(extras));
								}
							}
							else {
								context.startActivity(new Intent().setClass(context, PhoneAndroidActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK));
							}
						}
						catch (SecurityException e) {
							error = "onMessageReceived exception adding new call";
						}
					}
				}

				// Every error path marks the entry for the manual incoming call UI and returns
				// true, even if the call was released meanwhile.
				if (error != null) {
					Log.e(context.getString(R.string.app_name), error);

					// manual show incoming call ui
					synchronized (cxCallData) {
						int i = 0;
						while (i < cxCallData.size() && !cxCallData.get(i).uuid.equals(uuid)) i++;
						if (i < cxCallData.size()) cxCallData.get(i).perform_show_incoming_call_ui = true;
					}

					KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
					if (keyguardManager.inKeyguardRestrictedInputMode()) {
						// start myapps incoming call activity
						if (incomingCallActivityUuid == null) {
							incomingCallActivityUuid = uuid;
							incomingCallActivityName = (name.length() != 0? name + " ": (h323.length() == 0? "": h323 + " ")) + "(" + context.getString(R.string.app_name) + ")";
							incomingCallActivityNumber = e164;
							incomingCallActivityTransfer = transfer;
							incomingCallActivityCalled = called;

							Log.e(context.getString(R.string.app_name), "onMessageReceived start IncomingCallActivity " + uuid);

							context.startActivity(new Intent().setClass(context, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtras(extras));
						}
					}
					else {
						context.startActivity(new Intent().setClass(context, PhoneAndroidActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK));
					}

					return true;
				}
			}
			else if (!claimed) {
				Log.e(context.getString(R.string.app_name), "onMessageReceived cxReportCallUpdated " + uuid);

				MyConnection connection = MyConnectionService.findConnection(uuid);
				if (connection == null) {
					// Without a connection, a call still shown in IncomingCallActivity receives
					// the fresh extras again.
					if (uuid.equals(incomingCallActivityUuid)) {
						Log.e(context.getString(R.string.app_name), "onMessageReceived update IncomingCallActivity " + uuid);

						context.startActivity(new Intent().setClass(context, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtras(extras));
					}
					else {
						Log.e(context.getString(R.string.app_name), "onMessageReceived connection not found");
					}
					return true;
				}
				else {
					// Clearing and then setting the same bits leaves both hold capabilities set
					// whatever their previous state.
					connection.setConnectionCapabilities(connection.getConnectionCapabilities() & ~ (Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD) | (Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD));

					connection.setAddress(e164_correct? Uri.fromParts(PhoneAccount.SCHEME_TEL, h323, null): Uri.fromParts(h323.contains("@")? PhoneAccount.SCHEME_SIP: PhoneAccount.SCHEME_SIP, h323, null), TelecomManager.PRESENTATION_ALLOWED);
					connection.setCallerDisplayName((name.length() != 0? name + " ": (h323.length() == 0? "": h323 + " ")) + "(" + context.getString(R.string.app_name) + ")", TelecomManager.PRESENTATION_ALLOWED);

					connection.setStatusHints(new StatusHints((name.length() != 0? name + " ": (h323.length() == 0? "": h323 + " ")) + "(" + context.getString(R.string.app_name) + ")", Icon.createWithResource(context, R.drawable.icon), null));

					Bundle setExtras = connection.getExtras();
					if (transfer != null) {
						setExtras.putString(TelecomManager.EXTRA_LAST_FORWARDED_NUMBER, transfer);
						setExtras.putString(TelecomManager.EXTRA_CALL_SUBJECT, transfer);
					}
					if (called != null) setExtras.putString(TelecomManager.EXTRA_CHILD_ADDRESS, called);
					connection.setExtras(setExtras);
				}
			}

			// For a call push, true means the call is still alive, and false means it was already
			// released.
			return !released;
		}

		// handle notification
		if (type.equals("notification") || type.equals("obsolete")) {
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// For type obsolete, the whole data object is the cancel request; for notification, it
			// is the nested "obsolete" member. 65535 means none.
			int obsolete = type.equals("obsolete")? idata: data_io.get_object(idata, "obsolete");
			if (obsolete != 65535) {
				// cancel notification
				String ref = data_io.get_string(obsolete, "ref");

				// get rid of obsolete local notifications
				int i = 0;
				while (i < remoteLocalNotifications.size()) {
					// A null ref cancels every tracked notification, and otherwise prefix matching
					// applies. The index only advances when nothing was removed.
					if (ref == null || (remoteLocalNotifications.get(i).ref != null && remoteLocalNotifications.get(i).ref.startsWith(ref))) {
						remoteLocalNotifications.get(i).cancelNotify();
						notificationManager.cancel(remoteLocalNotifications.get(i).ref, remoteLocalNotifications.get(i).id);
						remoteLocalNotifications.remove(i);
					}
					else {
						i++;
					}
				}

				// do plain cancel as well
				notificationManager.cancel(ref, 0x04);
			}

			// nothing more to do for obsolete messages
			if (type.equals("obsolete")) return false;

			// get notification data
			String ref = data_io.get_string(idata, "ref");
			String itype = data_io.get_string(idata, "type");
			int inotificationType = 0;
			if (itype != null && itype.equals("PhoneCall")) inotificationType = 0x01;
			else if (itype != null && itype.equals("HoldPhoneCall")) inotificationType = 0x02;
			else if (itype != null && itype.equals("EndPhoneCall")) inotificationType = 0x03;
			else if (itype != null && itype.equals("ChatMessage")) inotificationType = 0x04;
			else if (itype != null && itype.equals("decision")) inotificationType = 0x05;
			else if (itype != null && itype.equals("reply")) inotificationType = 0x06;
			else if (itype != null && itype.equals("AppNotify")) inotificationType = 0x07;
			else inotificationType = 0x00;
			String title = data_io.get_string(idata, "title");
			String text = data_io.get_string(idata, "text");
			String smallIcon = data_io.get_string(idata, "smallIcon");
			String largeIcon = data_io.get_string(idata, "largeIcon");
			String soundUrl = data_io.get_string(idata, "soundUrl");
			String buttonTitle = data_io.get_string(idata, "buttonTitle");
			String acceptTitle = data_io.get_string(idata, "acceptTitle");
			String rejectTitle = data_io.get_string(idata, "rejectTitle");
			String link = data_io.get_string(idata, "link");

			// prepare local notification object
			PendingLocalNotification nn = new PendingLocalNotification();
			nn.id = 0x04;
			nn.ref = ref;
			// The notification is tracked before it is posted, so a later obsolete message can
			// cancel it.
			remoteLocalNotifications.add(nn);

			// create notification builders, the second one for the public version
			Notification.Builder nb = new Notification.Builder(context);
			PrepareLocalNotification(context, nb, nn, inotificationType, title, text, smallIcon, largeIcon, soundUrl, buttonTitle, acceptTitle, rejectTitle, link);

			Notification.Builder nbPublic = new Notification.Builder(context);
			PrepareLocalNotification(context, nbPublic, nn, inotificationType, title, text, smallIcon, largeIcon, soundUrl, buttonTitle, acceptTitle, rejectTitle, link);

			// Both builders get identical content; the second one becomes the public version.
			nb.setPublicVersion(nbPublic.getNotification());

			// fetch icon and create final notification object
			if (largeIcon == null || largeIcon.equals("")) {
				Log.e(context.getString(R.string.app_name), "onMessageReceived notify");
				notificationManager.notify(nn.ref, nn.id, nb.getNotification());
			}
			else {
				Log.e(context.getString(R.string.app_name), "onMessageReceived loadIconNotify");
				nn.loadIconNotify(notificationManager, nb, largeIcon);
			}

			return false;
		}

		// handle other type
		if (!type.equals("badge")) {
			Log.e(context.getString(R.string.app_name), "onMessageReceived unknown type");
		}
		return false;
	}

}
