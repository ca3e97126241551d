/*
 * Cordova plugin that answers the getInsets action with the window's system-bar insets as a JSON
 * object holding top, bottom, left and right values. initialize stores the activity window,
 * execute routes the action, and the measurement runs on the UI thread because it reads the view
 * hierarchy. The result reaches JavaScript through either the success or the error callback.
 */
package org.apache.cordova.mcnotch;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONObject;

public class MCNotch extends CordovaPlugin {
    private static final String TAG = "MCNotch";
    private static final String ACTION_GET_INSETS = "getInsets";
    /**
     * Set in initialize; getInsets reads it, so it is only valid after initialization.
     */
    private Window window;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.window = cordova.getActivity().getWindow();
    }

    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) {
        if (action.equals(ACTION_GET_INSETS)) {
            getInsets(callbackContext);
            return true;
        }
        // Returning false tells Cordova the action is unknown, and Cordova then reports an
        // invalid-action error to the caller.
        return false;
    }

    private void getInsets(final CallbackContext callbackContext) {
        final MCNotch plugin = this;
        // execute returns true before the insets are measured; the callback is answered later,
        // from the UI thread.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    View decorView = plugin.window.getDecorView();
                    JSONObject insets = new JSONObject();

                    // If the decor view is not attached yet, the root insets are null, the
                    // conversion below throws, and the catch turns that into an error callback.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // For Android 11 and above, use updated WindowInsetsCompat
                        WindowInsetsCompat insetsCompat =
                                WindowInsetsCompat.toWindowInsetsCompat(decorView.getRootWindowInsets());

                        // Ignoring visibility reports the bar sizes even while the bars are
                        // hidden, so a full-screen app still gets nonzero values.
                        Insets systemBarsInsets = insetsCompat.getInsetsIgnoringVisibility(
                                WindowInsetsCompat.Type.systemBars());

                        insets.put("top", systemBarsInsets.top);
                        insets.put("bottom", systemBarsInsets.bottom);
                        insets.put("left", systemBarsInsets.left);
                        insets.put("right", systemBarsInsets.right);
                    } else {
                        // For Android 10 and below
                        WindowInsets rootInsets = decorView.getRootWindowInsets();
                        if (rootInsets != null) {
                            // These values are in pixels and cover the system bars as well as
                            // other system window areas.
                            insets.put("top", rootInsets.getSystemWindowInsetTop());
                            insets.put("bottom", rootInsets.getSystemWindowInsetBottom());
                            insets.put("left", rootInsets.getSystemWindowInsetLeft());
                            insets.put("right", rootInsets.getSystemWindowInsetRight());
                        } else {
                            // Fallback to the visible display frame
                            Rect rect = new Rect();
                            // Only the top of the visible frame is used, as the status bar height;
                            // a frame starting at 63 reports top 63 and 0 for every other side.
                            plugin.window.getDecorView().getWindowVisibleDisplayFrame(rect);
                            insets.put("top", rect.top);
                            insets.put("bottom", 0);
                            insets.put("left", 0);
                            insets.put("right", 0);
                        }
                    }

                    // The JSONObject is passed to the JavaScript success callback as an object.
                    callbackContext.success(insets);
                } catch (Exception e) {
                    // getMessage can be null, in which case the logged and returned text ends in
                    // "null".
                    LOG.e(TAG, "Error getting insets: " + e.getMessage());
                    callbackContext.error("Failed to get insets: " + e.getMessage());
                }
            }
        });
    }
}
