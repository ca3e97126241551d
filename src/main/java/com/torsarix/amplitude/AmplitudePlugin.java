/*
 * Connects a Cordova web app to the Amplitude analytics SDK on Android. `initialize` stores the
 * WebView's settings, and Cordova then calls `pluginInitialize`, which reads a string-resource
 * token. Only if that token is non-empty does it start Amplitude with foreground tracking and log
 * the web user agent. `execute` hands JavaScript `logEvent` calls to a background thread, while
 * `onPause` and `onResume` log lifecycle events with a timestamp and shared player id. The
 * `AmplitudeEnabled` flag set at startup gates `execute`, `onPause` and `onResume`.
 */
package com.torsarix.amplitude;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.amplitude.api.Amplitude;
import com.torsarix.utils.DorianUUID;

import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmplitudePlugin extends CordovaPlugin {
    private final static String LOGTAG = "AmplitudePlugin";
    private static final List<String> SUPPORTED_ACTIONS = Arrays.asList("logEvent");
    private boolean AmplitudeEnabled = false;
    public WebSettings webSettings = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        try {
            // The cast assumes the engine's view is an Android `WebView`; any exception leaves
            // `webSettings` null, so `pluginInitialize` skips the `Web_Agent` event.
            webSettings = ((WebView) webView.getEngine().getView()).getSettings();
        } catch (Exception e) {
            webSettings = null;
        }
    }

    @Override
    protected void pluginInitialize() {
        Log.d("JLEE", "Amplitude Plugin started");
        Activity activity = cordova.getActivity();
        String packageName = activity.getPackageName();
        // The token is looked up by the resource name `amplitude_token` in the app's own package.
        String amplitudeToken = activity.getString(
                activity.getResources().
                        getIdentifier("amplitude_token", "string", packageName));
        Log.d("Amplitude", "amplitudeToken: "
                + (amplitudeToken != null && amplitudeToken.length() > 0 ? "set" : "missing"));
        // A null or empty token disables the plugin: every action is rejected and no pause or
        // resume events are sent.
        this.AmplitudeEnabled = amplitudeToken != null && amplitudeToken.length() > 0;
        if (!AmplitudeEnabled)
            return;
        // Use advertisingId as device id
        Amplitude.getInstance().useAdvertisingIdForDeviceId();

        Amplitude.getInstance().initialize(cordova.getActivity().getApplicationContext(), amplitudeToken)
                .enableForegroundTracking(cordova.getActivity().getApplication());

        if (this.webSettings != null) {
            JSONObject userAgentFetchedOnWeb = new JSONObject();
            try {
                // If `put` throws, the exception is swallowed and the event is still logged,
                // possibly without the `agent` key.
                userAgentFetchedOnWeb.put("agent", webSettings.getUserAgentString());
            } catch (JSONException ignored) {
            }
            Amplitude.getInstance().logEvent("Web_Agent", userAgentFetchedOnWeb);
        }
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // A disabled plugin and an unknown action get the same "Invalid Action" error, and
        // returning false tells Cordova the action was not handled.
        if (!AmplitudeEnabled || !SUPPORTED_ACTIONS.contains(action)) {
            Log.d(LOGTAG, "Invalid Action: " + action);
            callbackContext.error("Invalid Action: " + action);
            return false;
        }

        // `execute` returns true at once, and the callback is completed later on a Cordova pool
        // thread.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // An action added to `SUPPORTED_ACTIONS` must also get a case here; otherwise
                    // it passes the check but never resolves its callback.
                    switch (action) {
                        case "logEvent":
                            logEvent(args, callbackContext);
                            break;
                    }
                } catch (JSONException e) {
                    Log.d("Amplitude exception: ", e.getMessage());
                    callbackContext.error("Amplitude json exception: " + e.getMessage());
                }
            }
        });

        return true;
    }

    private void logEvent(JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d("Amplitude", "Amplitude device ID:" + Amplitude.getInstance().getDeviceId());
        // A missing name becomes an empty string, and a missing or non-object second argument
        // gives null properties, so `["tap"]` logs "tap" with null properties.
        String eventName = args.optString(0, "");
        JSONObject eventProperties = args.optJSONObject(1);
        Amplitude.getInstance().logEvent(eventName, eventProperties);
        callbackContext.success();
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        if (!AmplitudeEnabled)
            return;
        long ts = System.currentTimeMillis();

        // Milliseconds are sent as a decimal string, so 1234 ms becomes "1234".
        String ts_str = Long.valueOf(ts).toString();
        Log.d("Amplitude", "Amplitude onPause:" + ts_str);
        JSONObject pv = new JSONObject();
        try {
            // If `put` throws, the exception is swallowed and the event is still sent, possibly
            // without `player_id`.
            pv.put("timestamp", ts_str).put("player_id", DorianUUID.getSharedID());
        } catch (JSONException ignored) {
        }

        Amplitude.getInstance().logEvent("OnPause", pv);

    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        if (!AmplitudeEnabled)
            return;
        // Builds the same payload as `onPause`, under the event name `OnResume`.
        long ts = System.currentTimeMillis();
        String ts_str = Long.valueOf(ts).toString();
        Log.d("Amplitude", "Amplitude Resume:" + ts_str);
        JSONObject pv = new JSONObject();
        try {
            pv.put("timestamp", ts_str).put("player_id", DorianUUID.getSharedID());
        } catch (JSONException ignored) {
        }

        Amplitude.getInstance().logEvent("OnResume", pv);

    }
}
