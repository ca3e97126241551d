/*
 * Gives the web layer a push-style flag that says whether an immediate Play in-app update can be
 * started, plus a way to start it. pluginInitialize creates the AppUpdateManager and runs a first
 * check. registerForUpdate stores one callback, and refreshUpdateAvailability re-sends the current
 * isUpdateAvailable value to it, keeping it open so each later change reaches it. onPause stamps
 * pauseTime, and onResume calls resumeUpdate, which resumes a flow already in progress or
 * re-checks availability, using a ten-minute grace period to decide whether a new update may be
 * offered. startAppUpdate launches the immediate flow, and its outcome returns through
 * onActivityResult under UPDATE_REQUEST_CODE.
 */
package com.torsarix.inappupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class InAppUpdatePlugin extends CordovaPlugin {

	private static final String TAG = "InAppUpdatePlugin";

	private AppUpdateManager appUpdateManager;
	/**
	 * Written only inside Play task success listeners and read by resumeUpdate and
	 * refreshUpdateAvailability.
	 */
	private boolean isUpdateAvailable = false;
	/**
	 * Holds only the latest registered callback, since each registerForUpdate replaces it; while
	 * it is null, every refresh sends nothing.
	 */
	private CallbackContext updateAvailableCallback = null;
	/**
	 * Ties the update flow's activity result to onActivityResult; results with other request codes
	 * are ignored here.
	 */
	private static final int UPDATE_REQUEST_CODE = 1309494;
	// how long after a pause no new update may be started
	private static final int SUSPEND_GRACE_PERIOD = 1000 * 60 * 10;
	// the time the APP has been paused (0 if never)
	private long pauseTime = 0;
	
	@Override
	protected void pluginInitialize() {
		super.pluginInitialize();

		// Reset so a fresh plugin instance counts as never paused, which makes its first resume
		// count as past the grace period.
		pauseTime = 0;
		isUpdateAvailable = false;
		appUpdateManager = AppUpdateManagerFactory.create(cordova.getActivity());
		// May finish before any callback is registered; the result is then only stored in
		// isUpdateAvailable, and a later registerForUpdate delivers it.
		checkForUpdate();
	}

	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);

		Log.d(TAG, "InAppUpdatePlugin onPause");
		pauseTime = System.currentTimeMillis();
	}

	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);

		Log.d(TAG, "InAppUpdatePlugin onResume");
		resumeUpdate();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == UPDATE_REQUEST_CODE) {
			Log.d(TAG, "AppUpdateManager onActivityResult");
			// Results other than RESULT_OK, such as a cancelled flow, are only logged; the flag is
			// left unchanged until the next check.
			if (resultCode != Activity.RESULT_OK) {
				Log.d(TAG, "AppUpdateManager Update flow failed! Result code: " + resultCode);
			}
		}
	}

	private void checkForUpdate() {
		Task<AppUpdateInfo> appUpdateInfoTask = this.appUpdateManager.getAppUpdateInfo();
		if (appUpdateInfoTask != null) {
			appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
				Log.d(TAG, "AppUpdateManager AVAILABLE_VERSION_CODE = " + appUpdateInfo.availableVersionCode());
				// Both conditions must hold, because every flow here is IMMEDIATE; an available
				// update that does not allow that type counts as unavailable.
				if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
						&& appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
				) {
					isUpdateAvailable = true;
				} else {
					isUpdateAvailable = false;
				}
				refreshUpdateAvailability();
			});
		}
	}

	private void resumeUpdate() {

		// Starts true so that a resume with no recorded pause counts as past the grace period.
		boolean passedGracePeriod = true;

		if (pauseTime > 0) 
		{
			long timeDiff = System.currentTimeMillis() - pauseTime;
			Log.d(TAG, "AppUpdateManager onResume timeDiff = " + timeDiff);
			Log.d(TAG, "AppUpdateManager onResume SUSPEND_GRACE_PERIOD = " + SUSPEND_GRACE_PERIOD);
			// A pause of 3 minutes gives 180000 ms, which is not above 600000 ms, so the result is
			// false; a pause of 11 minutes gives 660000 ms, so the result is true.
			passedGracePeriod = (timeDiff > SUSPEND_GRACE_PERIOD);	
			Log.d(TAG, "AppUpdateManager onResume passedGracePeriod = " + passedGracePeriod);
		}

		// Soon after a pause, an update that is already known can still be offered; otherwise a
		// new update is offered only once the grace period has passed. The value is final so the
		// listener lambda can capture it.
		final boolean canStartNewUpdate = isUpdateAvailable || passedGracePeriod;

		Task<AppUpdateInfo> appUpdateInfoTask = this.appUpdateManager.getAppUpdateInfo();
		appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
			Log.d(TAG, "AppUpdateManager onResume known update? = " + isUpdateAvailable);
			Log.d(TAG, "AppUpdateManager onResume canStartNewUpdate? = " + canStartNewUpdate);
			Log.d(TAG, "AppUpdateManager onResume AVAILABLE_VERSION_CODE = " + appUpdateInfo.availableVersionCode());
			// An immediate flow that was started earlier and interrupted takes priority and is
			// resumed whatever the grace period says.
			if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
				// If an in-app update is already running, resume the update.
				try {
					Log.d(TAG, "AppUpdateManager onResume do resume");
					this.appUpdateManager.startUpdateFlowForResult(
							appUpdateInfo,
							AppUpdateType.IMMEDIATE,
							this.cordova.getActivity(),
							UPDATE_REQUEST_CODE
					);
				} catch (IntentSender.SendIntentException e) {
					Log.d(TAG, "AppUpdateManager onResume startUpdateFlowForResult error: " + e.getMessage());
				}
			} else if (
				canStartNewUpdate && appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
				&& appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
					Log.d(TAG, "AppUpdateManager onResume isUpdateAvailable = true");
					isUpdateAvailable = true;
					refreshUpdateAvailability();
			} else {
				Log.d(TAG, "AppUpdateManager onResume isUpdateAvailable = false");
				isUpdateAvailable = false;
				refreshUpdateAvailability();
			}
		});
	}

	private void refreshUpdateAvailability() {
		if (this.updateAvailableCallback != null) {
			Log.d(TAG, "refreshUpdateAvailability isUpdateAvailable = " + isUpdateAvailable);
			PluginResult result = new PluginResult(PluginResult.Status.OK, isUpdateAvailable);
			result.setKeepCallback(true);
			this.updateAvailableCallback.sendPluginResult(result);
		}
	}

	private void registerForUpdate(JSONArray args, final CallbackContext callbackContext) {
		// Sends right away so the new caller gets the current value without waiting for the next
		// check.
		this.updateAvailableCallback = callbackContext;
		refreshUpdateAvailability();
	}

	private void startAppUpdate(JSONArray args, final CallbackContext callbackContext) {
		// The JS call succeeds as soon as the request is made, and the flow's outcome is never
		// reported through this callback.
		callbackContext.success();
		Task<AppUpdateInfo> appUpdateInfoTask = this.appUpdateManager.getAppUpdateInfo();
		appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
			Log.d(TAG, "AppUpdateManager AVAILABLE_VERSION_CODE = " + appUpdateInfo.availableVersionCode());
			if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
					&& appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
			) {
				try {
					this.appUpdateManager.startUpdateFlowForResult(
							appUpdateInfo,
							AppUpdateType.IMMEDIATE,
							this.cordova.getActivity(),
							UPDATE_REQUEST_CODE
					);
				} catch (IntentSender.SendIntentException e) {
					Log.d(TAG, "AppUpdateManager startUpdateFlowForResult error: " + e.getMessage());
				}
			} else {
				// If the update is no longer available since the last check, the flag is cleared
				// and the registered callback is told.
				isUpdateAvailable = false;
				this.refreshUpdateAvailability();
			}
		});
	}

	@Override
	public boolean execute(String actionAsString, JSONArray args, CallbackContext callbackContext)
			throws JSONException {
		// Any action other than these two returns false, which Cordova reports as an invalid
		// action.
		if (actionAsString.equals("registerForUpdate")) {
			registerForUpdate(args, callbackContext);
			return true;
		} else if (actionAsString.equals("startAppUpdate")) {
			startAppUpdate(args, callbackContext);
			return true;
		}
		return false;
	}
}
