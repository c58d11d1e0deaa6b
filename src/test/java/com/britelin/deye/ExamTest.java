/*
 * Robolectric tests of the screening flow from Home: the form, Settings, the camera in photo-burst
 * and video modes, and the screens that follow. They rely on AppHarness's DeviceCamera, which
 * posts a real JPEG to the main looper, and on DeviceRecorder, which creates and then writes its
 * output file, so each capture leaves files that FileManager lists. Settings are given as row and
 * choice indexes into SettingsFragment's rows and OPTIONS.
 */
package com.britelin.deye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.widget.TextView;

import com.britelin.deye.control.FileManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class ExamTest extends AppHarness {

	static String user(MainActivity a) {
		return a.getLoggedUser().getUsernameHash();
	}

	/**
	 * The counter shows photos taken out of the burst size, such as "0/5", or the recording time
	 * left as mm:ss.
	 */
	static String counter(MainActivity a) {
		return ((TextView) a.currentFragment.getView().findViewById(R.id.counter)).getText().toString();
	}

	/** Settings from the screening form's menu: one row, one choice. */
	static void set(MainActivity a, int row, int choice) {
		row(a, row);
		clickItem(dialog(), choice);
	}

	/** From Home: Settings opened from the screening form, each row set to its choice, then back Home. */
	static void settings(MainActivity a, int... rowsAndChoices) {
		row(a, 0);
		menu(a, R.id.menu_settings);
		assertEquals("SettingsFragment", tag(a));
		// Arguments are read in row, choice pairs, so an odd count reads past the end of the
		// array.
		for (int i = 0; i < rowsAndChoices.length; i += 2)
			set(a, rowsAndChoices[i], rowsAndChoices[i + 1]);
		// The first back leaves Settings for the form, and the second returns Home.
		back(a);
		back(a);
	}

	@Test
	public void burstTakesTheSetNumberOfPhotos() throws Exception {
		final MainActivity a = signUp();
		settings(a, 2, 0, 1, 0); // 5 photos, 0.1 sec
		startExam(a, "Rossi", false);
		assertEquals("0/5", counter(a));
		click(a.currentFragment, R.id.button_capture);
		waitForScreen(a, "GalleryImageSlide");
		// A fresh user has only this exam, so index 0 is it.
		final String exam = FileManager.getExams(user(a)).get(0);
		// Photos may still be saving when the result screen appears, so the test waits for all
		// five files.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return FileManager.getExamFiles(user(a), exam).size() == 5;
			}
		});
		assertTrue(exam.matches("\\d{14}_Rossi"));
		ExifInterface exif = new ExifInterface(FileManager.getExamFiles(user(a), exam).get(0));
		// The default eye is R, and the exam key is written into the EXIF model field together
		// with it.
		assertTrue(exif.getAttribute(ExifInterface.TAG_MODEL).contains("eye=R;patient_reference=" + exam));
	}

	/** A burst stopped by a second press after its first photo: the result screen shows it. */
	static String shortBurst(final MainActivity a) throws Exception {
		settings(a, 1, 4); // 2 sec, so that the second photo is not yet due when the press comes
		startExam(a, "Bianchi", false);
		click(a.currentFragment, R.id.button_capture);
		// The exam folder already exists after the first press, before any photo is saved.
		final String exam = FileManager.getExams(user(a)).get(0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return FileManager.getExamFiles(user(a), exam).size() == 1;
			}
		});
		// The second press comes within the 2-second interval, so the burst ends after one photo.
		click(a.currentFragment, R.id.button_capture);
		waitForScreen(a, "GalleryImageSlide");
		return exam;
	}

	@Test
	public void secondPressStopsTheBurstAndDeletingItsLastPhotoDeletesTheExam() throws Exception {
		MainActivity a = signUp();
		String exam = shortBurst(a);
		assertEquals("1/1", counter(a));
		// Deleting the only photo goes back to the camera, and after two backs the exam folder is
		// gone and the archive is empty.
		click(a.currentFragment, R.id.delete);
		assertEquals("CameraFragment", tag(a));
		back(a);
		back(a);
		assertFalse(FileManager.getFile(user(a), exam).exists());
		assertTrue(ArchiveTest.names(ArchiveTest.openArchive(a, "secret")).isEmpty());
	}

	@Test
	public void screeningFormChecksTheNameAndHandsOnItsChoices() throws Exception {
		MainActivity a = signUp();
		row(a, 0);
		Fragment form = a.currentFragment;
		click(form, R.id.start);
		// An empty patient name sets an error on the field and keeps the form showing.
		assertEquals(a.getString(R.string.error_patient), field(form, R.id.patient_name).getError());
		assertEquals("RetinalScreeningFragment", tag(a));
		type(form, R.id.patient_name, "Verdi");
		click(form, R.id.eye_left);
		click(form, R.id.layout_video);
		click(form, R.id.start);
		assertEquals("CameraFragment", tag(a));
		assertEquals("L", a.currentFragment.getArguments().getString("eye"));
		// Choosing video mode turns multishot off, and the counter starts at the default 01:00.
		assertFalse(a.currentFragment.getArguments().getBoolean("isMultishot"));
		assertEquals("01:00", counter(a));
	}

	@Test
	public void settingsReachTheCamera() throws Exception {
		// Registering a back camera and a 1080p profile gives the app a camera and a recording
		// profile to pick from.
		ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo()); // the phone's back camera
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P, ShadowCamcorderProfile.createProfile(
				0, CamcorderProfile.QUALITY_1080P, 2, 2, 1, 30, 1920, 1080, 3, 1, 1, 1));
		MainActivity a = signUp();
		row(a, 0);
		menu(a, R.id.menu_settings);
		set(a, 0, 2); // 150%
		set(a, 3, 2); // 2 min
		set(a, 4, 2); // 1080p
		set(a, 5, 0); // audio
		assertEquals("150%", ((TextView) ((android.widget.ListView) a.currentFragment.getView())
				.getAdapter().getView(0, null, null).findViewById(R.id.text2)).getText());
		back(a);
		back(a);
		startExam(a, "Neri", true);
		// The 150% choice reaches the camera's zoom parameter as 6.
		assertEquals(6, DeviceCamera.last.getParameters().getZoom());
		assertEquals("02:00", counter(a));
		click(a.currentFragment, R.id.button_capture);
		// The width comes from the 1080p profile, and audio is true only because setAudioSource
		// was called.
		assertEquals(1920, DeviceRecorder.last.getVideoWidth());
		assertTrue(DeviceRecorder.last.audio);
		// The second press stops the recording.
		click(a.currentFragment, R.id.button_capture);
	}

	@Test
	public void videoCountsDownAndOpensItsResult() throws Exception {
		final MainActivity a = signUp();
		settings(a, 3, 0); // 30 sec
		startExam(a, "Gialli", true);
		assertEquals("00:30", counter(a));
		click(a.currentFragment, R.id.button_capture);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Seeing 00:29 shows the countdown ticking. The full 30 seconds then run out
				// within waitFor's 45-second limit and open the player.
				return counter(a).equals("00:29");
			}
		});
		waitForScreen(a, "VideoPlayerFragment");
		String exam = FileManager.getExams(user(a)).get(0);
		assertFalse(FileManager.isMultishot(user(a), exam));
		// The length is above zero because DeviceRecorder.stop writes a byte to the file.
		assertTrue(FileManager.getFile(user(a), exam).length() > 0);
	}

	@Test
	public void pausingTheAppWhileRecordingReleasesTheRecorder() throws Exception {
		MainActivity a = signUp();
		startExam(a, "Grigi", true);
		click(a.currentFragment, R.id.button_capture);
		// Pausing in the middle of a recording must leave the recorder released.
		app.pause();
		idle();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, DeviceRecorder.last.getState());
	}

	@Test
	public void tapOnThePreviewShowsASinglePhotoDeletedAfter() throws Exception {
		final MainActivity a = signUp();
		startExam(a, "Blu", false);
		// A tap on the preview takes one photo to the temp image and shows it, and going back
		// deletes it without adding a "temp" exam.
		click(a.currentFragment, R.id.camera_preview_layout);
		final File temp = new File(FileManager.getTempImage(user(a)));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return temp.exists() && a.getFragmentManager().findFragmentByTag("SingleImageFragment") != null;
			}
		});
		back(a);
		assertFalse(temp.exists());
		assertFalse(FileManager.getExams(user(a)).contains("temp"));
	}

	@Test
	public void leavingTheCameraDeletesTheUnfinishedExam() throws Exception {
		MainActivity a = signUp();
		startExam(a, "Viola", false);
		// Opening the camera already creates the exam folder, and going back to the form removes
		// it.
		assertEquals(1, FileManager.getExams(user(a)).size());
		back(a);
		assertEquals("RetinalScreeningFragment", tag(a));
		assertTrue(FileManager.getExams(user(a)).isEmpty());
	}
}
