/*
 * Covers what start-up does with the stored user. With no user it opens login and the disclaimer.
 * With a valid user it opens Home and refreshes the token. A refused or expired token returns to
 * login. Logout confirmation and back navigation are covered too. Users are written directly with
 * User.setUser to set up token states the cloud never issued.
 */
package com.britelin.deye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.britelin.deye.control.Utils;
import com.britelin.deye.db.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppHarness {

	@Test
	public void noUserOpensLoginWithDisclaimer() {
		MainActivity a = start();
		assertEquals("LoginFragment", tag(a));
		assertTrue(dialog().isShowing());
		assertEquals(a.getString(R.string.disclaimer), shadowOf(dialog()).getMessage().toString());
		assertTrue(menuShown(a, R.id.menu_signup));
		assertFalse(menuShown(a, R.id.menu_logout));
	}

	@Test
	public void loggedUserOpensHomeRefreshesTheTokenAndRegistersForPush() throws Exception {
		final MainActivity first = signUp();
		final String token = first.getLoggedUser().getAuthToken();
		// The first run must store a push token before the restart, which shows it registered for
		// push.
		waitFor(() -> !first.getSharedString(MainActivity.SHARED_PUSH_TOKEN).isEmpty());
		final MainActivity a = start();
		assertEquals("HomeFragment", tag(a));
		// The refresh at start must replace the token with a new one.
		waitFor(() -> !User.getLoggedUser(a).getAuthToken().equals(token));
		assertTrue(User.getLoggedUser(a).canLogin());
	}

	@Test
	public void refusedRefreshLogsOutWithAnErrorAndAnExpiredTokenAsksForLogin() throws Exception {
		// The token expires an hour ahead but is unknown to the cloud. The refresh is refused, so
		// the user is dropped and the cloud's own text is shown.
		User.setUser(new User(newEmail(), Utils.sha1Hash("x"), "stale", System.currentTimeMillis() + 3600000, true),
				RuntimeEnvironment.getApplication());
		final MainActivity a = start();
		waitFor(() -> "LoginFragment".equals(tag(a)) && shownDialog(a.getString(R.string.error_login)) != null);
		assertEquals("Invalid authentication token", shownDialog(a.getString(R.string.error_login)));
		assertNull(User.getLoggedUser(a));

		// Here the expiry is already a second past, so start-up ends on login.
		User.setUser(new User(newEmail(), Utils.sha1Hash("x"), "old", System.currentTimeMillis() - 1000, true),
				RuntimeEnvironment.getApplication());
		assertEquals("LoginFragment", tag(start()));
	}

	@Test
	public void logoutAsksThenReturnsToLogin() throws Exception {
		MainActivity a = signUp();
		assertTrue(menuShown(a, R.id.menu_logout));
		menu(a, R.id.menu_logout);
		// Declining keeps Home. Accepting logs out and forgets the stored user.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("HomeFragment", tag(a));
		menu(a, R.id.menu_logout);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("LoginFragment", tag(a));
		assertNull(User.getLoggedUser(a));
	}

	@Test
	public void backReturnsHomeFromAScreenAndLeavesFromHome() throws Exception {
		MainActivity a = signUp();
		row(a, 2);
		assertEquals("GlossaryFragment", tag(a));
		back(a);
		assertEquals("HomeFragment", tag(a));
		// From Home, back finishes the activity instead of changing screen.
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}
}
