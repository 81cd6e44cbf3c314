/*
 * Incoming-call screen that shows who is calling and lets the user answer or decline by sliding a
 * tab. onCreate prepares a screen-waking wake lock and the layout. UpdateCall then fills the
 * caller's name, number, photo, forwarding number and called address from the intent extras, and
 * onNewIntent repeats that for later intents to the running instance. Triggering the left or right
 * handle starts an ANSWER or DECLINE intent in this app's package and closes the screen. An intent
 * without extras closes the activity instead.
 */
package com.pridebex.phoneandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.telecom.TelecomManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class IncomingCallActivity extends Activity {
    /**
     * Action of the intent started by the decline handle; setPackage limits delivery to this app.
     */
    public static final String ACTION_DECLINE = "com.pridebex.phoneandroid.action.DECLINE";
    /**
     * The three dialing-location extras are handed, with the caller's number, to
     * PhoneAndroidActivity.setImagePictureByNumber.
     */
    public static final String EXTRA_DIAL_LOCATION_NATIONAL_PREFIX = "com.pridebex.phoneandroid.extra.DIAL_LOCATION_NATIONAL_PREFIX";
    public static final String EXTRA_DIAL_LOCATION_COUNTRY_CODE = "com.pridebex.phoneandroid.extra.DIAL_LOCATION_COUNTRY_CODE";
    public static final String EXTRA_DIAL_LOCATION_INTERNATIONAL_PREFIX = "com.pridebex.phoneandroid.extra.DIAL_LOCATION_INTERNATIONAL_PREFIX";

    // wakelocks
    private PowerManager powerManager;
    /**
     * Created in onCreate and acquired with a timeout on every onResume.
     */
    private PowerManager.WakeLock presentationWakeLock;

    /**
     * Holds this activity, so the anonymous listener can call getPackageName.
     */
    private Context context;

    private SlidingTab.OnTriggerListener locked_accept_reject_listener = new SlidingTab.OnTriggerListener() {
        @Override
        public void onTrigger(View v, int whichHandle) {
            // Only the two handles act, and any other value is ignored.
            switch (whichHandle) {
                case SlidingTab.OnTriggerListener.LEFT_HANDLE: // answer
                    // NEW_TASK with SINGLE_TOP reuses a target already on top rather than stacking
                    // a new one, with no animation. The screen finishes right after either choice.
                    startActivity(new Intent("android.intent.action.ANSWER").setPackage(context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION));
                    finish();
                    break;
                case SlidingTab.OnTriggerListener.RIGHT_HANDLE: // decline
                    startActivity(new Intent(ACTION_DECLINE).setPackage(context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION));
                    finish();
                    break;
            }
        }

        // Grabbing or releasing a handle needs no action.
        @Override
        public void onGrabbedStateChange(View v, int grabbedState) {
        }
    };

    /**
     * Lets the window show over the lock screen and dismiss a non-secure keyguard; it runs after
     * each UpdateCall that found extras.
     */
    public void setInfrontofKeyguard() {
        final Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    /**
     * Writes each detail into its view only when that extra is present, so a later intent without
     * a field keeps the earlier text.
     */
    public void UpdateCall(Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            final Uri address = extras.getParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS);
            final String call_forwarding_address = extras.getString("android.telecom.extra.LAST_FORWARDED_NUMBER");
            final String call_destination = extras.getString("android.telecom.extra.CHILD_ADDRESS");
            final String display_name = extras.getString("com.pridebex.phoneandroid.extra.NAME");
            if (display_name != null) ((TextView) findViewById(com.pridebex.myapps.R.id.incoming_call_name)).setText(display_name);
            // The number is shown only when it differs from the display name. For example, name
            // "1234" with address tel:1234 leaves the number view untouched.
            if (address != null && address.getSchemeSpecificPart() != null && (display_name == null || !display_name.equals(address.getSchemeSpecificPart()))) {
                ((TextView) findViewById(com.pridebex.myapps.R.id.incoming_call_number)).setText(address.getSchemeSpecificPart());
                // The photo lookup by number runs only for tel: addresses, matched
                // case-insensitively, and other schemes leave the photo view as it is.
                if (address.getScheme() != null && address.getScheme().equalsIgnoreCase("tel")) {
                    PhoneAndroidActivity.setImagePictureByNumber(((ImageView) findViewById(com.pridebex.myapps.R.id.incoming_call_photo)),
                            address.getSchemeSpecificPart(), R.drawable.ic_photo_unknown_person,
                            extras.getString(EXTRA_DIAL_LOCATION_COUNTRY_CODE), extras.getString(EXTRA_DIAL_LOCATION_NATIONAL_PREFIX), extras.getString(EXTRA_DIAL_LOCATION_INTERNATIONAL_PREFIX));
                }
            }
            if (call_forwarding_address != null) ((TextView)findViewById(com.pridebex.myapps.R.id.incoming_call_transfer)).setText(call_forwarding_address);
            if (call_destination != null) ((TextView)findViewById(com.pridebex.myapps.R.id.incoming_call_called)).setText(call_destination);
            setInfrontofKeyguard();
        } else {
            // No extras means there is nothing to show, so the screen closes.
            Log.e(getString(R.string.app_name), "IncomingCallActivity finish");
            finish();
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        Log.e(getString(R.string.app_name), "IncomingCallActivity onNewIntent " + intent.toString());
        super.onNewIntent(intent);
        // onNewIntent does not replace getIntent(), so the new intent is passed to UpdateCall
        // directly.
        UpdateCall(intent);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e(getString(R.string.app_name), "IncomingCallActivity onCreate " + getIntent().toString());
        super.onCreate(savedInstanceState);
        this.context = this;

        // create wakelock
        this.powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired,
        // and ON_AFTER_RELEASE keeps it on briefly after release.
        presentationWakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                getString(R.string.app_name));
        
        setContentView(com.pridebex.myapps.R.layout.incomingcall);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Ignores touches from a cheek pressed against the screen during the call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);

        // Must come after setContentView, because UpdateCall looks up its views by id.
        UpdateCall(getIntent());

        ((SlidingTab) findViewById(com.pridebex.myapps.R.id.incoming_call_accept_reject)).setOnTriggerListener(locked_accept_reject_listener);
    }

    @Override
    protected void onResume() {
        Log.e(getString(R.string.app_name), "IncomingCallActivity onResume");
        super.onResume();
        // acquire wakelock to turn the screen on
        presentationWakeLock.acquire(10*1000L); // 10s timeout
    }

    @Override
    protected void onDestroy() {
        Log.e(getString(R.string.app_name), "IncomingCallActivity onDestroy");
        super.onDestroy();
    }
}
