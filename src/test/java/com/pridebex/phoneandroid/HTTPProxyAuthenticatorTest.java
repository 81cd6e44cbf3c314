/*
 * Drives the HTTP proxy account authenticator the way the account manager would. It finds the
 * authenticator service through the manifest, checks that its metadata declares the expected
 * account type, binds it and calls addAccount with a stub response. The intent returned in the
 * result bundle opens HTTPProxyAuthenticatorActivity, whose form the tests fill in by hint or
 * text, then check the stored accounts and what the response received. The response writes the
 * shared fields result and error, so addAccountController clears result before the form is used.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HTTPProxyAuthenticatorTest extends AppTestBase {
	/**
	 * Account type from the app's string resource, read before each test.
	 */
	private String type;
	/**
	 * Last bundle passed to onResult: first the add-account intent, later the added account's name
	 * and type.
	 */
	private Bundle result;
	/**
	 * Error code and message joined by a space; stays null while no error is reported.
	 */
	private String error;
	/**
	 * Binder stub that takes the place of the account manager's response and only records what the
	 * authenticator reports.
	 */
	private final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
		@Override public void onResult(Bundle b) { result = b; }
		@Override public void onRequestContinued() {}
		@Override public void onError(int code, String message) { error = code + " " + message; }
	};

	@Before
	public void accountType() {
		type = app.getString(com.pridebex.myapps.R.string.http_proxy_account_type);
		// the account manager service, which binds the authenticator, holds this permission
		shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
	}

	/** The account manager's add-account flow up to the authenticator's screen. */
	private Activity addAccountScreen() throws Exception {
		return addAccountController().get();
	}

	private ActivityController<HTTPProxyAuthenticatorActivity> addAccountController() throws Exception {
		Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
		// GET_META_DATA is needed so serviceInfo carries the authenticator XML; exactly one
		// matching service must exist in this package.
		List<ResolveInfo> found = app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		// The loop after this skips to the first start tag, the root element, so its accountType
		// attribute can be read as a resource id (0 if absent).
		XmlResourceParser xml = found.get(0).serviceInfo.loadXmlMetaData(app.getPackageManager(), AccountManager.AUTHENTICATOR_META_DATA_NAME);
		while (xml.next() != XmlResourceParser.START_TAG);
		int typeId = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "accountType", 0);
		assertEquals(type, app.getString(typeId));

		// Binds the found service by class name and turns the IBinder from onBind into the
		// authenticator interface.
		bind.setClassName(app, found.get(0).serviceInfo.name);
		IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
				Robolectric.buildService(HTTPProxyAuthenticatorService.class, bind).create().get().onBind(bind));
		// The stub must have received a result with KEY_INTENT by the time addAccount returns; a
		// null result would throw on the next line.
		authenticator.addAccount(response, type, null, null, new Bundle());
		Intent screen = result.getParcelable(AccountManager.KEY_INTENT);
		// Cleared so later assertions only see the bundle the form itself sends.
		result = null;
		// The returned intent must resolve through the manifest to an activity before the form is
		// built from it.
		assertNotNull(app.getPackageManager().resolveActivity(screen, 0));
		return Robolectric.buildActivity(HTTPProxyAuthenticatorActivity.class, screen).setup();
	}

	/**
	 * Depth-first search for the first TextView whose hint or text equals the label;
	 * String.valueOf turns a null hint into "null", so it matches no real label. Returns null if
	 * nothing matches, and the callers then fail with a NullPointerException.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && (text.equals(String.valueOf(((TextView) v).getHint())) || text.equals(String.valueOf(((TextView) v).getText()))))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	private static void enter(Activity a, String host, String user, String password) {
		// Fills the three fields inside main_layout and presses the button labelled OK.
		View root = a.findViewById(com.pridebex.myapps.R.id.main_layout);
		((TextView) find(root, "Host")).setText(host);
		((TextView) find(root, "Username")).setText(user);
		((TextView) find(root, "Password")).setText(password);
		find(root, "OK").performClick();
	}

	@Test
	public void proxyAccountIsAddedThroughTheAccountManagersFlow() throws Exception {
		Activity a = addAccountScreen();
		enter(a, "proxy.example:8080", "alice", "secret");
		AccountManager am = AccountManager.get(app);
		Account[] accounts = am.getAccountsByType(type);
		// The account is named by the host string; the password is stored as the account password
		// and the user name as "username" user data.
		assertEquals(1, accounts.length);
		assertEquals("proxy.example:8080", accounts[0].name);
		assertEquals("secret", am.getPassword(accounts[0]));
		assertEquals("alice", am.getUserData(accounts[0], "username"));
		assertEquals("proxy.example:8080", result.getString(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals(type, result.getString(AccountManager.KEY_ACCOUNT_TYPE));
	}

	@Test
	public void knownHostGetsItsCredentialsReplaced() throws Exception {
		// An account already stored for the same host must be updated in place, leaving exactly
		// one.
		AccountManager am = AccountManager.get(app);
		Bundle old = new Bundle();
		old.putString("username", "bob");
		am.addAccountExplicitly(new Account("proxy.example:8080", type), "old", old);
		enter(addAccountScreen(), "proxy.example:8080", "alice", "secret");
		Account[] accounts = am.getAccountsByType(type);
		assertEquals(1, accounts.length);
		assertEquals("secret", am.getPassword(accounts[0]));
		assertEquals("alice", am.getUserData(accounts[0], "username"));
	}

	@Test
	public void cancelStoresNothingAndAnswersCancelled() throws Exception {
		Activity a = addAccountScreen();
		// Cancel must store nothing and report ERROR_CODE_CANCELED with "Operation cancelled" to
		// the response.
		find(a.findViewById(com.pridebex.myapps.R.id.main_layout), "Cancel").performClick();
		assertEquals(0, AccountManager.get(app).getAccountsByType(type).length);
		assertEquals(AccountManager.ERROR_CODE_CANCELED + " Operation cancelled", error);
	}

	@Test
	public void rotatedFormStillAnswersOnceAndAnEmptyHostKeepsItOpen() throws Exception {
		ActivityController<HTTPProxyAuthenticatorActivity> c = addAccountController();
		// recreate() destroys and rebuilds the activity as a rotation does; the old instance must
		// report no error, and the new one must still answer the response.
		c.recreate();
		assertNull(error);
		// An empty host is refused: the form stays open and no account is added.
		enter(c.get(), "", "alice", "secret");
		assertFalse(c.get().isFinishing());
		assertEquals(0, AccountManager.get(app).getAccountsByType(type).length);
		enter(c.get(), "proxy.example:8080", "alice", "secret");
		// After the valid entry the response gets a result and still no error.
		assertNull(error);
		assertEquals("proxy.example:8080", result.getString(AccountManager.KEY_ACCOUNT_NAME));
	}
}
