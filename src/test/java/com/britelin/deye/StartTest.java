package com.britelin.deye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppHarness {

	@Test
	public void noUserOpensLoginWithDisclaimer() {
		MainActivity a = start();
		assertEquals("LoginFragment", tag(a));
		assertTrue(dialog().isShowing());
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith(a.getString(R.string.disclaimer).substring(0, 20)));
	}
}
