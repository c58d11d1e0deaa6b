/*
 * Exercises the home list and the message path. It covers the mark for unread messages on home
 * rows, the support dialog's mail and manual intents, and the messages screen fed by the local
 * CloudServer. It also covers push broadcasts, which are handed to GcmIntentService by hand. Each
 * test starts from a fresh sign-up or restart through AppHarness. Work that finishes later is
 * polled with waitFor before asserting.
 */
package com.britelin.deye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.britelin.deye.db.Notification;
import com.britelin.deye.notifications.GcmIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class HomeTest extends AppHarness {

	/**
	 * Builds a new row view from the adapter with no convertView, so the result reflects the
	 * adapter's current data rather than a row the list drew earlier. Callers poll it, because the
	 * mark can appear after the list is first shown.
	 */
	static View homeRow(MainActivity a, int position) {
		ListView list = (ListView) a.currentFragment.getView();
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void homeMarksNewMessagesAndSupportSendsMailOrOpensTheManual() throws Exception {
		String email = newEmail();
		MainActivity a = signUp(email, "secret");
		// Six rows are expected. The assertions below show row 3 leading to messages, row 4
		// keeping Home and row 5 opening support.
		assertEquals(6, ((ListView) a.currentFragment.getView()).getAdapter().getCount());
		waitFor(() -> homeRow(a, 3).findViewById(R.id.notification).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, homeRow(a, 0).findViewById(R.id.notification).getVisibility());
		row(a, 4);
		assertEquals("HomeFragment", tag(a));

		row(a, 5);
		// Support item 0 builds a multi-attachment mail whose body names the signed-up user.
		clickItem(dialog(), 0);
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals(a.getString(R.string.support_feedback), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Username: " + email));
		row(a, 5);
		// Item 2 of the same dialog opens a viewer for the manual instead of mail.
		clickItem(dialog(), 2);
		assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void restartWithANewMessageWaitingShowsHomesMark() throws Exception {
		signUp();
		// The message is queued before the restart, so the new activity itself must fetch it and
		// set the mark.
		newMessage("News");
		MainActivity a = start();
		assertEquals("HomeFragment", tag(a));
		waitFor(() -> homeRow(a, 3).findViewById(R.id.notification).getVisibility() == View.VISIBLE);
	}

	@Test
	public void messagesComeFromTheCloudOpenTheirLinkAndAreDeleted() throws Exception {
		MainActivity a = signUp();
		newMessage("News");
		row(a, 3);
		assertEquals("NotificationsFragment", tag(a));
		// Child 1 of the fragment's root view is taken as the message list, so this depends on the
		// layout's child order.
		RecyclerView list = (RecyclerView) ((android.view.ViewGroup) a.currentFragment.getView()).getChildAt(1);
		// Three rows are expected, with News added last. The first row's dialog is titled Welcome,
		// and its positive button opens that message's link.
		waitFor(() -> list.getChildCount() == 3);
		assertEquals("News", ((TextView) list.getChildAt(2).findViewById(R.id.text1)).getText().toString());
		list.getChildAt(0).performClick();
		assertEquals("Welcome", String.valueOf(shadowOf(dialog()).getTitle()));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("http://example.org/manual", shadowOf(a).getNextStartedActivity().getDataString());

		View row = list.getChildAt(1);
		// A long press is made by hand. DOWN is sent, the main looper is advanced by the
		// long-press timeout so the pending long-click fires, and then UP is sent. An UP sent
		// sooner would be a plain click.
		long down = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
		row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
		assertEquals(a.getString(R.string.notification_dialog_message), shadowOf(dialog()).getMessage());
		answer(AlertDialog.BUTTON_POSITIVE);
		// Confirming removes the row from the adapter and from the user's stored notifications,
		// leaving 2 in both.
		waitFor(() -> list.getAdapter().getItemCount() == 2);
		assertEquals(2, Notification.getNotifications(a, a.getLoggedUser().getUsernameHash()).size());
	}

	static void push(Intent intent) {
		Context app = RuntimeEnvironment.getApplication();
		// The GCM receive action lets the manifest's receiver take the broadcast, which must start
		// GcmIntentService. Robolectric only records started services, so the recorded intent is
		// run synchronously on the next line.
		app.sendBroadcast(intent.setAction("com.google.android.c2dm.intent.RECEIVE"));
		idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
	}

	@Test
	public void pushedMessageShowsANotificationAndBadgeZeroClearsThem() throws Exception {
		MainActivity a = signUp();
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// Badge 1 posts a notification carrying the message text. Badge 0 clears them all,
		// whatever its message.
		push(new Intent().putExtra("message", "New results").putExtra("badge", "1"));
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertEquals("New results", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
		push(new Intent().putExtra("message", "x").putExtra("badge", "0"));
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void onlyRegularMessagesWithABadgeNotify() throws Exception {
		MainActivity a = signUp();
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		push(new Intent().putExtra("message", "one").putExtra("badge", "1"));
		// Messages typed deleted_messages or send_error must leave the existing notification as it
		// was, even with a badge.
		for (String type : new String[]{"deleted_messages", "send_error"}) {
			push(new Intent().putExtra("message", type).putExtra("badge", "1").putExtra("message_type", type));
			assertEquals("one", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
		}
		// A message with no badge posts nothing, and it also leaves no notification showing.
		push(new Intent().putExtra("message", "no badge"));
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}
}
