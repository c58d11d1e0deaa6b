/*
 * Checks the result screens of an exam. One test takes a burst of photos and uses the gallery
 * slide to delete, tag, share and save. The other opens a video exam from the archive and checks
 * playback, note and share. Both read results back through FileManager, keyed by the user's name
 * hash and the exam folder name, to show that the actions reach storage.
 */
package com.britelin.deye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import com.britelin.deye.control.FileManager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import ru.truba.touchgallery.GalleryWidget.BasePagerAdapter;

public class ResultTest extends AppHarness {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void burstResultPagesDeletesNotesTagsSharesAndSaves() throws Exception {
		MainActivity a = signUp();
		String u = a.getLoggedUser().getUsernameHash();
		ExamTest.settings(a, 2, 0, 1, 0); // 5 photos, 0.1 sec
		startExam(a, "Rossi", false);
		click(a.currentFragment, R.id.button_capture);
		waitForScreen(a, "GalleryImageSlide");
		String exam = FileManager.getExams(u).get(0);
		// The counter reads page/total, so 1/5 means all five shots are in the gallery.
		waitFor(() -> "1/5".equals(ExamTest.counter(a)));
		ImageView shown = (ImageView) BasePagerAdapter.currentObject;
		assertEquals(8, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
		assertTrue(menuShown(a, R.id.menu_save));

		// Deleting the shown photo drops the total to 4, both on the counter and on disk, and
		// stays on page 1.
		click(a.currentFragment, R.id.delete);
		assertEquals("1/4", ExamTest.counter(a));
		assertEquals(4, FileManager.getExamFiles(u, exam).size());

		menu(a, R.id.menu_tag);
		clickItem(dialog(), 0);
		answer(AlertDialog.BUTTON_POSITIVE);
		// Tag choice 0 is stored as the first entry of R.array.tags.
		assertEquals(Arrays.asList(a.getResources().getStringArray(R.array.tags)[0]), FileManager.getTags(u, exam));

		menu(a, R.id.menu_share);
		clickItem(dialog(), 0);
		// Share item 0 saves to the camera roll and shows a toast. Item 1 mails all four remaining
		// files as streams.
		assertEquals(a.getString(R.string.saved_on_camera_roll), ShadowToast.getTextOfLatestToast());
		menu(a, R.id.menu_share);
		clickItem(dialog(), 1);
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(4, mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

		field(a.currentFragment, R.id.note).setText("left eye clear");
		menu(a, R.id.menu_save);
		// Saving returns to Home and writes the note with a trailing newline.
		assertEquals("HomeFragment", tag(a));
		assertEquals("left eye clear\n", FileManager.getNote(u, exam));
	}

	@Test
	public void videoResultFromTheArchivePlaysKeepsItsNoteAndShares() throws Exception {
		MainActivity a = signUp(newEmail(), "secret");
		String u = a.getLoggedUser().getUsernameHash();
		// The exam folder and an empty video file are created directly, so the archive lists a
		// video exam without any capture.
		File exam = FileManager.newExam(u, "Video");
		File video = new File(exam, "video.mp4");
		assertTrue(video.createNewFile());
		// Row 1 asks for the password first. The dialog's view is its text field, filled here with
		// the account password.
		row(a, 1);
		((EditText) shadowOf(dialog()).getView()).setText("secret");
		answer(AlertDialog.BUTTON_POSITIVE);
		row(a, 0);
		assertEquals("VideoPlayerFragment", tag(a));
		VideoView player = (VideoView) a.currentFragment.getView().findViewById(R.id.videoView);
		assertEquals(video.getAbsolutePath(), shadowOf(player).getVideoPath());
		// A video result offers no save item but can still be tagged.
		assertFalse(menuShown(a, R.id.menu_save));
		assertTrue(menuShown(a, R.id.menu_tag));

		menu(a, R.id.menu_share);
		clickItem(dialog(), 1);
		assertEquals(Arrays.asList(Uri.fromFile(video)), shadowOf(a).getNextStartedActivity().getParcelableArrayListExtra(Intent.EXTRA_STREAM));

		field(a.currentFragment, R.id.note).setText("blurred");
		back(a);
		// Leaving with back also stores the note, with the same trailing newline.
		assertEquals("blurred\n", FileManager.getNote(u, exam.getName()));
	}
}
