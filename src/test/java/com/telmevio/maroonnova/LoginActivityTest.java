/*
 * Opens LoginActivity with the intent that Main starts for a result on a first launch, then
 * submits credentials and checks how the screen responds. The screen can set an error on the field
 * at fault, swap login_form for mfa_login_form, or finish with RESULT_OK. Util.isLoggedIn and the
 * saved preferences show whether a session was stored. That matters because a failed step must
 * leave no session behind, while a completed MFA step must store the user and account ids.
 */
package com.telmevio.maroonnova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.telmevio.maroonnova.ui.activitys.LoginActivity;
import com.telmevio.maroonnova.utils.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Signing in from the launch screen, with the server's MFA and error answers. */
public class LoginActivityTest extends AppTest {

	/** The login screen as Main opens it on a first launch. */
	private LoginActivity openLogin() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Main must have started an activity for a result during setup; otherwise this returns
		// null and reading its intent throws.
		ShadowActivity.IntentForResult forLogin = shadowOf(main).peekNextStartedActivityForResult();
		return Robolectric.buildActivity(LoginActivity.class, forLogin.intent).setup().get();
	}

	private TextView field(LoginActivity login, int id) {
		return login.findViewById(id);
	}

	@Test
	public void wrongPasswordIsShownOnThePasswordFieldAndNoSessionIsKept() {
		LoginActivity login = openLogin();
		signIn(login, "coach", "wrong");
		waitFor(() -> field(login, R.id.password).getError() != null);

		// The error text must equal the string resource exactly, and the form stays visible and
		// unfinished so the user can try again.
		assertEquals(login.getString(R.string.login__error_password_incorrect), field(login, R.id.password).getError().toString());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
		assertFalse(login.isFinishing());
		assertFalse(Util.isLoggedIn(app));
	}

	@Test
	public void managerIsAskedForTheSecurityCodeAndSignedInWithIt() {
		LoginActivity login = openLogin();
		signIn(login, "manager", "secret");
		waitFor(() -> login.findViewById(R.id.mfa_login_form).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, login.findViewById(R.id.login_form).getVisibility());
		// The MFA label carries the masked address, and no session exists until the code is
		// accepted.
		assertTrue(field(login, R.id.mfa_code_label).getText().toString().contains("j***@example.com"));
		assertFalse(Util.isLoggedIn(app));

		field(login, R.id.mfa_code).setText("246810");
		login.findViewById(R.id.mfa_sign_in_button).performClick();
		// A correct code makes the activity finish, which the next assertions use to read its
		// result and the saved session.
		waitFor(login::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(Util.isLoggedIn(app));
		// The user and account ids are read from the saved preferences under the keys auUserId and
		// auAccountId.
		assertEquals("usr-manager", Util.getSavePref(app).getString("auUserId", null));
		assertEquals("acc-demo", Util.getSavePref(app).getString("auAccountId", null));
	}

	@Test
	public void unknownAccountAndWrongSecurityCodeAreShownOnTheirFields() {
		LoginActivity login = openLogin();
		// The account field is set directly here so that username and password are valid and only
		// the account name is unknown.
		field(login, R.id.account).setText("nosuch");
		field(login, R.id.username).setText("manager");
		field(login, R.id.password).setText("secret");
		login.findViewById(R.id.sign_in_button).performClick();
		waitFor(() -> field(login, R.id.account).getError() != null);
		assertEquals(login.getString(R.string.login__error_account_incorrect), field(login, R.id.account).getError().toString());
		// Only the account field carries an error; the password field must stay clear.
		assertNull(field(login, R.id.password).getError());

		// 218 then 219: a wrong code keeps the MFA form up with the error on the code field.
		signIn(login, "manager", "secret");
		waitFor(() -> login.findViewById(R.id.mfa_login_form).getVisibility() == View.VISIBLE);
		// 111111 differs from 246810, the code accepted in
		// managerIsAskedForTheSecurityCodeAndSignedInWithIt.
		field(login, R.id.mfa_code).setText("111111");
		login.findViewById(R.id.mfa_sign_in_button).performClick();
		waitFor(() -> field(login, R.id.mfa_code).getError() != null);

		assertEquals(login.getString(R.string.login__error_mfa_incorrect), field(login, R.id.mfa_code).getError().toString());
		assertEquals(View.VISIBLE, login.findViewById(R.id.mfa_login_form).getVisibility());
		assertFalse(login.isFinishing());
		assertFalse(Util.isLoggedIn(app));
	}
}
