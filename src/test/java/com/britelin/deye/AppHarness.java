package com.britelin.deye;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.britelin.deye.db.DbManager;
import com.britelin.deye.model.SettingsStorage;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import cloud.CloudServer;

/**
 * Runs the app in Robolectric against the cloud stand-in, as a user would: taps, typing, menus, dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHarness.DeviceCamera.class, AppHarness.DeviceRecorder.class})
public abstract class AppHarness {
	/** The cloud's messages file, a copy of the one shipped, to which a test can add a message. */
	static final String MESSAGES = "target/messages.json";
	private static final String SHIPPED = "stubs/messages.json";
	static CloudServer cloud;
	static int port;
	private static int users;

	static {
		try {
			cloud = CloudServer.start(0, MESSAGES);
			port = cloud.getPort();
			System.setProperty("cloud.url", "http://127.0.0.1:" + port);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The device's camera hands its pictures to the thread that opened it, as a phone does, with a real JPEG.
	 */
	@Implements(android.hardware.Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		static android.hardware.Camera last;
		@RealObject android.hardware.Camera real;

		@Implementation
		protected void takePicture(android.hardware.Camera.ShutterCallback shutter,
				android.hardware.Camera.PictureCallback raw, final android.hardware.Camera.PictureCallback jpeg) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					jpeg.onPictureTaken(jpegBytes(), real);
				}
			});
		}

		@Implementation
		protected void startPreview() {
			last = real;
			super.startPreview();
		}
	}

	/**
	 * The device's recorder writes the file it records to, finishes it when stopped, and tells whether it was given
	 * a microphone.
	 */
	@Implements(android.media.MediaRecorder.class)
	public static class DeviceRecorder extends ShadowMediaRecorder {
		static DeviceRecorder last;
		boolean audio;

		@Implementation
		protected void setAudioSource(int source) {
			super.setAudioSource(source);
			audio = true;
		}

		@Implementation
		protected void start() {
			last = this;
			super.start();
			try {
				new java.io.File(getOutputPath()).createNewFile();
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Implementation
		protected void stop() {
			super.stop();
			try {
				java.nio.file.Files.write(java.nio.file.Paths.get(getOutputPath()), new byte[]{1});
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static byte[] jpegBytes() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
			return out.toByteArray();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A new phone for each test, and the cloud's messages as shipped. The phone's background work finishes
	 * before the main thread goes on, as a photo's few bytes are written on a phone before the next screen is drawn.
	 */
	@Before
	public void freshPhone() throws Exception {
		java.nio.file.Files.copy(java.nio.file.Paths.get(SHIPPED), java.nio.file.Paths.get(MESSAGES),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		reset(DbManager.class, "instance");
		reset(SettingsStorage.class, "userSett");
	}

	/** A new message reaches the cloud's messages file. */
	static void newMessage(String title) throws Exception {
		java.nio.file.Path file = java.nio.file.Paths.get(MESSAGES);
		org.json.JSONArray all = new org.json.JSONArray(new String(java.nio.file.Files.readAllBytes(file), "UTF-8"));
		all.put(new org.json.JSONObject().put("title", title).put("content", title).put("link", ""));
		java.nio.file.Files.write(file, all.toString().getBytes("UTF-8"));
	}

	private static void reset(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	static String newEmail() {
		return "user" + (++users) + "." + System.nanoTime() + "@example.org";
	}

	/** The app started last, which the phone can pause. */
	static org.robolectric.android.controller.ActivityController<MainActivity> app;

	static MainActivity start() {
		app = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return app.get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's background work and the cloud's answers arrive until the condition holds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 45000;
		while (true) {
			idle();
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static String tag(MainActivity a) {
		return a.currentFragment == null ? null : a.currentFragment.getTag();
	}

	static void waitForScreen(final MainActivity a, final String tag) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return tag.equals(tag(a));
			}
		});
	}

	/** The message of the dialog shown with that title or message, or null. */
	static String shownDialog(String text) {
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()) {
				ShadowAlertDialog s = shadowOf((AlertDialog) d);
				if (text.equals(String.valueOf(s.getTitle())) || text.equals(String.valueOf(s.getMessage())))
					return String.valueOf(s.getMessage());
			}
		}
		return null;
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void answer(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	static void clickItem(AlertDialog d, int position) {
		d.getListView().performItemClick(d.getListView().getAdapter().getView(position, null, null), position, position);
		idle();
	}

	static void menu(MainActivity a, int id) {
		((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		idle();
	}

	static void back(MainActivity a) {
		a.onBackPressed();
		idle();
	}

	static boolean menuShown(MainActivity a, int id) {
		return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
	}

	static EditText field(Fragment f, int id) {
		return (EditText) f.getView().findViewById(id);
	}

	static void type(Fragment f, int id, String text) {
		field(f, id).setText(text);
	}

	static void click(Fragment f, int id) {
		View v = f.getView().findViewById(id);
		v.performClick();
		idle();
	}

	/** The sign-up form, opened from the login screen's menu and filled. */
	static Fragment signUpForm(MainActivity a, String email, String password) {
		menu(a, R.id.menu_signup);
		Fragment login = a.currentFragment;
		type(login, R.id.username, email);
		type(login, R.id.password, password);
		type(login, R.id.password_confirmation, password);
		type(login, R.id.firstname, "Ada");
		type(login, R.id.lastname, "Lovelace");
		return login;
	}

	/** Starts the app, accepts the disclaimer and signs up a new user: Home is shown, its messages fetched. */
	static MainActivity signUp(String email, String password) throws Exception {
		final MainActivity a = start();
		answer(AlertDialog.BUTTON_POSITIVE);
		click(signUpForm(a, email, password), R.id.signup);
		signedUp(a);
		return a;
	}

	/** Home shown after a sign-up, with its first messages fetched. */
	static void signedUp(final MainActivity a) throws Exception {
		waitForScreen(a, "HomeFragment");
		waitFor(() -> com.britelin.deye.db.Notification.getNotifications(a, a.getLoggedUser().getUsernameHash()).size() == 2);
	}

	/** Taps a row of the list screen shown. */
	static void row(MainActivity a, int position) {
		android.widget.ListView list = (android.widget.ListView) a.currentFragment.getView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/** The phone tells the camera screen its preview surface is there. */
	static void surfaceReady(MainActivity a) {
		android.view.ViewGroup preview = (android.view.ViewGroup) a.currentFragment.getView().findViewById(R.id.camera_preview_layout);
		for (int i = 0; i < preview.getChildCount(); i++) {
			android.view.SurfaceHolder holder = ((android.view.SurfaceView) preview.getChildAt(i)).getHolder();
			for (android.view.SurfaceHolder.Callback c : shadowOf((android.view.SurfaceView) preview.getChildAt(i)).getFakeSurfaceHolder().getCallbacks())
				c.surfaceCreated(holder);
		}
	}

	/** From Home: the retinal screening form filled and started, the camera screen shown. */
	static void startExam(MainActivity a, String patient, boolean video) throws Exception {
		row(a, 0);
		Fragment form = a.currentFragment;
		type(form, R.id.patient_name, patient);
		if (video)
			click(form, R.id.layout_video);
		click(form, R.id.start);
		waitForScreen(a, "CameraFragment");
		surfaceReady(a);
	}

	static MainActivity signUp() throws Exception {
		return signUp(newEmail(), "secret");
	}
}
