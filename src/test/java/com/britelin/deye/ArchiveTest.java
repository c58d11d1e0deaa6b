/*
 * Robolectric tests of the password-protected archive, driven through AppHarness after a fresh
 * sign-up. Exams are made either with FileManager.newExam or as timestamped folders created
 * directly on disk. The tests cover the password prompt, sorting by name, date and tag, search and
 * clearing it, long-press delete, opening an exam, and the move of older exams into the user's
 * folder at login.
 */
package com.britelin.deye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.britelin.deye.control.FileManager;
import com.britelin.deye.model.Examination;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArchiveTest extends AppHarness {

	/**
	 * Home's row 1 asks for the password in a dialog whose view is the text field. The activity is
	 * returned so calls can be chained.
	 */
	static MainActivity openArchive(MainActivity a, String password) {
		row(a, 1);
		((EditText) shadowOf(dialog()).getView()).setText(password);
		answer(AlertDialog.BUTTON_POSITIVE);
		return a;
	}

	static ListView list(MainActivity a) {
		return (ListView) a.currentFragment.getView();
	}

	/**
	 * Names are read from the adapter's Examination items in list order, so they reflect the
	 * current sort and filter.
	 */
	static List<String> names(MainActivity a) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list(a).getCount(); i++)
			names.add(((Examination) list(a).getItemAtPosition(i)).name);
		return names;
	}

	static String header(MainActivity a, int position) {
		TextView h = (TextView) list(a).getAdapter().getView(position, null, list(a)).findViewById(R.id.archive_header);
		// A header hidden because the row above shares its month yields null.
		return h.getVisibility() == View.VISIBLE ? h.getText().toString() : null;
	}

	@Test
	public void archiveAsksThePasswordThenSortsSearchesDeletesAndOpens() throws Exception {
		MainActivity a = signUp(newEmail(), "secret");
		String u = a.getLoggedUser().getUsernameHash();
		FileManager.newExam(u, "Zeta");
		FileManager.newExam(u, "Alpha");
		FileManager.newExam(u, "Beta");
		row(a, 1);
		EditText input = (EditText) shadowOf(dialog()).getView();
		input.setText("wrong");
		answer(AlertDialog.BUTTON_POSITIVE);
		// A wrong password puts an error on the field and keeps Home showing, and the same dialog
		// takes the second try.
		assertEquals(a.getString(R.string.error_password_wrong), input.getError());
		assertEquals("HomeFragment", tag(a));
		input.setText("secret");
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("GalleryListFragment", tag(a));
		// The archive opens sorted by name, ascending.
		assertEquals(Arrays.asList("Alpha", "Beta", "Zeta"), names(a));

		SearchView search = (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
		// "ET" is expected to match Beta and Zeta, so the search ignores case.
		search.setQuery("ET", false);
		// The filter may apply later, so the test waits rather than asserting at once.
		waitFor(() -> names(a).equals(Arrays.asList("Beta", "Zeta")));

		// The long press hits row 0 of the filtered list, which is Beta. Confirming deletes it on
		// disk, leaving Alpha and Zeta there, hence 2.
		list(a).getOnItemLongClickListener().onItemLongClick(list(a), null, 0, 0);
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> names(a).equals(Arrays.asList("Zeta")));
		assertEquals(2, FileManager.getExams(u).size());

		row(a, 0);
		assertEquals("GalleryImageSlide", tag(a));
		assertEquals("Zeta", a.getTitle().toString());
	}

	@Test
	public void clearingTheSearchListsEveryExamAgain() throws Exception {
		MainActivity a = signUp(newEmail(), "secret");
		for (String name : new String[]{"Anna", "Bruno", "Carla", "Dante", "Elena", "Fabio"})
			FileManager.newExam(a.getLoggedUser().getUsernameHash(), name);
		openArchive(a, "secret");
		SearchView search = (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
		for (String query : new String[]{"an", "xyz"}) {
			search.setQuery(query, false);
			// "an" matches only Anna and Dante, and "xyz" matches nothing.
			waitFor(() -> names(a).size() == (query.equals("an") ? 2 : 0));
			search.findViewById(R.id.search_close_btn).performClick();
			// The pause lets the cleared query take effect before the full list of six is checked.
			Thread.sleep(200);
			idle();
			assertEquals(6, names(a).size());
		}
	}

	@Test
	public void nameSortAfterTheTagSortListsEachExamOnce() throws Exception {
		MainActivity a = signUp(newEmail(), "secret");
		String u = a.getLoggedUser().getUsernameHash();
		// newExam returns the exam's folder, whose name is the exam key that setTags needs.
		FileManager.setTags(u, FileManager.newExam(u, "Alpha").getName(), new ArrayList<>(Arrays.asList("Glaucoma", "Normal")));
		FileManager.newExam(u, "Beta");
		openArchive(a, "secret");
		menu(a, R.id.menu_sort);
		// Choice 2 is the tag sort, which lists Alpha once under each of its two tags, with Beta
		// once, giving 3 rows.
		clickItem(dialog(), 2);
		assertEquals(3, list(a).getCount());
		menu(a, R.id.menu_sort);
		clickItem(dialog(), 0);
		// Switching back to the name sort (choice 0) drops the duplicate.
		assertEquals(Arrays.asList("Alpha", "Beta"), names(a));
	}

	@Test
	public void dateSortGroupsByMonthAndTagSortListsAnExamUnderEachTag() throws Exception {
		MainActivity a = signUp(newEmail(), "secret");
		String u = a.getLoggedUser().getUsernameHash();
		File user = FileManager.getFile(u, "");
		// Folder names are a 14-digit timestamp, an underscore and the patient name, so the date
		// sort can be tested with chosen dates.
		assertTrue(new File(user, "20240115103000_Zeta").mkdirs());
		assertTrue(new File(user, "20240320090000_Alpha").mkdirs());
		assertTrue(new File(user, "20240322090000_Beta").mkdirs());
		FileManager.setTags(u, "20240320090000_Alpha", new ArrayList<>(Arrays.asList("Glaucoma", "Normal")));
		FileManager.setTags(u, "20240322090000_Beta", new ArrayList<>(Arrays.asList("Normal")));
		openArchive(a, "secret");

		menu(a, R.id.menu_sort);
		clickItem(dialog(), 1);
		// The date sort puts the newest first: 22 March, 20 March, then 15 January.
		assertEquals(Arrays.asList("Beta", "Alpha", "Zeta"), names(a));
		assertEquals("March 2024", header(a, 0));
		// Alpha shares March 2024 with the row above, so its header is hidden.
		assertNull(header(a, 1));
		assertEquals("January 2024", header(a, 2));

		menu(a, R.id.menu_sort);
		clickItem(dialog(), 2);
		List<String> byTag = new ArrayList<>();
		for (int i = 0; i < list(a).getCount(); i++)
			byTag.add(((Examination) list(a).getItemAtPosition(i)).tagForSort + ":" + names(a).get(i));
		assertEquals(4, byTag.size());
		// Zeta has no tags and falls under "Not Tagged". Only membership is asserted, since the
		// order within tags is not checked.
		assertTrue(byTag.containsAll(Arrays.asList("Glaucoma:Alpha", "Normal:Alpha", "Normal:Beta", "Not Tagged:Zeta")));
	}

	@Test
	public void loginMovesOldExamsAndVideosIntoTheUsersFolder() throws Exception {
		String email = newEmail();
		MainActivity a = signUp(email, "secret");
		String u = a.getLoggedUser().getUsernameHash();
		File root = FileManager.getFile("", "");
		// Left in the shared root before the next login: a timestamped exam, a folder without a
		// timestamp, and a video clip.
		assertTrue(new File(root, "20230101120000_Old").mkdirs());
		assertTrue(new File(root, "notanexam_x").mkdirs());
		assertTrue(new File(root, "video").mkdirs());
		assertTrue(new File(root, "video/20230202120000_Clip.mp4").createNewFile());
		LoginTest.logOut(a);
		LoginTest.logIn(a, email, "secret");
		waitForScreen(a, "HomeFragment");
		// After login the exam and the clip, named without .mp4, belong to the user, and the
		// folder without a timestamp stays in the root.
		assertTrue(FileManager.getExams(u).containsAll(Arrays.asList("20230101120000_Old", "20230202120000_Clip")));
		assertFalse(new File(root, "20230101120000_Old").exists());
		assertTrue(new File(root, "notanexam_x").exists());
		// The moved clip counts as video, while the old exam folder counts as a photo burst.
		assertFalse(FileManager.isMultishot(u, "20230202120000_Clip"));
		assertTrue(FileManager.isMultishot(u, "20230101120000_Old"));
	}
}
