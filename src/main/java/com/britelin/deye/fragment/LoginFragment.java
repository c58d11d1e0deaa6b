/*
 * Drives one screen that serves both account login and account signup, switching which fields and
 * buttons are visible. Neither request is sent until the user has accepted a disclaimer dialog.
 * That acceptance is held only in a field that is reset each time the view is created. A login or
 * signup sends the credentials through HttpClient along with a stored push token and the device's
 * Android ID. Both buttons are blocked behind a spinner while it runs. On success the returned
 * token is stored as the logged-in user together with a SHA-1 hash of the password. A failed login
 * then tries to match a locally stored user.
 */
package com.britelin.deye.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.britelin.deye.MainActivity;
import com.britelin.deye.R;
import com.britelin.deye.control.FileManager;
import com.britelin.deye.control.HttpClient;
import com.britelin.deye.control.Utils;
import com.britelin.deye.db.User;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends DeyeFragment {
    public final static String FRAGMENT_ID = "LoginFragment";
    private Button login;
    private Button recover;
    private EditText username;
    private EditText password;
    private EditText passwordConf;
    private EditText firstname;
    private EditText lastname;
    private Button signup;
    /**
     * Holds only the disclaimer dialog, so onPause can dismiss it; the error dialogs built in the
     * response handlers are not kept here.
     */
    private android.app.AlertDialog alert;
    /**
     * Created once per view and reused by login and signup; a response hides it rather than
     * dismissing it.
     */
    private ProgressDialog progress;
    /**
     * Set by the disclaimer buttons and reset in onCreateView; login and signup check it before
     * making any request.
     */
    private boolean disclaimerAccepted;
    /**
     * Stored by onPrepareOptionsMenu; showSignup reads it to swap the login and signup menu items,
     * so the menu must have been prepared before showSignup runs.
     */
    private Menu menu;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login_fragment_layout, container, false);
        final LinearLayout mLayout = (LinearLayout) v.findViewById(R.id.fragment_layout);
        username = (EditText) v.findViewById(R.id.username);
        password = (EditText) v.findViewById(R.id.password);
        firstname = (EditText) v.findViewById(R.id.firstname);
        lastname = (EditText) v.findViewById(R.id.lastname);
        passwordConf = (EditText) v.findViewById(R.id.password_confirmation);
        login = (Button) v.findViewById(R.id.login);
        recover = (Button) v.findViewById(R.id.recover_password);
        // Password recovery is handed off to a browser at the service's reset page rather than
        // handled in the app.
        recover.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://cloud.vendor.example/users/password/new"));
                startActivity(browserIntent);
            }
        });
        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                login();
            }
        });
        signup = (Button) v.findViewById(R.id.signup);
        signup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signup();
            }
        });
        // Next moves focus from username to password, and Done closes input on the password field;
        // no editor-action listener is set, so Done does not submit the form.
        username.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        progress = new ProgressDialog(getActivity());
        // Every new view starts unaccepted, so onResume shows the disclaimer again after the view
        // is recreated, even if it was accepted earlier.
        disclaimerAccepted = false;
        // Tapping empty space in the layout hides the soft keyboard, but only while an input
        // method is accepting text.
        mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isAcceptingText())
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).currentFragment = this;
        getActivity().setTitle(R.string.fragment_main_title);
        // Passing false means that accepting here only records the acceptance; no login follows.
        if (!disclaimerAccepted)
            showDisclaimer(false);
    }

    @Override
    public void onPause() {
        // Only the disclaimer dialog is dismissed here; if it was still unaccepted, onResume shows
        // it again when the fragment returns.
        if (alert != null)
            alert.dismiss();
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        this.menu = menu;
        // About and signup are made visible on every prepare, while menu_login is toggled only by
        // showSignup.
        menu.findItem(R.id.menu_about).setVisible(true);
        menu.findItem(R.id.menu_signup).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //handle item selection
        boolean handled = true;
        // The signup and login items switch the same form between modes. About reopens the
        // disclaimer, and accepting it there does not trigger a login. Any other item goes to the
        // superclass, whose result is returned.
        switch (item.getItemId()) {
            case R.id.menu_signup:
                showSignup(true);
                break;
            case R.id.menu_login:
                showSignup(false);
                break;
            case R.id.menu_about:
                showDisclaimer(false);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Signup mode shows the confirmation field, the name fields and the signup button, and hides
     * login and recovery; login mode does the reverse. Username and password stay visible in both
     * modes. The menu items are swapped so that only the entry leading to the other mode is
     * visible.
     */
    private void showSignup(boolean show) {
        passwordConf.setVisibility(show ? View.VISIBLE : View.GONE);
        firstname.setVisibility(show ? View.VISIBLE : View.GONE);
        lastname.setVisibility(show ? View.VISIBLE : View.GONE);
        signup.setVisibility(show ? View.VISIBLE : View.GONE);
        recover.setVisibility(show ? View.GONE : View.VISIBLE);
        login.setVisibility(show ? View.GONE : View.VISIBLE);
        menu.findItem(R.id.menu_login).setVisible(show);
        menu.findItem(R.id.menu_signup).setVisible(!show);
    }

    /**
     * If either field is empty, the empty fields are only marked with errors. If both are filled
     * but the disclaimer is unaccepted, it is shown with doLogin true. Pressing Accept then calls
     * this method again, which now passes the check and sends the request.
     */
    private void login() {
        ((MainActivity) getActivity()).hideKeyboard();

        final String username = this.username.getText().toString();
        final String password = this.password.getText().toString();
        if (!username.isEmpty() && !password.isEmpty()) {
            if (!disclaimerAccepted) {
                showDisclaimer(true);
            } else {
                // Both buttons stay disabled, and the spinner cannot be cancelled, until a handler
                // callback re-enables them, so a second request cannot start meanwhile.
                login.setEnabled(false);
                signup.setEnabled(false);
                // The push token is read from the activity's shared string store and sent
                // unchanged, together with the device's Android ID.
                String pushToken = ((MainActivity) getActivity()).getSharedString("push_token");
                String deviceId = Settings.Secure.getString(getActivity().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                progress.setMessage(getResources().getString(R.string.loading));
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setIndeterminate(true);
                progress.setCancelable(false);
                progress.show();

                HttpClient.login(getActivity(), username, password, pushToken, deviceId, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // A null body is treated as empty; an empty body then fails JSON parsing
                        // and is reported through onFailure as a server-response error.
                        if (responseBody == null)
                            responseBody = "".getBytes();
                        // The body carries the authentication token, so it is not logged
                        Log.d("D-EYE", "Login success statuscode " + statusCode);
                        try {
                            JSONObject obj = new JSONObject(new String(responseBody));
                            // A non-empty errors array counts as failure even under a success
                            // status. Its first entry is passed to onFailure as the body with
                            // status 0, so the local-user fallback is tried first and the entry
                            // becomes the dialog message.
                            if (obj.has("errors") && obj.getJSONArray("errors").length() > 0) {
                                this.onFailure(0, null, ((String) obj.getJSONArray("errors").get(0)).getBytes(), null);
                            } else {
                                String token = obj.getString("authentication_token");
                                // The expiry arrives as a string of seconds and is stored in
                                // milliseconds: "3600" becomes 3600000.
                                long expire = Long.parseLong(obj.getString("authentication_token_expires_at")) * 1000L;
                                login.setEnabled(true);
                                signup.setEnabled(true);
                                progress.hide();
                                // The current user is logged out before the new one is stored as
                                // logged in. The password is kept only as its SHA-1 hash, which
                                // the offline fallback compares against.
                                User.logout(getActivity());
                                User u = new User(username, Utils.sha1Hash(password), token, expire, true);
                                User.setUser(u, getActivity());
                                // Only the login path calls fixOldExams; signup goes straight to
                                // the home fragment.
                                FileManager.fixOldExams(u.getUsernameHash());
                                ((MainActivity) getActivity()).initialFragment();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Malformed JSON or a missing token field lands here and is shown as a
                            // generic error through the same failure path.
                            this.onFailure(0, null, "Error on server response".getBytes(), null);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if (responseBody == null)
                            responseBody = "".getBytes();
                        String response = new String(responseBody);
                        Log.d("D-EYE", "Login fail with statuscode " + statusCode + " and body " + response);
                        // Buttons and spinner are restored first, so the form is usable again
                        // whatever follows.
                        login.setEnabled(true);
                        signup.setEnabled(true);
                        progress.hide();
                        // Fall back to a locally stored user with matching credentials
                        ArrayList<User> users = User.getUsers(getActivity());
                        for (User u : users) {
                            Log.i("D-EYE", "Looking for user " + u);
                            // A stored user matches when three things hold: its username hash
                            // equals the SHA-1 of the typed username, ignoring case; its stored
                            // password equals the SHA-1 of the typed password; and canLogin allows
                            // it. The first match wins and no error dialog is shown.
                            if (u != null && u.getUsernameHash().equalsIgnoreCase(Utils.sha1Hash(username)) && Utils.sha1Hash(password).equals(u.getPassword()) && u.canLogin()) {
                                ((MainActivity) getActivity()).showHomeFragment();
                                User.logout(getActivity());
                                u.setLoggedIn(true);
                                User.setUser(u, getActivity());
                                Log.i("D-EYE", "Logged user " + u);
                                return;
                            }
                        }
                        Log.i("D-EYE", "No user to login found");
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                        // For an empty body, the generic login error is the message. Otherwise
                        // that error string becomes the title and the server text, or the first
                        // errors entry, becomes the message.
                        if (response.isEmpty())
                            builder.setMessage(R.string.error_login);
                        else {
                            builder.setTitle(R.string.error_login);
                            builder.setMessage(response);
                        }
                        // OK has no action; the dialog also closes with back or with a touch
                        // outside it.
                        builder.setPositiveButton(android.R.string.ok, null).setCancelable(true).show().setCanceledOnTouchOutside(true);
                    }
                });
            }
        } else {
            if (username.isEmpty())
                this.username.setError(getActivity().getResources().getString(R.string.error_username));
            if (password.isEmpty())
                this.password.setError(getActivity().getResources().getString(R.string.error_password));
        }
    }

    /**
     * Username, password and confirmation must all be filled; first and last names are not part of
     * this check and are flagged only when one of those three is also empty. A mismatched
     * confirmation is marked on its field and nothing is sent.
     */
    private void signup() {
        ((MainActivity) getActivity()).hideKeyboard();

        final String username = this.username.getText().toString();
        final String password = this.password.getText().toString();
        final String passwordConf = this.passwordConf.getText().toString();
        final String firstname = this.firstname.getText().toString();
        final String lastname = this.lastname.getText().toString();
        if (!username.isEmpty() && !password.isEmpty() && !passwordConf.isEmpty()) {
            if (!password.equals(passwordConf)) {
                this.passwordConf.setError(getActivity().getResources().getString(R.string.error_password_conf));
            } else {
                if (!disclaimerAccepted) {
                    // Unlike login, accepting here does not resume the signup; the user has to
                    // press signup again.
                    showDisclaimer(false);
                } else {
                    login.setEnabled(false);
                    signup.setEnabled(false);
                    String pushToken = ((MainActivity) getActivity()).getSharedString("push_token");
                    String deviceId = Settings.Secure.getString(getActivity().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    progress.setMessage(getResources().getString(R.string.loading));
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progress.setIndeterminate(true);
                    progress.setCancelable(false);
                    progress.show();

                    // The confirmation is sent to the server as well as checked locally.
                    HttpClient.signup(getActivity(), username, password, passwordConf, firstname, lastname, pushToken, deviceId, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            if (responseBody == null)
                                responseBody = "".getBytes();
                            // The body carries the authentication token, so it is not logged
                            Log.d("SUCCESS", "statuscode " + statusCode);
                            try {
                                JSONObject obj = new JSONObject(new String(responseBody));
                                // The errors array, expiry and token are handled as in login, but
                                // a failure has no local-user fallback and only shows the dialog.
                                if (obj.has("errors") && obj.getJSONArray("errors").length() > 0) {
                                    this.onFailure(0, null, ((String) obj.getJSONArray("errors").get(0)).getBytes(), null);
                                } else {
                                    String token = obj.getString("authentication_token");
                                    long expire = Long.parseLong(obj.getString("authentication_token_expires_at")) * 1000L;
                                    login.setEnabled(true);
                                    signup.setEnabled(true);
                                    progress.hide();
                                    User u = new User(username, Utils.sha1Hash(password), token, expire, true);
                                    User.logout(getActivity());
                                    User.setUser(u, getActivity());
                                    ((MainActivity) getActivity()).showHomeFragment();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                this.onFailure(0, null, "Error on server response".getBytes(), null);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            if (responseBody == null)
                                responseBody = "".getBytes();
                            String response = new String(responseBody);
                            Log.d("FAIL", "statuscode " + statusCode + " body " + response);
                            login.setEnabled(true);
                            signup.setEnabled(true);
                            progress.hide();
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                            // Same dialog rule as login, using the signup error string.
                            if (response.isEmpty())
                                builder.setMessage(R.string.error_signup);
                            else {
                                builder.setTitle(R.string.error_signup);
                                builder.setMessage(response);
                            }
                            builder.setPositiveButton(android.R.string.ok, null).setCancelable(true).show().setCanceledOnTouchOutside(true);
                        }
                    });
                }
            }
        } else {
            if (username.isEmpty())
                this.username.setError(getActivity().getResources().getString(R.string.error_username));
            if (password.isEmpty())
                this.password.setError(getActivity().getResources().getString(R.string.error_password));
            if (passwordConf.isEmpty())
                this.passwordConf.setError(getActivity().getResources().getString(R.string.error_password));
            if (firstname.isEmpty())
                this.firstname.setError(getActivity().getResources().getString(R.string.error_firstname));
            if (lastname.isEmpty())
                this.lastname.setError(getActivity().getResources().getString(R.string.error_lastname));
        }
    }

    /**
     * Builds a new dialog on every call and keeps it in alert. Accept sets the flag and, when
     * doLogin is true, runs login again. Decline clears the flag. Cancelling with back leaves the
     * flag as it was.
     */
    private void showDisclaimer(final boolean doLogin) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle("Disclaimer");
        builder.setMessage(R.string.disclaimer);
        builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                disclaimerAccepted = true;
                if (doLogin)
                    login();
            }
        });
        builder.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                disclaimerAccepted = false;
            }
        });
        builder.setCancelable(true);
        alert = builder.create();
        alert.show();
    }
}
