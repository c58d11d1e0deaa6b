/*
 * Hosts every screen of the app as a fragment in one container and keeps the cached logged-in
 * user. On create, and on back presses from screens without special handling, initialFragment
 * clears the back stack, reloads the stored user and shows either the home screen with a token
 * refresh or the login screen. Each resume checks Play services and, when no push token is stored,
 * registers with GCM in the background and saves the token in the shared preferences file. Screens
 * are swapped through showFragment, whose tag string also decides the back-button, pause and
 * toolbar behaviour.
 */
package com.britelin.deye;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.britelin.deye.control.HttpClient;
import com.britelin.deye.control.Utils;
import com.britelin.deye.db.User;
import com.britelin.deye.fragment.HomeFragment;
import com.britelin.deye.fragment.LoginFragment;
import com.britelin.deye.fragment.NotificationsFragment;
import com.britelin.deye.fragment.SettingsFragment;
import com.britelin.deye.fragment.device.AddDeviceFragment;
import com.britelin.deye.fragment.device.DevicesFragment;
import com.britelin.deye.fragment.exam.CameraFragment;
import com.britelin.deye.fragment.exam.RetinalScreeningFragment;
import com.britelin.deye.fragment.glossary.GlossaryFragment;
import com.britelin.deye.fragment.result.ArchiveFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {

	public static final String EXAM_NAME = "examName";
	public static final String FROM_CAMERA = "fromCamera";

	/**
	 * Sender passed to GCM registration in registerInBackground.
	 */
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Name of the shared preferences file.
	 */
	public final static String SHARED = "deye";
	/**
	 * Key in SHARED for the GCM registration ID; an empty value means no registration has been
	 * stored yet.
	 */
	public final static String SHARED_PUSH_TOKEN = "push_token";


	/**
	 * The logged user
	 */
	private User user;

	/**
	 * The fragment currently shown
	 */
	public Fragment currentFragment;

	/**
	 * Acts as the support action bar; setTitle and showToolbar need it, so they only work after
	 * onCreate has assigned it.
	 */
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById, and setSupportActionBar must run before
		// initialFragment because showFragment calls getSupportActionBar().
		setContentView(R.layout.activity_main);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		initialFragment();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so a registration that failed earlier is retried the next time the
		// activity comes back.
		checkPlayServices();
	}

	@Override
	protected void onPause() {
		// The camera screen is deleted and popped when the activity pauses, so it is not shown
		// again on return; currentFragment must be non-null here.
		if (currentFragment.getTag() != null
				&& currentFragment.getTag().equals("CameraFragment")) {
			((CameraFragment) currentFragment).delete();
			getFragmentManager().popBackStack();
		}

		super.onPause();
	}


	/**
	 * Check whether Google Play services is available, and notify the user if not.
	 */
	private void checkPlayServices() {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (status != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
				// Recoverable errors get the Play services dialog; any other error shows a toast
				// and finishes the activity.
				GooglePlayServicesUtil.getErrorDialog(status, this, 9000).show();
			} else {
				Toast.makeText(this, R.string.playServicesError, Toast.LENGTH_LONG).show();
				finish();
			}
		} else {
			registerInBackground();
		}
	}


	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID in the application's shared preferences.
	 */
	private void registerInBackground() {
		final SharedPreferences pref = getSharedPreferences(SHARED, Context.MODE_PRIVATE);
		// Check if regid already presents
		final String[] regId = {pref.getString(SHARED_PUSH_TOKEN, "")};
		// Check if empty
		if (regId[0].isEmpty()) {
			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {
					String msg = "";
					try {
						GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
						// register blocks on the network, hence doInBackground; on IOException
						// nothing is saved, so the next resume tries again.
						regId[0] = gcm.register(SENDER_ID);
						pref.edit().putString(SHARED_PUSH_TOKEN, regId[0]).apply();
					} catch (IOException ignored) {
						regId[0] = "";
					}
					// The result is not used; msg is always empty.
					return msg;
				}

			}.execute(null, null, null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_settings:
				showSettings();
				break;
			case R.id.menu_logout:
				askLogout();
				break;
			// The toolbar's up arrow goes through the same tag-based back logic.
			case android.R.id.home:
				onBackPressed();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// Also sets the toolbar's title, since the toolbar is the action bar.
		toolbar.setTitle(title);
	}

	@Override
	public void setTitle(int titleId) {
		// Resolves the resource and calls the CharSequence overload so the toolbar title is
		// updated too.
		setTitle(getResources().getString(titleId));
	}


	public void logout() {
		// After the stored user is cleared, initialFragment finds no user and shows the login
		// screen.
		User.logout(this);
		initialFragment();
	}

	public void askLogout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(R.string.sure_logout)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
												int which) {
								logout();
							}
						}).setNegativeButton(android.R.string.no, null);
		builder.show().setCanceledOnTouchOutside(true);
	}

	public void showToolbar(boolean show) {
		toolbar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void refreshToken() {
		// Kept because inside the handler `this` refers to the handler, and the failure dialog
		// needs the activity.
		final MainActivity activity = this;
		HttpClient.refresh(this, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] response) {
				// A null body becomes "", which makes the JSONObject constructor throw and routes
				// to onFailure with status 0.
				if (response == null) {
					response = "".getBytes();
				}
				try {

					final JSONObject obj = new JSONObject(new String(response));
					// The first server error becomes the failure body and keeps the success
					// status, which is non-zero, so it leads to logout and an error dialog.
					if (obj.has("errors")&& obj.getJSONArray("errors").length() > 0) {
						onFailure(statusCode, null, ((String) obj.getJSONArray("errors")
								.get(0)).getBytes(), null);
					} else {

						Log.d("SUCCESS", "statuscode " + statusCode);
						String authToken = obj.getString("authentication_token");
						// Expiry arrives in seconds and is turned into milliseconds, e.g. "1700"
						// becomes 1700000.
						long expDate = Long.parseLong(obj.getString("authentication_token_expires_at"));
						expDate*=1000;
						// Updates the cached user and persists it through User.setUser.
						if (getLoggedUser() != null) {
							getLoggedUser().setAuthToken(authToken);
							getLoggedUser().setExpireDate(expDate);
							User.setUser(getLoggedUser(), getApplicationContext());
                            Log.i("D-EYE", "Refresh = " + getLoggedUser());
						}

					}

				} catch (JSONException e) {
					e.printStackTrace();
					onFailure(0, null, "Error on server response".getBytes(),
							null);
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] response, Throwable arg3) {
				if (response == null) {
					response = "".getBytes();
				}
				String msg = new String(response);
				Log.d("FAIL", "statuscode " + statusCode + " body " + msg);
				// Status 0, which the JSON catch above passes, is only logged; any other status
				// logs the user out and shows the login error, titled with the server message when
				// one is present.
				if (statusCode != 0) {
					logout();
					AlertDialog.Builder builder = new AlertDialog.Builder(
							activity);
					if (msg.isEmpty()) {
						builder.setMessage(R.string.error_login);
					} else {
						builder.setTitle(R.string.error_login);
						builder.setMessage(msg);

					}
					builder.setPositiveButton(android.R.string.ok, null)
							.setCancelable(true).show()
							.setCanceledOnTouchOutside(true);
				}

			}

		});

	}

	@Override
	public void onBackPressed() {
        overridePendingTransition(android.R.animator.fade_in,
                android.R.animator.fade_out);
        // Login and home finish the activity; the listed detail screens and the camera pop one
        // entry, the camera deleting first; any other or missing tag falls through to
        // initialFragment, which resets to home or login.
        if (currentFragment.getTag() != null) {
            switch (currentFragment.getTag()) {

                case "LoginFragment":

                    finish();
                    return;

                case "HomeFragment":
                    finish();
                    return;

                case "VideoPlayerFragment":
                case "GlossaryImageSlide":
                case "GalleryImageSlide":
                case "SettingsFragment":
                    getFragmentManager().popBackStackImmediate();
                    return;
                case "CameraFragment":
                    ((CameraFragment) currentFragment).delete();
                    getFragmentManager().popBackStackImmediate();
                    return;
                default:
                    break;

            }
        }
        initialFragment();
    }

	public String getSharedString(String key) {
		// A missing key yields "".
		return getSharedPreferences(SHARED, Context.MODE_PRIVATE).getString(
				key, "");
	}

	public User getLoggedUser() {
		// Loaded lazily and cached; initialFragment sets the field to null to force a fresh read.
		if (user == null) {
			user = User.getLoggedUser(this);
		}
		return user;
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(MainActivity.INPUT_METHOD_SERVICE);

		// Hides only when some view has focus and the input method is active.
		if (this.getCurrentFocus() != null
				&& imm.isAcceptingText()) {
			imm.hideSoftInputFromWindow(this.getCurrentFocus()
					.getWindowToken(), 0);
		}
	}

	/**
	 * Called on start
	 */
	public void initialFragment() {
		// Drops the cached user so the stored one is read again.
		user = null;
		Log.i("D-EYE","Logged user " + getLoggedUser());
		// Empties the whole back stack so the screen shown next is the only entry.
		getFragmentManager().popBackStack(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// Without a user that canLogin, any stored user data is cleared before the login screen is
		// shown.
		if (getLoggedUser() != null && getLoggedUser().canLogin()) {
			showHomeFragment();
			// Runs after home is shown; a failed refresh with a non-zero status logs out and
			// returns to login.
			refreshToken();
		} else {
			User.logout(this);
			showLoginFragment();
		}
	}

	/**
	 * Choose current fragment transition and commit it
	 *
	 * @param fragment
	 *            The new fragment to show
	 * @param id
	 *            The fragment ID
	 * @param bundle
	 *            Bundle argument for the fragment. null if no bundle
	 */
	public void showFragment(Fragment fragment, String id, Bundle bundle) {
		hideKeyboard();
		FragmentTransaction tr = getFragmentManager().beginTransaction();
		tr.setCustomAnimations(android.R.animator.fade_in,
                android.R.animator.fade_out);
		// With a null bundle the fragment's existing arguments stay; showExam relies on this.
		if (bundle != null) {
			fragment.setArguments(bundle);
		}
		tr.replace(R.id.fragment_container, fragment, id);
		// Every screen, including login and home, is added to the back stack, which is what the
		// pops in onBackPressed undo.
		tr.addToBackStack(null);
		tr.commit();
		showToolbar(true);
		// The up arrow is hidden on login and home, where back finishes the activity.
		boolean show = !id.equals("LoginFragment") && !id.equals("HomeFragment");
		getSupportActionBar().setDisplayShowHomeEnabled(show);
		getSupportActionBar().setDisplayHomeAsUpEnabled(show);
	}

	public void showLoginFragment() {
		showFragment(
                LoginFragment.newInstance(),
				"LoginFragment", null);
	}

	public void showDevicesList() {
		showFragment(
                DevicesFragment.newInstance(),
				"DevicesFragment", null);
	}

	public void showHomeFragment() {
		showFragment(
                HomeFragment.newInstance(),
				"HomeFragment", null);
	}

	public void showAddDeviceFragment() {
		showFragment(
                AddDeviceFragment.newInstance(),
				"AddDeviceFragment", null);

	}

	public void showSettings() {
		showFragment(
                SettingsFragment.newInstance(),
				"SettingsFragment", null);

	}

	public void showRetinalScreening() {
		showFragment(
                RetinalScreeningFragment.newInstance(),
				"RetinalScreeningFragment", null);

	}

	/**
	 * Security check before show gallery
	 */
	public void showArchive(boolean showPasswordDialog) {
		if (showPasswordDialog) {

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(R.string.archive_label);
			alertDialog.setMessage(R.string.archive_password);

			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			alertDialog.setView(input);

			// The positive listener is attached only after show, because getButton is usable only
			// then; clicks then go to that listener, so a wrong password keeps the dialog open
			// with an error.
			alertDialog.setPositiveButton(android.R.string.ok, null);

			alertDialog.setNegativeButton(android.R.string.cancel, null);
			final AlertDialog a = alertDialog.create();
			a.setCanceledOnTouchOutside(true);

			a.show();
			Button b = a.getButton(DialogInterface.BUTTON_POSITIVE);
			b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The SHA-1 hash of the input is compared with the logged user's stored
					// password, so that value must be kept in the same hashed form.
					String enteredPassword = Utils.sha1Hash(input.getText().toString());
					String savedPassword = User.getLoggedUser(getApplicationContext()).getPassword();
					if (!enteredPassword.equals(savedPassword)) {
						input.setError(getResources().getString(
								R.string.error_password_wrong));
					} else {
						// The tag "GalleryListFragment" has no case in onBackPressed, so back from
						// the archive resets through initialFragment.
						showFragment(ArchiveFragment.newInstance(),
								"GalleryListFragment", null);
						a.dismiss();
					}
				}
			});
		} else {

			showFragment(ArchiveFragment.newInstance(),
					"GalleryListFragment", null);
		}
	}

	public void showNotifications() {
		showFragment(
				NotificationsFragment.newInstance(),
				"NotificationsFragment", null);

	}

	public void showGlossary() {
		showFragment(
                GlossaryFragment.newInstance(),
				"GlossaryFragment", null);
	}

	public void showExam(Bundle bundle) {
        CameraFragment fragment = CameraFragment.newInstance();
        // Arguments are set here and null is passed below, so showFragment leaves them untouched.
        fragment.setArguments(bundle);
		showFragment(fragment, "CameraFragment",
				null);
	}

}
