/*
 * Covers sign-in and sign-up against the local CloudServer. It checks the stored user, the form's
 * validation errors, and the cloud's error texts shown in dialogs. It also checks the disclaimer
 * gate before login, login from the stored user while the cloud is down, and the recovery and
 * about actions. logIn and logOut are the shared steps. logOut also accepts the disclaimer that
 * comes up on the login screen, so callers land on a usable form.
 */
package com.britelin.deye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;

import com.britelin.deye.control.Utils;
import com.britelin.deye.db.User;

import org.junit.Test;

import cloud.CloudServer;

public class LoginTest extends AppHarness {

	/**
	 * Fills and submits the form on the current fragment, so the caller must already be on the
	 * login screen.
	 */
	static void logIn(MainActivity a, String email, String password) {
		Fragment login = a.currentFragment;
		type(login, R.id.username, email);
		type(login, R.id.password, password);
		click(login, R.id.login);
	}

	/** Logs out through the app and accepts the login screen's disclaimer. */
	static void logOut(MainActivity a) {
		a.logout();
		idle();
		answer(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void signUpOpensHomeWithTheUserStored() throws Exception {
		String email = newEmail();
		MainActivity a = signUp(email, "secret");
		User u = User.getLoggedUser(a);
		assertEquals(email, u.getUsername());
		// The stored password is the SHA-1 hash of the typed text, not the text itself.
		assertEquals(Utils.sha1Hash("secret"), u.getPassword());
		assertTrue(u.canLogin());
	}

	@Test
	public void emptyFieldsAndMismatchAreErrors() {
		// With no user stored, start() shows login with the disclaimer up, which is accepted here.
		MainActivity a = start();
		answer(AlertDialog.BUTTON_POSITIVE);
		Fragment f = a.currentFragment;
		click(f, R.id.login);
		assertEquals(a.getString(R.string.error_username), field(f, R.id.username).getError());
		assertEquals(a.getString(R.string.error_password), field(f, R.id.password).getError());

		// The signup menu switches the same fragment f into signup mode, and the menu then offers
		// login in its place.
		menu(a, R.id.menu_signup);
		assertTrue(menuShown(a, R.id.menu_login));
		click(f, R.id.signup);
		assertEquals(a.getString(R.string.error_password), field(f, R.id.password_confirmation).getError());
		assertEquals(a.getString(R.string.error_firstname), field(f, R.id.firstname).getError());
		assertEquals(a.getString(R.string.error_lastname), field(f, R.id.lastname).getError());
		type(f, R.id.username, newEmail());
		type(f, R.id.password, "one");
		type(f, R.id.password_confirmation, "two");
		// With both passwords filled but different, the confirmation error becomes the mismatch
		// text and the screen stays on login.
		click(f, R.id.signup);
		assertEquals(a.getString(R.string.error_password_conf), field(f, R.id.password_confirmation).getError());
		assertEquals("LoginFragment", tag(a));
	}

	@Test
	public void takenEmailShowsTheCloudsError() throws Exception {
		String email = newEmail();
		MainActivity a = signUp(email, "secret");
		logOut(a);
		menu(a, R.id.menu_signup);
		Fragment f = a.currentFragment;
		type(f, R.id.username, email);
		type(f, R.id.password, "secret");
		type(f, R.id.password_confirmation, "secret");
		click(f, R.id.signup);
		waitFor(() -> shownDialog(a.getString(R.string.error_signup)) != null);
		// The dialog's message is the error text CloudServer sends for an email already
		// registered.
		assertEquals("Email has already been taken", shownDialog(a.getString(R.string.error_signup)));
	}

	@Test
	public void loginAfterTheDisclaimerOpensHome() throws Exception {
		String email = newEmail();
		MainActivity a = signUp(email, "secret");
		a.logout();
		idle();
		// Declining the disclaimer still leaves the form usable. It is asked again on login, and
		// Home opens only after it is accepted.
		answer(AlertDialog.BUTTON_NEGATIVE);
		logIn(a, email, "secret");
		assertEquals(a.getString(R.string.disclaimer), shadowOf(dialog()).getMessage().toString());
		answer(AlertDialog.BUTTON_POSITIVE);
		waitForScreen(a, "HomeFragment");
		assertEquals(email, User.getLoggedUser(a).getUsername());
	}

	@Test
	public void signUpAfterADeclinedDisclaimerRunsNoLogin() throws Exception {
		MainActivity a = start();
		answer(AlertDialog.BUTTON_NEGATIVE);
		String email = newEmail();
		Fragment f = signUpForm(a, email, "secret");
		click(f, R.id.signup);
		// With the disclaimer declined, the first signup click only raises it again. Accepting it
		// re-enables the form and starts no login, so no login error appears. A second click then
		// completes sign-up.
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> f.getView().findViewById(R.id.login).isEnabled());
		assertNull(shownDialog(a.getString(R.string.error_login)));
		click(f, R.id.signup);
		signedUp(a);
		assertEquals(email, User.getLoggedUser(a).getUsername());
	}

	@Test
	public void refusedLoginShowsTheCloudsMessage() throws Exception {
		String email = newEmail();
		MainActivity a = signUp(email, "secret");
		logOut(a);
		logIn(a, email, "wrong");
		waitFor(() -> shownDialog(a.getString(R.string.error_login)) != null);
		assertEquals("Invalid email or password", shownDialog(a.getString(R.string.error_login)));
		// A refused login stores no user.
		assertNull(User.getLoggedUser(a));
	}

	@Test
	public void withTheCloudOutOfReachAStoredUserLogsIn() throws Exception {
		String email = newEmail();
		MainActivity a = signUp(email, "secret");
		logOut(a);
		// With the cloud down, a wrong password still fails. The right one logs in through the
		// user stored by the earlier sign-up.
		cloud.stop();
		try {
			logIn(a, email, "wrong");
			waitFor(() -> shownDialog(a.getString(R.string.error_login)) != null);
			assertEquals("LoginFragment", tag(a));
			logIn(a, email, "secret");
			waitForScreen(a, "HomeFragment");
			assertEquals(email, User.getLoggedUser(a).getUsername());
		} finally {
			// A stopped HttpServer cannot be started again, so a new server is made on the same
			// port and assigned back to the field for later tests.
			cloud = CloudServer.start(port, MESSAGES);
		}
	}

	@Test
	public void recoverPasswordOpensTheBrowserAndAboutShowsTheDisclaimer() {
		MainActivity a = start();
		answer(AlertDialog.BUTTON_POSITIVE);
		click(a.currentFragment, R.id.recover_password);
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Only the path suffix of the recovery page is checked, not its host.
		assertTrue(browser.getDataString().endsWith("/users/password/new"));
		menu(a, R.id.menu_about);
		assertTrue(dialog().isShowing());
		assertEquals(a.getString(R.string.disclaimer), shadowOf(dialog()).getMessage().toString());
	}
}
