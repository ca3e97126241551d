/*
 * Exposes two native checks to the Cordova JavaScript side: whether a given package is installed,
 * and the Play in-app review flow. execute accepts only names in SUPPORTED_ACTIONS and moves the
 * work to Cordova's thread pool, so it returns before any result exists. Each handler later
 * answers once through the shared CallbackContext. requestReview chains two Play Core tasks, first
 * obtaining a ReviewInfo and then launching the flow with it, and reports an error if either stage
 * fails.
 */
package com.torsarix.nativeutils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class NativeUtilsPlugin extends CordovaPlugin {
    private final static String LOGTAG = "NativeUtils";
    /**
     * Gate for execute. A new action needs both an entry here and a case in the switch below; a
     * listed name without a case runs nothing and never calls back.
     */
    private final static List<String> SUPPORTED_ACTIONS = Arrays.asList(new String[]{"canOpenApp","requestReview"});

    @Override
    protected void pluginInitialize() {
        Log.d(LOGTAG, "NativeUtils Plugin started");
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Returning true tells Cordova the action was accepted, although the result only arrives
        // later through callbackContext. Unknown names get an error callback and false.
        if (SUPPORTED_ACTIONS.contains(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        switch (action) {
                            case "canOpenApp":
                                NativeUtilsPlugin.this.canOpenApp(args, callbackContext);
                                break;
                            case "requestReview":
                                NativeUtilsPlugin.this.requestReview(args, callbackContext);
                                break;
                        }

                    } catch (JSONException e) {
                        Log.d(LOGTAG, "NativeUtils exception: " + e.getMessage());
                        callbackContext.error("NativeUtils json exception: " + e.getMessage());
                    }
                }
            });
        } else {
            Log.d(LOGTAG, "Invalid Action: " + action);
            callbackContext.error("Invalid Action: " + action);
            return false;
        }
        return true;
    }

    /**
     * Detect if the device has the appropriate app installed
     */
    private void canOpenApp(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // A missing first argument becomes an empty name instead of throwing.
        final String appName = args.optString(0,"");
        try {
            cordova.getActivity().getPackageManager().getPackageInfo(appName, 0);
            // Both outcomes use success, with 1 for installed and 0 for not found, so the caller
            // checks the value rather than handling an error.
            callbackContext.success(1);
        } catch (PackageManager.NameNotFoundException e) {
            callbackContext.success(0);
        }
    }


    /**
     * Request a review from the user
     */
    private void requestReview(JSONArray args, CallbackContext callbackContext) throws JSONException {
        Context context = cordova.getActivity();
        Activity activity = cordova.getActivity();
        ReviewManager manager = ReviewManagerFactory.create(context);
        Task<ReviewInfo> request = manager.requestReviewFlow();

        // Runs when requestReviewFlow completes; launchReviewFlow needs the ReviewInfo from this
        // task, so it can only start inside this listener.
        request.addOnCompleteListener(requestTask -> {
            if (requestTask.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = requestTask.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(launchTask -> {
                    if (launchTask.isSuccessful()) {
                        // Anyone can get a success because we can't tell if it worked or not
                        callbackContext.success();

                    } else {
                        Exception e = launchTask.getException();
                        Log.d(LOGTAG, "NativeUtils launchReviewFlow failed", e);
                        callbackContext.error("Failed to launch review - " + e.getMessage());
                    }
                });
            } else {                // There was some problem, log or handle the error code.
                // Failure at the first stage, before any review UI was attempted.
                Exception e = requestTask.getException();
                Log.d(LOGTAG, "NativeUtils requestReviewFlow failed", e);
                callbackContext.error("Failed to launch review flow - " + e.getMessage());
            }
        });
    }
}
