/*
 * Sends the app's account and device requests to a cloud service through one shared asynchronous
 * client. Each method fills form parameters with bracketed field names, joins a relative endpoint
 * onto the base address and posts or gets; results arrive only through the caller's response
 * handler. The base address comes from the "cloud.url" system property, read once at class load,
 * with a built-in default. refresh, notifications and activateDevice take credentials from
 * User.getLoggedUser. notifications and activateDevice set X-Auth-Token on the shared client, so
 * that header goes out with later requests too.
 */
package com.britelin.deye.control;

import android.content.Context;
import android.util.Log;

import com.britelin.deye.db.User;
import com.britelin.deye.model.Device;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class HttpClient {
    private static final String BASE_URL = System.getProperty("cloud.url", "https://cloud.vendor.example");

    private static final String LOGIN_URL = "/api/v1/sessions.json";
    private static final String SIGNUP_URL = "/api/v1/registrations.json";
    private static final String REFRESH_URL = "/api/v1/sessions/refresh.json";
    private static final String NOTIFICATIONS_URL = "/api/v1/messages.json";
    private static final String ACTIVATE_DEVICE_URL = "/api/v1/activations.json";
    private static final String UPLOAD_URL = "/api/v1/examinations.json";

    // params for login request
    private static final String mail_param = "user[email]";
    private static final String password_param = "user[password]";
    private static final String push_token_param = "device[push_token]";
    private static final String os_param = "device[os]";
    private static final String uuid_param = "device[uuid]";

    // params for signup request
    private static final String password_conf_param = "user[password_confirmation]";
    private static final String firstname_param = "user[firstname]";
    private static final String lastname_param = "user[lastname]";

    // params for activation request
    private static final String serial_number_param = "deye[serial_number]";
    private static final String activation_code_param = "deye[activation_code]";

    // params for session refresh
    private static final String auth_token_param = "user[authentication_token]";

    /**
     * A single static client serves every call, so headers added by one method persist for all of
     * them.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    private static String getAbsoluteUrl(String relativeUrl) {
        Log.w("HttpClient", "Calling URL " + BASE_URL + relativeUrl);
        // The endpoint is appended to the base as is, e.g. LOGIN_URL gives the base followed by
        // "/api/v1/sessions.json".
        return BASE_URL + relativeUrl;
    }

    public static void login(Context mContext, String username, String password, String token, String uuid, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();

        params.put(mail_param, username);
        params.put(password_param, password);

        params.put(push_token_param, token);
        params.put(uuid_param, uuid);
        // Push token, uuid and a fixed "android" tag identify this device alongside the
        // credentials.
        params.put(os_param, "android");

        client.post(mContext, getAbsoluteUrl(LOGIN_URL), params, responseHandler);
    }

    public static void signup(Context mContext, String username, String password, String passwordConf, String firstname, String lastname, String token, String uuid, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();

        params.put(mail_param, username);
        params.put(password_param, password);
        params.put(password_conf_param, passwordConf);

        params.put(firstname_param, firstname);
        params.put(lastname_param, lastname);

        params.put(push_token_param, token);
        params.put(uuid_param, uuid);
        params.put(os_param, "android");

        client.post(mContext, getAbsoluteUrl(SIGNUP_URL), params, responseHandler);
    }

    public static void refresh(Context mContext, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        User u = User.getLoggedUser(mContext);

        // Without a signed-in user, no request is sent and the handler is never called.
        if (u != null) {
            params.put(mail_param, u.getUsername());
            params.put(auth_token_param, u.getAuthToken());

            client.post(mContext, getAbsoluteUrl(REFRESH_URL), params, responseHandler);
        }
    }

    public static void notifications(Context mContext, AsyncHttpResponseHandler responseHandler) {
        User u = User.getLoggedUser(mContext);

        if (u != null) {
            // The header is set before the request is queued, so this GET carries the current
            // token.
            client.addHeader("X-Auth-Token", User.getLoggedUser(mContext).getAuthToken());
            client.get(mContext, getAbsoluteUrl(NOTIFICATIONS_URL), null, responseHandler);
        }
    }

    public static void activateDevice(Context mContext, Device device, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();

        params.put(serial_number_param, device.getSerialNumber());
        params.put(activation_code_param, device.getActivationCode());

        // A signed-in user is a precondition here, since the token is read from User.getLoggedUser
        // without a check.
        client.addHeader("X-Auth-Token", User.getLoggedUser(mContext).getAuthToken());
        // Serial number and activation code travel as query parameters of a GET.
        client.get(mContext, getAbsoluteUrl(ACTIVATE_DEVICE_URL), params, responseHandler);
    }
}
