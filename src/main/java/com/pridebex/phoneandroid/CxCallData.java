package com.pridebex.phoneandroid;

/**
 * State of one call reported to Telecom. Kept in PhoneAndroidService.cxCallData, which is also its
 * lock. All fields start at Java defaults.
 */
class CxCallData {
    String uuid;
    boolean incoming;
    boolean claimed;
    boolean released;
    boolean disconnected;
    boolean pushed;
    boolean held;
    boolean external_call;
    boolean accept;
    boolean reject;
    boolean check_incoming_call;
    boolean soon_showing_incoming_call_ui;
    boolean show_incoming_call_ui;
    boolean perform_show_incoming_call_ui;
    long create_time;
    long release_time;
    int disconnect_cause;
}
