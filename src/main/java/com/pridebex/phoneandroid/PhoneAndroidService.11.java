package com.pridebex.phoneandroid;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.StatusHints;
import android.telecom.TelecomManager;
import com.pridebex.androidlib.MyConnection;
import com.pridebex.androidlib.MyConnectionService;
import com.pridebex.myapps.R;
import java.util.ArrayList;
import java.util.List;

/**
 * Call-integration side of the service. Per-call state lives in the static cxCallData list, and
 * every access to that list synchronizes on the list itself.
 */
public class PhoneAndroidService extends Service {
    public static int ExternalCallState;

    public static String incomingCallActivityUuid;
    public static String incomingCallActivityName;
    public static String incomingCallActivityNumber;
    public static String incomingCallActivityTransfer;
    public static String incomingCallActivityCalled;

    public List<String> localized_texts;
    private int change_localized_texts_index;

    private Handler mHandler;

    public String dial_location_country_code;
    public String dial_location_national_prefix;
    public String dial_location_international_prefix;

    public String cxPlaceCallName;
    public String cxPlaceCallUUID;

    private NotificationManager notificationManager;

    /**
     * Pushes updated caller details to the system connection for uuid and, if the incoming-call
     * screen shows that call, relaunches it with the new details. Connection updates need API 23+
     * and a registered account handle.
     */
    public void forms_cx_report_call_updated(int form_id, String uuid, String number, String name, String transfer, String called, int flags) {
        if (cxAccountHandle != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            MyConnection connection = MyConnectionService.findConnection(uuid);
            if (connection != null) {
                // flag 4 tells whether the call may be put on hold
                connection.setConnectionCapabilities((connection.getConnectionCapabilities() & ~(Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD))
                        | ((flags & 4) != 0 ? Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD : 0));
                if (number != null) {
                    // Addresses containing "@" or passing number_is_h323 get the "sip" scheme;
                    // anything else is sent as "tel".
                    connection.setAddress(Uri.fromParts(number.contains("@") || number_is_h323(number) ? "sip" : "tel", number, null), TelecomManager.PRESENTATION_ALLOWED);
                }
                // Display text prefers the name, then the number, then nothing. With no name and
                // number "123" it becomes "123 (<app name>)".
                String prefix = name != null && name.length() != 0 ? name + " " : number != null && number.length() != 0 ? number + " " : "";
                connection.setCallerDisplayName(prefix + "(" + getString(R.string.app_name) + ")", TelecomManager.PRESENTATION_ALLOWED);
                connection.setStatusHints(new StatusHints(prefix + "(" + getString(R.string.app_name) + ")", Icon.createWithResource(this, R.drawable.icon), null));
                Bundle extras = connection.getExtras();
                if (transfer != null && transfer.length() != 0) {
                    extras.putString(TelecomManager.EXTRA_LAST_FORWARDED_NUMBER, transfer);
                    extras.putString(TelecomManager.EXTRA_CALL_SUBJECT, transfer);
                }
                if (called != null && called.length() != 0) {
                    extras.putString(TelecomManager.EXTRA_CHILD_ADDRESS, called);
                }
                connection.setExtras(extras);
            }
        }
        if (incomingCallActivityUuid == uuid) {
            Bundle extras = new Bundle();
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, cxAccountHandle);
            extras.putString("com.pridebex.phoneandroid.extra.UUID", uuid);
            String prefix = name != null && name.length() != 0 ? name + " " : number != null && number.length() != 0 ? number + " " : "";
            extras.putString("com.pridebex.phoneandroid.extra.NAME", prefix + "(" + getString(R.string.app_name) + ")");
            if (transfer != null && transfer.length() != 0) {
                extras.putString(TelecomManager.EXTRA_LAST_FORWARDED_NUMBER, transfer);
                extras.putString(TelecomManager.EXTRA_CALL_SUBJECT, transfer);
            }
            if (called != null && called.length() != 0) {
                extras.putString(TelecomManager.EXTRA_CHILD_ADDRESS, called);
            }
            if (dial_location_country_code != null) {
                extras.putString("com.pridebex.phoneandroid.extra.DIAL_LOCATION_COUNTRY_CODE", dial_location_country_code);
            }
            if (dial_location_national_prefix != null) {
                extras.putString("com.pridebex.phoneandroid.extra.DIAL_LOCATION_NATIONAL_PREFIX", dial_location_national_prefix);
            }
            if (dial_location_international_prefix != null) {
                extras.putString("com.pridebex.phoneandroid.extra.DIAL_LOCATION_INTERNATIONAL_PREFIX", dial_location_international_prefix);
            }
            // Same hold rule as the connection capabilities above (flag 4).
            extras.putBoolean("com.pridebex.phoneandroid.extra.SUPPORTS_HOLD", (flags & 4) != 0);
            if (number != null) {
                extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts(number.contains("@") || number_is_h323(number) ? "sip" : "tel", number, null));
            }
            incomingCallActivityName = prefix + "(" + getString(R.string.app_name) + ")";
            incomingCallActivityNumber = number;
            incomingCallActivityTransfer = transfer;
            incomingCallActivityCalled = called;
            trc("forms_cx_report_call_updated update IncomingCallActivity " + uuid);
            startActivity(new Intent().setClass(this, IncomingCallActivity.class).addFlags(805699584).putExtras(extras));
        }
    }

    public void forms_add_localized_text(int form_id, String text) {
        localized_texts.add(text);
    }
    /**
     * Overwrites localized_texts in insertion order, one per call, and wraps to 0 after the last
     * entry. The list must already hold at least change_localized_texts_index + 1 entries, or
     * set() throws.
     */
    public void forms_change_localized_text(int form_id, String text) {
        localized_texts.set(change_localized_texts_index, text);
        change_localized_texts_index = change_localized_texts_index + 1;
        // The notification is rebuilt only once a full round of texts has been replaced, and only
        // while the activity exists.
        if (change_localized_texts_index == localized_texts.size()) {
            change_localized_texts_index = 0;
            if (PhoneAndroidActivity.instance() != null) {
                update_notif();
            }
        }
    }

    private Runnable cx_report_call_ended_runnable;

    /**
     * Ends calls whose end was deferred because they were younger than 2000 ms. Each pass claims
     * one entry under the lock and does the Telecom work outside it. The entry is marked
     * disconnected before unlocking, so a later pass cannot pick it again. Loops until no entry
     * qualifies.
     */
    private void clearReleasedConnections() {
        long now = java.lang.System.currentTimeMillis();
        while (true) {
            String uuid = null;
            int disconnect_cause = 0;
            synchronized (cxCallData) {
                int i;
                for (i=0; i<cxCallData.size(); i++)
                    if (cxCallData.get(i).released && !cxCallData.get(i).disconnected && now - cxCallData.get(i).create_time >= 2000)
                        break;
                if (i < cxCallData.size()) {
                    uuid = cxCallData.get(i).uuid;
                    cxCallData.get(i).disconnected = true;
                    disconnect_cause = cxCallData.get(i).disconnect_cause;
                }
            }
            if (uuid != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    MyConnection connection = MyConnectionService.findConnection(uuid);
                    if (connection != null) {
                        trc("Clear released connections cxReportCallEnded "+uuid);
                        if (connection.id != 0)
                            notificationManager.cancel(uuid, connection.id);
                        // a call counts as missed only if it was incoming and never connected
                        if (disconnect_cause == DisconnectCause.MISSED && (!connection.incoming || connection.connected))
                            disconnect_cause = DisconnectCause.REMOTE;
                        connection.setDisconnected(new DisconnectCause(disconnect_cause));
                        connection.destroy();
                    }
                    else {
                        trc("Clear released connections cxReportCallEnded sluggish "+uuid+" "+String.valueOf(disconnect_cause));
                    }
                }

                register_phone_account(this, false, avoidNativeCallScreen, hideFromNativeCallList, temporary_phone_account(this, avoidNativeCallScreen));
                update_forms_state();
            }
            else
                break;
        }
    }

    /**
     * Trims released entries, dropping the oldest one while more than two are released and it was
     * released over 30000 ms ago. Example: four released calls aged 40 s, 35 s, 10 s and 5 s leave
     * only the 10 s and 5 s entries. Unreleased entries are never removed here.
     */
    private static void obsoleteCxCalls(long now) {
        synchronized (cxCallData) {
            while (true) {
                int released_calls = 0;
                int obsolete_index = 0;
                long obsolete_age = 0;
                for (int i=0; i<cxCallData.size(); i++) {
                    if (cxCallData.get(i).released) {
                        released_calls++;
                        if (now - cxCallData.get(i).release_time > obsolete_age) {
                            obsolete_age = now - cxCallData.get(i).release_time;
                            obsolete_index = i;
                        }
                    }
                }
                if (released_calls <= 2 || obsolete_age <= 30000)
                    break;
                cxCallData.remove(obsolete_index);
            }
        }
    }

    /**
     * Codes 1 to 5 map to the DisconnectCause values below. Any other code, including 0, ends the
     * call as LOCAL.
     */
    public void forms_cx_report_call_ended(int form_id, String uuid, final int disconnect_cause) {
        int dc = DisconnectCause.LOCAL;
        switch (disconnect_cause) {
            case 1:
                dc = DisconnectCause.ERROR;
                break;
            case 2:
                dc = DisconnectCause.REMOTE;
                break;
            case 3:
                dc = DisconnectCause.MISSED;
                break;
            case 4:
                dc = DisconnectCause.ANSWERED_ELSEWHERE;
                break;
            case 5:
                dc = DisconnectCause.REJECTED;
                break;
        }
        long now = java.lang.System.currentTimeMillis();
        long delay = 0;
        synchronized (cxCallData) {
            int i;
            for (i=0; i<cxCallData.size(); i++)
                if (cxCallData.get(i).uuid.equals(uuid))
                    break;
            if (i < cxCallData.size()) {
                delay = now - cxCallData.get(i).create_time;
                // Only the first release records its time and cause, so a repeated report cannot
                // change the cause or reset the age used by obsoleteCxCalls.
                if (!cxCallData.get(i).released) {
                    cxCallData.get(i).released = true;
                    cxCallData.get(i).release_time = now;
                    cxCallData.get(i).disconnect_cause = dc;
                }
                if (delay >= 2000)
                    cxCallData.get(i).disconnected = true;
            }
            else {
                // An unknown uuid is treated as old enough and goes straight to the immediate
                // path.
                delay = 2000;
            }
        }
        // Calls younger than 2000 ms are ended later by clearReleasedConnections. The delay of
        // 2500 - age makes it run about 2500 ms after creation: a call created 800 ms ago is
        // posted 1700 ms out, past the 2000 ms threshold the cleanup checks.
        if (delay < 2000) {
            mHandler.postDelayed(cx_report_call_ended_runnable, 2500-delay);
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                MyConnection connection = MyConnectionService.findConnection(uuid);
                if (connection != null) {
                    trc("cxReportCallEnded immediately "+uuid+" "+String.valueOf(dc));
                    if (connection.id != 0)
                        notificationManager.cancel(uuid, connection.id);
                    // A missed cause is kept only for an incoming call that never connected.
                    if (dc == DisconnectCause.MISSED && (!connection.incoming || connection.connected))
                        dc = DisconnectCause.REMOTE;
                    connection.setDisconnected(new DisconnectCause(dc));
                    connection.destroy();
                }
                else {
                    trc("cxReportCallEnded sluggish "+uuid+" "+String.valueOf(dc));
                    mHandler.postDelayed(cx_report_call_ended_runnable, 2500);
                }
            }
            register_phone_account(this, false, avoidNativeCallScreen, hideFromNativeCallList, temporary_phone_account(this, avoidNativeCallScreen));
            update_forms_state();
        }
    }

    /**
     * Starts an outgoing call, through Telecom when our phone account can place it, otherwise
     * directly via performStartCallAction. A null e164 becomes an empty dial number.
     */
    public void forms_cx_request_start_call(int form_id, final String uuid, final String e164, final String original_dialed_digits, boolean pbx_call_is_external) {
        String dialNumber = (e164 != null) ? e164 :"";
        long now = java.lang.System.currentTimeMillis();
        // Trimming runs before the new entry is added, so trimming never removes it.
        obsoleteCxCalls(now);
        synchronized (cxCallData) {
            int i;
            for (i=0; i<cxCallData.size(); i++)
                if (cxCallData.get(i).uuid.equals(uuid))
                    break;
            // An existing entry for the same uuid is kept unchanged, with its original
            // create_time.
            if (i == cxCallData.size()) {
                CxCallData data = new CxCallData();
                data.create_time = now;
                data.uuid = uuid;
                data.claimed = true;
                cxCallData.add(data);
            }
        }
        if (cxAccountHandle != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                TelecomManager tm = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
                String address = dialNumber.contains("@") || number_is_h323(dialNumber) ? "sip" : "tel";
                Uri uri = Uri.fromParts(address, dialNumber, null);
                // If a connection for this uuid can already proceed, the call is started directly
                // and no new Telecom placement is requested.
                MyConnection connection = MyConnectionService.proceedOutgoingCall(uri, uuid);
                boolean ta = temporary_phone_account(this, avoidNativeCallScreen);
                trc("cxRequestStartCall "+uuid+" "+String.valueOf(connection != null)+" "+String.valueOf(ta));
                if (connection != null) {
                    performStartCallAction(uuid, dialNumber, original_dialed_digits, pbx_call_is_external, false);
                }
                else {
                    try {
                        // look for our own phone account among the call capable ones
                        List<PhoneAccountHandle> phoneAccounts = tm.getCallCapablePhoneAccounts();
                        int i;
                        for (i = 0; i < phoneAccounts.size(); i++)
                            if (phoneAccounts.get(i).getComponentName().getClassName().equals(MyConnectionService.class.getCanonicalName()) &&
                                    phoneAccounts.get(i).getId().equals(cxAccountHandle.getId()))
                                break;
                        // On API 34 and later, an account that is not call capable falls back to
                        // the temporary phone account, unless the native call screen is to be
                        // avoided.
                        if (Build.VERSION.SDK_INT >= 34 && i == phoneAccounts.size() && !avoidNativeCallScreen && !ta) {
                            ta = true;
                            trc("cxRequestStartCall using temporary phone account "+uuid);
                        }
                        // placeCall is used when the account was found, native-screen avoidance is
                        // on, or the temporary account applies. In any other case the call starts
                        // without Telecom.
                        if (i < phoneAccounts.size() || avoidNativeCallScreen || ta) {
                            synchronized (cxCallData) {
                                int j;
                                for (j=0; j<cxCallData.size(); j++)
                                    if (cxCallData.get(j).uuid.equals(uuid))
                                        break;
                                if (j < cxCallData.size()) {
                                    cxCallData.get(j).external_call = ExternalCallState == 2 || avoidNativeCallScreen || ta;
                                }
                            }

                            register_phone_account(this, true, avoidNativeCallScreen, hideFromNativeCallList, ta);
                            Bundle extras = new Bundle();
                            // cxPlaceCallUUID and cxPlaceCallName are set before placeCall so they
                            // are already filled in when the placement completes. The name prefers
                            // the original dialed digits over the dial number.
                            cxPlaceCallUUID = uuid;
                            extras.putString("com.pridebex.phoneandroid.extra.UUID", uuid);
                            extras.putString("com.pridebex.phoneandroid.extra.NAME", cxPlaceCallName = (original_dialed_digits != null && original_dialed_digits.length() != 0 ? original_dialed_digits + " " : dialNumber.length() != 0 ? dialNumber + " " : "") + "("+ getString(R.string.app_name)+")");
                            Bundle extras2 = new Bundle();
                            extras2.putParcelable(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, extras);
                            extras2.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, cxAccountHandle);
                            tm.placeCall(uri, extras2);
                        }
                        else {
                            performStartCallAction(uuid, dialNumber, original_dialed_digits, pbx_call_is_external, false);
                        }
                    }
                    catch (SecurityException ex) {
                        // Without permission to query or place calls, the pending placement state
                        // is cleared and the call starts directly.
                        cxPlaceCallUUID = null;
                        cxPlaceCallName = null;
                        performStartCallAction(uuid, dialNumber, original_dialed_digits, pbx_call_is_external, false);
                    }
                }
            }
            else {
                performStartCallAction(uuid, dialNumber, original_dialed_digits, pbx_call_is_external, false);
            }
        }
        else {
            performStartCallAction(uuid, dialNumber, original_dialed_digits, pbx_call_is_external, false);
        }
    }

    /**
     * A locally ended call is always marked disconnected, so clearReleasedConnections never
     * handles it again. The LOCAL cause is recorded only if no earlier release set one.
     */
    public void forms_cx_request_end_call(int form_id, String uuid) {
        long now = java.lang.System.currentTimeMillis();
        synchronized (cxCallData) {
            int i;
            for (i=0; i<cxCallData.size(); i++)
                if (cxCallData.get(i).uuid.equals(uuid))
                    break;
            if (i < cxCallData.size()) {
                if (!cxCallData.get(i).released) {
                    cxCallData.get(i).released = true;
                    cxCallData.get(i).release_time = now;
                    cxCallData.get(i).disconnect_cause = DisconnectCause.LOCAL;
                }
                cxCallData.get(i).disconnected = true;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            MyConnection connection = MyConnectionService.findConnection(uuid);
            if (connection != null) {
                trc("cxRequestEndCall "+uuid);
                if (connection.id != 0)
                    notificationManager.cancel(uuid, connection.id);
                connection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
                connection.destroy();
            }
            else {
                trc("cxRequestEndCall failed");
                // With no matching connection, an error is reported for this uuid instead.
                forms_event_cx_call_error(uuid, 7);
            }
        }

        // Every end path re-registers the phone account and refreshes the form state, including
        // when the connection was not found.
        register_phone_account(this, false, avoidNativeCallScreen, hideFromNativeCallList, temporary_phone_account(this, avoidNativeCallScreen));
        update_forms_state();
    }

    /**
     * Null until an account is registered; while null, no Telecom connection is updated or placed.
     */
    private static PhoneAccountHandle cxAccountHandle = null;
    private static ArrayList<CxCallData> cxCallData = new ArrayList<>();

    public boolean hideFromNativeCallList;
    public boolean avoidNativeCallScreen;

}
