package com.pridebex.phoneandroid;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.pridebex.androidlib.MyConnection;
import com.pridebex.androidlib.MyConnectionService;
import com.pridebex.myapps.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bridges app calls to the Android telecom framework through one phone account. Account and call
 * state are static, so they are shared across service instances.
 */
public class PhoneAndroidService extends Service
{
	private static PhoneAndroidService instance = null;
	
	public static int ExternalCallState = 0;

	public static String incomingCallActivityUuid;
	public static String incomingCallActivityName;
	public static String incomingCallActivityNumber;
	public static String incomingCallActivityTransfer;
	public static String incomingCallActivityCalled;

	private TelephonyManager telephonyManager;
	private Handler mHandler;
	private Runnable startCallPresentationActivityRunnable;

	private static PhoneAccountHandle cxAccountHandle = null;
	private static String cxUseRingtone = null;
	private static boolean cxSupportsVideo = true;
	public boolean avoidNativeCallScreen;
	public boolean hideFromNativeCallList;

	public String dial_location_country_code;
	public String dial_location_national_prefix;
	public String dial_location_international_prefix;

	/**
	 * Registers or re-registers the app's phone account on API 23+. Below 23, or without a
	 * TelecomManager, it does nothing. Afterwards cxAccountHandle holds the handle of the last
	 * successful registration.
	 */
	public static void register_phone_account(Context context, boolean sip, boolean avoidNativeCallScreen, boolean hideFromNativeCallList, boolean temporary_phone_account)
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            Log.e(context.getString(R.string.app_name), "registerPhoneAccount " + String.valueOf(sip) + " " + String.valueOf(avoidNativeCallScreen) + " " + String.valueOf(hideFromNativeCallList) + " " + String.valueOf(temporary_phone_account));
            TelecomManager telecomManager = (TelecomManager)context.getSystemService(TELECOM_SERVICE);
            if (telecomManager == null)
                return;
            PhoneAccountHandle accountHandle = new PhoneAccountHandle(new ComponentName(context.getApplicationContext(), MyConnectionService.class), context.getString(R.string.app_name));
            try
            {
                PhoneAccount account = telecomManager.getPhoneAccount(accountHandle);
                // An existing self-managed account is unregistered when the new one will be a call
                // provider, so the account changes type. The handle stays null unless the
                // registration below succeeds.
                if (Build.VERSION.SDK_INT >= 26 && account != null && (account.getCapabilities() & PhoneAccount.CAPABILITY_SELF_MANAGED) != 0 && !avoidNativeCallScreen && !temporary_phone_account)
                {
                    telecomManager.unregisterPhoneAccount(accountHandle);
                    cxAccountHandle = null;
                }
                Bundle extras = new Bundle();
                // Self-managed calls go into the system call log only when they are not hidden and
                // no temporary account is used. These extras are applied only on API 24+.
                extras.putBoolean(TelecomManager.EXTRA_LOG_SELF_MANAGED_CALLS, !hideFromNativeCallList && !temporary_phone_account);
                PhoneAccount.Builder builder = PhoneAccount.builder(accountHandle, context.getString(R.string.app_name))
                        .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
                        .setIcon(Icon.createWithResource(context, R.drawable.icon))
                        .setShortDescription(context.getString(R.string.app_name));
                if (!sip)
                {
                    synchronized (cxCallData)
                    {
                        int i = 0;
                        // SIP is also added when any tracked call is not yet disconnected. This
                        // way a re-registration during a call never removes the SIP scheme.
                        while (i < cxCallData.size() && cxCallData.get(i).disconnected)
                            i++;
                        if (i < cxCallData.size())
                            sip = true;
                    }
                }
                if (sip)
                    builder.addSupportedUriScheme(PhoneAccount.SCHEME_SIP);
                if (Build.VERSION.SDK_INT >= 24)
                    builder.setExtras(extras);
                // The app shows its own UI (self-managed) when the native screen is avoided or a
                // temporary account is used. Otherwise it is a call provider that uses the system
                // in-call UI.
                if (Build.VERSION.SDK_INT >= 26 && (avoidNativeCallScreen || temporary_phone_account))
                    builder.setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED | PhoneAccount.CAPABILITY_CALL_SUBJECT);
                else
                    builder.setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER | PhoneAccount.CAPABILITY_CALL_SUBJECT);
                account = builder.build();
                telecomManager.registerPhoneAccount(account);
                // On SecurityException or UnsupportedOperationException this is skipped, and the
                // previous handle (or null, if cleared above) remains.
                cxAccountHandle = account.getAccountHandle();
            }
            catch (SecurityException e)
            {
                Log.e(context.getString(R.string.app_name), "registerPhoneAccount", e);
            }
            catch (UnsupportedOperationException e)
            {
                Log.e(context.getString(R.string.app_name), "registerPhoneAccount", e);
            }
        }
    }

	// ask the user to enable the phone account if it is not call capable yet
	public void requestEnablePhoneAccount()
	{
		// These intents are tried in order, and the first that resolves to an activity is
		// launched. If none resolves, ACTION_CHANGE_PHONE_ACCOUNTS is used.
		List<Intent> intents = Arrays.asList(new Intent().setComponent(new ComponentName("com.android.server.telecom", "com.android.server.telecom.settings.EnableAccountPreferenceActivity")));
		if (cxSupportedNatively() && Build.VERSION.SDK_INT >= 23)
		{
			TelecomManager telecomManager = (TelecomManager)getSystemService(TELECOM_SERVICE);
			if (telecomManager != null)
			{
				boolean temporary_phone_account = temporary_phone_account(this, avoidNativeCallScreen);
				register_phone_account(this, false, avoidNativeCallScreen, hideFromNativeCallList, temporary_phone_account);
				if (cxAccountHandle != null)
				{
					try
					{
						List<PhoneAccountHandle> accountHandles = telecomManager.getCallCapablePhoneAccounts();
						int i = 0;
						// Our account is matched by service class name and id. If i reaches the
						// size, the user has not enabled it.
						while (i < accountHandles.size() && (!accountHandles.get(i).getComponentName().getClassName().equals(MyConnectionService.class.getCanonicalName()) || !accountHandles.get(i).getId().equals(cxAccountHandle.getId())))
							i++;
						Intent intent = null;
						// Enabling is only requested for a call-provider account that is not
						// enabled. In all other cases intent stays null and the overlay permission
						// is requested instead.
						if (i == accountHandles.size() && !avoidNativeCallScreen && !temporary_phone_account)
						{
							int j = 0;
							while (j < intents.size())
							{
								PackageManager packageManager = getPackageManager();
								intent = intents.get(j);
								List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
								if (resolveInfos != null && resolveInfos.size() != 0)
									break;
								j++;
							}
							if (j == intents.size())
								intent = new Intent(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS);
						}
						if (intent != null)
						{
							try
							{
								// Any failure to start the settings screen is ignored, including a
								// missing activity instance.
								PhoneAndroidActivity.instance().startActivityForResult(intent, 4);
							}
							catch (Exception e)
							{
							}
						}
						else
							requestOverlayingPermission();
					}
					catch (SecurityException e)
					{
					}
				}
			}
		}
	}

	public void requestOverlayingPermission()
	{
		if (Build.VERSION.SDK_INT >= 29 && !Settings.canDrawOverlays(this))
		{
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
			try
			{
				PhoneAndroidActivity.instance().startActivityForResult(intent, 5);
			}
			catch (Exception e)
			{
			}
		}
	}

	private static ArrayList<CxCallData> cxCallData = new ArrayList<>(); // state of the calls reported to the telecom framework
	public boolean hookstateOffhook;
	public boolean shown_locked;

	/**
	 * The ringtone and video flags are stored in both branches. forms=false unregisters the
	 * account and clears the handle.
	 */
	public void forms_cx_use(int session, boolean forms, String phone, boolean video, int hold_info, int alpha_info)
	{
		cxUseRingtone = phone;
		cxSupportsVideo = video;
		if (forms)
		{
			if (cxSupportedNatively())
				register_phone_account(this, false, avoidNativeCallScreen, hideFromNativeCallList, temporary_phone_account(this, avoidNativeCallScreen));
		}
		else
		{
			if (cxAccountHandle != null)
			{
				if (Build.VERSION.SDK_INT >= 23)
				{
					TelecomManager telecomManager = (TelecomManager)getSystemService(TELECOM_SERVICE);
					telecomManager.unregisterPhoneAccount(cxAccountHandle);
					cxAccountHandle = null;
				}
			}
		}
	}

	public void forms_cx_report_new_incoming_call(int session, String uuid, String cliNumber, String cliAlias, String originalNumber, String finalNumber, int features)
	{
		long now = System.currentTimeMillis();
		// Expiry runs before the uuid lookup, using the same timestamp that a new entry gets as
		// create_time.
		obsoleteCxCalls(now);

		// The cellular call state is sampled only while none of our own calls is active. It later
		// decides external_call and moveTaskToBack.
		if (!active_calls(this))
		{
			try
			{
				ExternalCallState = telephonyManager.getCallState();
			}
			catch (Exception e)
			{
			}
		}

		boolean new_call = false;
		boolean perform_show_incoming_call_ui = false;
		boolean show_incoming_call_ui = false;
		boolean accept = false;
		boolean reject = false;

		synchronized (cxCallData)
		{
			int i = 0;
			// A released entry with this uuid is removed, unless it is an unclaimed incoming one.
			// The same uuid then counts as a new call.
			while (i < cxCallData.size() && (!cxCallData.get(i).released || cxCallData.get(i).incoming && !cxCallData.get(i).claimed || !cxCallData.get(i).uuid.equals(uuid)))
				i++;
			if (i < cxCallData.size())
				cxCallData.remove(i);

			i = 0;
			while (i < cxCallData.size() && !cxCallData.get(i).uuid.equals(uuid))
				i++;
			if (i == cxCallData.size())
			{
				new_call = true;
				CxCallData cd = new CxCallData();
				cd.create_time = now;
				cd.uuid = uuid;
				cd.incoming = true;
				cd.soon_showing_incoming_call_ui = true;
				cd.claimed = true;
				cxCallData.add(cd);
			}
			else
			{
				// For a call that is already tracked, its pending flags are read under the lock
				// and replayed below. perform_show_incoming_call_ui is reset so it fires only
				// once.
				cxCallData.get(i).claimed = true;
				perform_show_incoming_call_ui = cxCallData.get(i).perform_show_incoming_call_ui;
				cxCallData.get(i).perform_show_incoming_call_ui = false;
				show_incoming_call_ui = cxCallData.get(i).show_incoming_call_ui;
				accept = cxCallData.get(i).accept;
				reject = cxCallData.get(i).reject;
			}
		}

		boolean temporary_phone_account = temporary_phone_account(this, avoidNativeCallScreen);

		trc("cxReportNewIncomingCall " + uuid + " " + String.valueOf(new_call) + " " + String.valueOf(perform_show_incoming_call_ui) + " " + String.valueOf(show_incoming_call_ui) + " " + String.valueOf(temporary_phone_account));

		if (new_call)
		{
			Bundle extras = new Bundle();
			extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, cxAccountHandle);
			extras.putString("com.pridebex.phoneandroid.extra.UUID", uuid);
			// Examples with alias "Sales": "Sales (AppName)". With only number "123": "123
			// (AppName)". With neither: "(AppName)".
			extras.putString("com.pridebex.phoneandroid.extra.NAME", ((cliAlias != null && cliAlias.length() != 0) ? cliAlias + " " : (cliNumber != null && cliNumber.length() != 0) ? cliNumber + " " : "") + "(" + getString(R.string.app_name) + ")");
			if (originalNumber != null && originalNumber.length() != 0)
			{
				extras.putString(TelecomManager.EXTRA_LAST_FORWARDED_NUMBER, originalNumber);
				extras.putString(TelecomManager.EXTRA_CALL_SUBJECT, originalNumber);
			}
			if (finalNumber != null && finalNumber.length() != 0)
				extras.putString(TelecomManager.EXTRA_CHILD_ADDRESS, finalNumber);
			if (dial_location_country_code != null)
				extras.putString("com.pridebex.phoneandroid.extra.DIAL_LOCATION_COUNTRY_CODE", dial_location_country_code);
			if (dial_location_national_prefix != null)
				extras.putString("com.pridebex.phoneandroid.extra.DIAL_LOCATION_NATIONAL_PREFIX", dial_location_national_prefix);
			if (dial_location_international_prefix != null)
				extras.putString("com.pridebex.phoneandroid.extra.DIAL_LOCATION_INTERNATIONAL_PREFIX", dial_location_international_prefix);
			// Only bit value 4 of features sets hold support. For example, features 5 gives true
			// and features 3 gives false.
			extras.putBoolean("com.pridebex.phoneandroid.extra.SUPPORTS_HOLD", (features & 4) != 0);
			if (cliNumber != null)
				extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts(cliNumber.contains("@") || number_is_h323(cliNumber) ? PhoneAccount.SCHEME_SIP : PhoneAccount.SCHEME_TEL, cliNumber, null));

			// A non-null reason means the call was not handed to the framework, and the app's own
			// UI is shown. The exception text is set before the try, so a SecurityException keeps
			// it.
			String reason = null;
			if (Build.VERSION.SDK_INT < 23)
				reason = "cxReportNewIncomingCall no ConnectionService";
			else if (cxAccountHandle == null)
				reason = "cxReportNewIncomingCall no phone account";
			else
			{
				reason = "cxReportNewIncomingCall exception adding new call";
				try
				{
					TelecomManager telecomManager = (TelecomManager)getSystemService(TELECOM_SERVICE);
					List<PhoneAccountHandle> accountHandles = telecomManager.getCallCapablePhoneAccounts();
					int i = 0;
					while (i < accountHandles.size() && (!accountHandles.get(i).getComponentName().getClassName().equals(MyConnectionService.class.getCanonicalName()) || !accountHandles.get(i).getId().equals(cxAccountHandle.getId())))
						i++;
	                // On API 34+, a call-provider account that is not enabled switches to a
	                // temporary account for this call. The check below then sends the call to the
	                // framework.
	                if (Build.VERSION.SDK_INT >= 34 && i == accountHandles.size() && !avoidNativeCallScreen && !temporary_phone_account)
	                {
	                	trc("cxReportNewIncomingCall using temporary phone account " + uuid);
                		temporary_phone_account = true;
	                }
					if (i >= accountHandles.size() && !avoidNativeCallScreen && !temporary_phone_account)	
					{ // phone account not enabled - show own incoming call UI
						enqueueEvent(26, new Object[] { uuid });
						performShowIncomingCallUi(uuid, cliNumber, cliAlias);
					}
					else
					{
						synchronized (cxCallData)
						{
							i = 0;
							while (i < cxCallData.size() && !cxCallData.get(i).uuid.equals(uuid))
								i++;
							if (i < cxCallData.size())
								cxCallData.get(i).external_call = ExternalCallState == TelephonyManager.CALL_STATE_OFFHOOK || avoidNativeCallScreen || temporary_phone_account;
						}

						// The account is re-registered with SIP before adding the call, so that
						// the address scheme chosen above is supported.
						register_phone_account(this, true, avoidNativeCallScreen, hideFromNativeCallList, temporary_phone_account);

						// The task is moved back when a cellular call is off-hook while our
						// hookstate is not, or when shown over the lock screen with the system UI
						// in use.
						if ((!hookstateOffhook && ExternalCallState == TelephonyManager.CALL_STATE_OFFHOOK || shown_locked && !avoidNativeCallScreen && !temporary_phone_account) && PhoneAndroidActivity.instance() != null)
						{
							Log.e(PhoneAndroidActivity.instance().getString(R.string.app_name), "cxReportNewIncomingCall moveTaskToBack");
							PhoneAndroidActivity.instance().moveTaskToBack(true);
						}

						telecomManager.addNewIncomingCall(cxAccountHandle, extras);
					}
					if (i == accountHandles.size() || avoidNativeCallScreen || temporary_phone_account)
					{
						KeyguardManager keyguardManager = (KeyguardManager)PhoneAndroidService.this.getSystemService(Context.KEYGUARD_SERVICE);
						if (keyguardManager.inKeyguardRestrictedInputMode())
						{
							// Only one lock-screen incoming activity exists at a time. The slot is
							// freed when that call connects.
							if (incomingCallActivityUuid == null)
							{
								incomingCallActivityUuid = uuid;
								incomingCallActivityName =
										(cliAlias != null && cliAlias.length() != 0 ? cliAlias + " " : cliNumber != null && cliNumber.length() != 0 ? cliNumber + " " : "") +
												"(" + getString(R.string.app_name) + ")";

								PhoneAndroidService.incomingCallActivityNumber = cliNumber;
								PhoneAndroidService.incomingCallActivityTransfer = originalNumber;
								PhoneAndroidService.incomingCallActivityCalled = finalNumber;
								trc("cxReportNewIncomingCall start IncomingCallActivity " + uuid);
								startActivity(new Intent().setClass(this, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtras(extras));
							}
						}
						else
							startActivity(new Intent().setClass(this, PhoneAndroidActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
					}
					// reason is cleared only after all steps succeed.
					reason = null;
				}
				catch (SecurityException e)
				{
				}
			}

			if (reason != null)
			{ // call could not be reported to the system - show own incoming call UI
				trc(reason);
				enqueueEvent(26, new Object[]{ uuid });
				performShowIncomingCallUi(uuid, cliNumber, cliAlias);
				KeyguardManager keyguardManager = (KeyguardManager)PhoneAndroidService.this.getSystemService(Context.KEYGUARD_SERVICE);
				if (keyguardManager.inKeyguardRestrictedInputMode())
				{
					if (incomingCallActivityUuid == null)
					{
						incomingCallActivityUuid = uuid;
						incomingCallActivityName =
								(cliAlias != null && cliAlias.length() != 0 ? cliAlias + " " : cliNumber != null && cliNumber.length() != 0 ? cliNumber + " " : "") +
										"(" + getString(R.string.app_name) + ")";

						PhoneAndroidService.incomingCallActivityNumber = cliNumber;
						PhoneAndroidService.incomingCallActivityTransfer = originalNumber;
						PhoneAndroidService.incomingCallActivityCalled = finalNumber;
						trc("cxReportNewIncomingCall start IncomingCallActivity " + uuid);
						startActivity(new Intent().setClass(this, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtras(extras));
					}
				}
				else
					startActivity(new Intent().setClass(this, PhoneAndroidActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
			}
		}
		else
		{
			// An already known call is updated rather than added again, and its connection is
			// marked claimed.
			if (Build.VERSION.SDK_INT >= 23)
			{
				MyConnection c = MyConnectionService.findConnection(uuid);
				if (c != null)
					c.claimed = true;
			}
			forms_cx_report_call_updated(session, uuid, cliNumber, cliAlias, originalNumber, finalNumber, features);
			if (perform_show_incoming_call_ui)
				performShowIncomingCallUi(uuid, cliNumber, cliAlias);
			if (perform_show_incoming_call_ui || show_incoming_call_ui)
				enqueueEvent(26, new Object[] { uuid });
			if (accept)
				enqueueEvent(19, new Object[] { uuid });
			if (reject)
				enqueueEvent(20, new Object[] { uuid, 0 });
		}
	}

	public void forms_cx_report_outgoing_call_connecting(int session, String uuid)
	{
		if (cxAccountHandle != null && Build.VERSION.SDK_INT >= 23)
		{
			MyConnection c = MyConnectionService.findConnection(uuid);
			if (c != null)
			{
				c.setDialing();
			}
		}
	}

	public void forms_cx_report_outgoing_call_connected(int session, String uuid)
	{
		if (cxAccountHandle != null && Build.VERSION.SDK_INT >= 23)
		{
			MyConnection c = MyConnectionService.findConnection(uuid);
			if (c != null)
			{
				c.setActive();
				if (shown_locked && !(avoidNativeCallScreen || temporary_phone_account(this, avoidNativeCallScreen)) && PhoneAndroidActivity.instance() != null)
				{ // avoid PhoneAndroidService - CallPresentation flow
				}
				else
				{
					// CallPresentation starts 500 ms after the connection becomes active. It is
					// skipped when shown locked with the system UI in use.
					mHandler.postDelayed(startCallPresentationActivityRunnable, 500);
				}
			}
		}
		// When the lock-screen call connects, the slot is freed and IncomingCallActivity is
		// brought to front without extras.
		if (incomingCallActivityUuid == uuid || incomingCallActivityUuid != null && incomingCallActivityUuid.equals(uuid))
		{
			incomingCallActivityUuid = null;
			startActivity(new Intent().setClass(this, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		}
	}
}
