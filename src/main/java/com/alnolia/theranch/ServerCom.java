/*
 * Each public call builds its parameters from SharedData and hands them to post. It wraps the
 * caller's callback so that a success first stores what the reply implies and then passes the raw
 * reply on; errors pass through unchanged. The stored values are the token, the event and role, or
 * a cleared event. Later calls send the token kept by registerAppInstance, so that call must
 * succeed first. acquireRegid must run before registerForPush, which sends the stored push ID.
 */
package com.alnolia.theranch;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the event server. Each posts its parameters on a new request queue and reads the JSON
 * reply: status "OK" is a success, anything else an error with the server's message. What is sent
 * and kept lives in SharedData, so SharedData.context must be set first.
 */
public class ServerCom {

    /**
     * Registers this install and keeps the auth token from the reply, which also names the event
     * this install was last connected to (see extractLastConfid).
     */
    public static void registerAppInstance(final ServerCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("uuid", SharedData.getUUID());
        params.put("appid", SharedData.getAppID());
        params.put("devicetype", SharedData.getDeviceType());
        // Form parameters are strings, so the version number goes as its decimal text.
        params.put("appversion", String.valueOf(SharedData.getAppVersion()));
        post(R.string.register_url, params, new ServerCallback() {
            @Override
            public void onSuccess(String result) {
                // The token is stored before the caller's callback runs, so a follow-up call made
                // from that callback already sends it. A reply without a token stores "".
                SharedData.setAuthToken(field(result, "token"));
                callback.onSuccess(result);
            }

            @Override
            public void onError(String err) {
                callback.onError(err);
            }
        });
    }

    /**
     * Takes the push registration ID from Firebase and keeps it.
     */
    public static void acquireRegid(ServerCallback callback) {
        // getToken gives null while Firebase has not issued a token yet. That case and an empty
        // token both go to onError, so nothing empty is stored.
        String regid = FirebaseInstanceId.getInstance().getToken();
        if (regid == null || regid.isEmpty()) {
            callback.onError("No push registration ID is available yet.");
            return;
        }
        SharedData.setRegid(regid);
        // Unlike the other calls, this one answers synchronously on the caller's thread.
        callback.onSuccess(regid);
    }

    /**
     * Tells the server the push registration ID of this install.
     */
    public static void registerForPush() {
        Map<String, String> params = new HashMap<>();
        params.put("token", SharedData.getAuthToken());
        params.put("regid", SharedData.getRegid());
        // The outcome is only logged, so a failed push registration never reaches or stops the
        // caller.
        post(R.string.push_url, params, new ServerCallback() {
            @Override
            public void onSuccess(String result) {
                Log.d("ServerCom", "registered for push: " + result);
            }

            @Override
            public void onError(String err) {
                Log.e("ServerCom", "push registration failed: " + err);
            }
        });
    }

    /**
     * @return the event in registerAppInstance's reply, "" when there is none
     */
    public static String extractLastConfid(String response) {
        // A missing key and an unparsable reply both give "", through optString and field's catch.
        return field(response, "event");
    }

    public static void registerForEvent(final String confid, final String role, final ServerCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("token", SharedData.getAuthToken());
        params.put("confid", confid);
        params.put("role", role);
        post(R.string.event_url, params, new ServerCallback() {
            @Override
            public void onSuccess(String result) {
                // Event and role are stored only after the server accepts them, so a rejected ID
                // leaves the previous values in SharedData.
                SharedData.setConfid(confid);
                SharedData.setRegisteredRole(role);
                callback.onSuccess(result);
            }

            @Override
            public void onError(String err) {
                callback.onError(err);
            }
        });
    }

    public static void logoutFromEvent(final ServerCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("token", SharedData.getAuthToken());
        post(R.string.logout_url, params, new ServerCallback() {
            @Override
            public void onSuccess(String result) {
                // The event is cleared only on success; on an error the stored event stays, which
                // NotificationsTest relies on when the server is down.
                SharedData.setConfid("");
                callback.onSuccess(result);
            }

            @Override
            public void onError(String err) {
                callback.onError(err);
            }
        });
    }

    private static String field(String response, String name) {
        try {
            // optString returns "" for an absent key instead of throwing; only text that is not a
            // JSON object reaches the catch.
            return new JSONObject(response).optString(name);
        } catch (JSONException e) {
            return "";
        }
    }

    private static void post(int url, final Map<String, String> params, final ServerCallback callback) {
        StringRequest request = new StringRequest(Request.Method.POST, SharedData.context.getString(url), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String message;
                try {
                    JSONObject responseObject = new JSONObject(response);
                    // getString throws when status is missing, so such a reply is reported as
                    // unreadable. A non-OK status without a message lands in the same catch.
                    if (responseObject.getString("status").equals("OK")) {
                        callback.onSuccess(response);
                        return;
                    }
                    message = responseObject.getString("message");
                } catch (JSONException e) {
                    message = "The server's reply could not be read. Please try again later.";
                }
                // Exactly one callback runs per reply: success returns early, and every other path
                // ends here.
                callback.onError(message);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this for failures before any JSON is read, such as no connection, a
                // timeout or an HTTP error status. All of them get this one message.
                callback.onError("The server could not be reached. Please make sure you are connected to the internet and try again.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes the map returned here as the POST body.
                return params;
            }
        };

        // Each call creates a new queue with its own worker threads. Replies are delivered on the
        // main thread, which is why the tests run the main looper to see them.
        Volley.newRequestQueue(SharedData.context).add(request);
    }
}
