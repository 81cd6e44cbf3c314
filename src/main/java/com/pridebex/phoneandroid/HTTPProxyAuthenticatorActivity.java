/*
 * Shows a form for a host, username and password and saves them as an Android account, acting as
 * the login screen for an account authenticator. onCreate picks the account to edit from the
 * launching intent's extras. It builds the whole form in code inside the main layout and prefills
 * it when a stored account with that name exists. Pressing OK creates or updates the account and
 * stores its name and type as the result. finish() then hands that result, or a cancellation error
 * when none was set, to the AccountAuthenticatorResponse from the intent, and onDestroy reports
 * cancellation only if finish() never answered it.
 */
package com.pridebex.phoneandroid;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The authenticator response and the result bundle are the state shared between onCreate, the OK
 * handler, finish() and onDestroy.
 */
public class HTTPProxyAuthenticatorActivity extends Activity {
    /**
     * Callback from the account framework, taken from the intent or the saved state; finish() sets
     * it to null once it has replied.
     */
    private AccountAuthenticatorResponse accountAuthenticatorResponse;
    /**
     * Stays null until OK stores the account's name and type, and finish() treats null as
     * cancellation.
     */
    private Bundle accountAuthenticatorResult;

    /**
     * The OK handler calls this just before finish(), and a later call replaces the earlier
     * bundle.
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        accountAuthenticatorResult = result;
    }

    @Override
    public void finish() {
        // Without a response there is nobody to answer, so the activity just closes.
        if (accountAuthenticatorResponse != null) {
            // send the result bundle back if set, otherwise send an error.
            if (accountAuthenticatorResult != null) {
                accountAuthenticatorResponse.onResult(accountAuthenticatorResult);
            } else {
                accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "Operation cancelled");
            }
            // Clearing the reference keeps onDestroy from sending a second, cancelled reply to a
            // request that was already answered.
            accountAuthenticatorResponse = null;
        }
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Logs the launching intent and then each extra at error level, printing NULL for extras
        // whose value is null.
        Log.e(getString(R.string.app_name), "onCreate " + getIntent().toString());
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Log.e(getString(R.string.app_name), key
                        + " : "
                        + (bundle.get(key) != null ? bundle.get(key) : "NULL"));
            }
        }
        // The response normally arrives in the intent, and savedInstanceState is read only when
        // the intent has none.
        accountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (accountAuthenticatorResponse == null) {
            if (savedInstanceState != null) {
                accountAuthenticatorResponse = savedInstanceState.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
            }
        }

        super.onCreate(savedInstanceState);

        final AccountManager accountManager = AccountManager.get(getApplicationContext());
        // The target account may arrive as an Account parcel under the "account" extra.
        final Account activity_account = getIntent().<Account>getParcelableExtra("account");
        // The name prefers the authAccount string extra and falls back to the parcel's name. It
        // stays null when neither is given, which leaves the form for a new account.
        final String activity_account_name = getIntent().getStringExtra("authAccount") != null?getIntent().getStringExtra("authAccount"):(activity_account != null?activity_account.name:null);
        // The type prefers accountType, then the parcel's type, then the app's proxy account type
        // string, so it is non-null from here on.
        final String activity_account_type = getIntent().getStringExtra("accountType") != null?getIntent().getStringExtra("accountType"):(activity_account != null?activity_account.type:getString(com.pridebex.myapps.R.string.http_proxy_account_type));
        // Starts as the parcel itself, which is null when the intent carries none.
        Account account = activity_account;
        // A name match among the stored accounts of that type replaces the parcel, so the form
        // edits the stored entry. For example, name "p1" with stored accounts [a, p1] stops at i =
        // 1 and uses aas[1].
        if (activity_account_name != null) {
            int i = 0;
            final Account[] aas = accountManager.getAccountsByType(activity_account_type);
            while ((i < aas.length) && !aas[i].name.equals(activity_account_name)) i++;
            // When i reaches aas.length no account matched, and account keeps the parcel or null.
            if (i < aas.length) account = aas[i];
        }

        setContentView(com.pridebex.myapps.R.layout.main);
        // Everything below is added in code to this FrameLayout from the main layout.
        final FrameLayout layout = ((FrameLayout) findViewById(com.pridebex.myapps.R.id.main_layout));

        // hidden view
        final TextureView static_view = new TextureView(this);
        // The TextureView is 320 by 240 pixels at the top-left of the frame, beneath the form.
        // Alpha 0 makes it invisible, but it still takes part in layout.
        FrameLayout.LayoutParams frame_layout_params = new FrameLayout.LayoutParams(320, 240, Gravity.NO_GRAVITY);
        static_view.setLayoutParams(frame_layout_params);
        static_view.setAlpha(0.f);
        layout.addView(static_view, frame_layout_params);

        // Converts dp to pixels for this screen's density: 5dp for margins, 10dp for frame padding
        // and 50dp for row height. At density 2.0 these become 10, 20 and 100 px.
        final int margin_pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.f, layout.getContext().getResources().getDisplayMetrics());
        final int frame_padding_pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.f, layout.getContext().getResources().getDisplayMetrics());
        final int button_height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.f, getApplicationContext().getResources().getDisplayMetrics());

        final LinearLayout first_vertical_layout = new LinearLayout(layout.getContext());
        final LinearLayout.LayoutParams padding_layout_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                0.0f);
        // Only the left margin of the column is set.
        padding_layout_params.setMargins(margin_pixels, 0, 0, 0);
        first_vertical_layout.setOrientation(LinearLayout.VERTICAL);
        first_vertical_layout.setBaselineAligned(false);
        first_vertical_layout.setLayoutParams(padding_layout_params);
        first_vertical_layout.setGravity(Gravity.CENTER);

        final LinearLayout.LayoutParams free_layout_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                0.0f);
        final TextView login_label = new TextView(first_vertical_layout.getContext());
        login_label.setPadding(margin_pixels, 0, 0, 0);
        login_label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        login_label.setFocusable(true);
        login_label.setText(getString(com.pridebex.myapps.R.string.http_proxy_credentials));
        first_vertical_layout.addView(login_label, free_layout_params);

        // With a known account the host is a read-only TextView, because the host text is the
        // account name that OK looks up. Changing it would make OK create a different account
        // instead of updating this one.
        final TextView host;
        if (account != null) host = new TextView(first_vertical_layout.getContext());
        else host = new EditText(first_vertical_layout.getContext());
        // The Done key is used, and the IME's extract view and fullscreen mode are turned off.
        host.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        final LinearLayout.LayoutParams host_layout_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                0.0f);
        host_layout_params.setMargins(0, 0, 0, 0);
        host.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The single-line transformation and horizontal scrolling keep long values on one line
        // instead of wrapping.
        host.setTransformationMethod(new SingleLineTransformationMethod());
        host.setLines(1);
        // Each field is at least as tall as the 50dp buttons.
        host.setMinimumHeight(button_height);
        host.setHorizontallyScrolling(true);
        host.setPadding(margin_pixels, 0, 0, 0);
        host.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        host.setHint("Host");
        host.setLayoutParams(host_layout_params);
        first_vertical_layout.addView(host, host_layout_params);

        final EditText usr = new EditText(first_vertical_layout.getContext());
        usr.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        final LinearLayout.LayoutParams usr_layout_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                0.0f);
        usr_layout_params.setMargins(0, 0, 0, 0);
        usr.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        usr.setTransformationMethod(new SingleLineTransformationMethod());
        usr.setLines(1);
        usr.setMinimumHeight(button_height);
        usr.setHorizontallyScrolling(true);
        usr.setPadding(margin_pixels, 0, 0, 0);
        usr.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        usr.setHint("Username");
        usr.setLayoutParams(usr_layout_params);
        first_vertical_layout.addView(usr, usr_layout_params);

        final EditText pwd = new EditText(first_vertical_layout.getContext());
        pwd.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        final LinearLayout.LayoutParams pwd_layout_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                0.0f);
        pwd_layout_params.setMargins(0, 0, 0, 0);
        // The password variation and PasswordTransformationMethod mask the typed characters.
        pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwd.setTransformationMethod(new PasswordTransformationMethod());
        pwd.setLines(1);
        pwd.setMinimumHeight(button_height);
        pwd.setHorizontallyScrolling(true);
        pwd.setPadding(margin_pixels, 0, 0, 0);
        pwd.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        pwd.setHint("Password");
        pwd.setLayoutParams(pwd_layout_params);
        first_vertical_layout.addView(pwd, pwd_layout_params);

        // Prefills the form from the stored account: its name as the host, its "username" user
        // data and its stored password.
        if (account != null) {
            host.setText(account.name);
            usr.setText(accountManager.getUserData(account, "username"));
            pwd.setText(accountManager.getPassword(account));
        }

        // The button row is horizontal and nested inside the vertical column.
        final LinearLayout second_horizontal_layout = new LinearLayout(this);
        final LinearLayout.LayoutParams action_buttons_layout_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                0.0f);
        second_horizontal_layout.setOrientation(LinearLayout.HORIZONTAL);
        second_horizontal_layout.setBaselineAligned(false);
        second_horizontal_layout.setLayoutParams(action_buttons_layout_params);
        first_vertical_layout.addView(second_horizontal_layout, action_buttons_layout_params);

        final Button cancel_button = new Button(this);
        // MATCH_PARENT width with weight 1 on both buttons splits the row into two equal halves.
        final LinearLayout.LayoutParams cancel_button_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, button_height, 1.0f);
        cancel_button.setLayoutParams(cancel_button_params);
        cancel_button.setText("Cancel");
        cancel_button.setGravity(Gravity.CENTER);
        cancel_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Cancel sets no result, so finish() reports ERROR_CODE_CANCELED to the caller.
                finish();
            }
        });
        cancel_button.setFocusable(true);
        second_horizontal_layout.addView(cancel_button, cancel_button_params);

        final Button ok_button = new Button(this);
        final LinearLayout.LayoutParams ok_button_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, button_height, 1.0f);
        ok_button.setLayoutParams(ok_button_params);
        ok_button.setText("OK");
        ok_button.setGravity(Gravity.CENTER);
        ok_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                // An account needs a name, so without a host the form stays open.
                if (host.getText().toString().isEmpty())
                    return;
                // Looks the account up by the host text within the type chosen in onCreate. Typing
                // the name of an existing account therefore updates it rather than adding another.
                final AccountManager accountManager = AccountManager.get(getApplicationContext());
                final Account orig_account;
                if (host.getText().toString() != null) {
                    int i = 0;
                    final Account[] aas = accountManager.getAccountsByType(activity_account_type);
                    while ((i < aas.length) && !aas[i].name.equals(host.getText().toString())) i++;
                    orig_account = (i < aas.length)?aas[i]:null;
                } else orig_account = null;
                final Account account;
                if (orig_account == null) {
                    // For a new account, the password and the username user data are passed in a
                    // single addAccountExplicitly call.
                    account = new Account(host.getText().toString(), activity_account_type);
                    Bundle userdata = new Bundle();
                    userdata.putString("username", usr.getText().toString());
                    accountManager.addAccountExplicitly(account, pwd.getText().toString(), userdata);
                } else {
                    // For an existing account, the username and password are overwritten with the
                    // field contents, even when they are empty.
                    account = orig_account;
                    accountManager.setUserData(account, "username", usr.getText().toString());
                    accountManager.setPassword(account, pwd.getText().toString());
                }

                // The result uses the authAccount and accountType keys, the same keys onCreate
                // reads from its intent.
                Bundle result = new Bundle();
                result.putString("authAccount", account.name);
                result.putString("accountType", account.type);
                setAccountAuthenticatorResult(result);

                // finish() delivers this bundle through onResult.
                finish();
            }
        });
        ok_button.setFocusable(true);
        second_horizontal_layout.addView(ok_button, ok_button_params);

        final FrameLayout.LayoutParams linear_layout_params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.NO_GRAVITY);
        // Sets a 10dp margin on every side of the form inside the frame.
        linear_layout_params.setMargins(frame_padding_pixels, frame_padding_pixels, frame_padding_pixels, frame_padding_pixels);
        layout.addView(first_vertical_layout, linear_layout_params);
    }

    /**
     * A response is still set here only when the activity is destroyed without finish(). Unless
     * it is only recreated for a configuration change, the caller is told the operation was
     * cancelled.
     */
    @Override
    protected void onDestroy() {
        if (accountAuthenticatorResponse != null && !isChangingConfigurations()) {
            accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "Operation cancelled");
        }
        super.onDestroy();
    }
}
