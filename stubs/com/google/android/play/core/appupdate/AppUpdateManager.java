/*
 * Stand-in for Play Core's update manager. It answers with real gms Tasks, and only where the Play
 * Store (com.android.vending) is installed; else the task fails, as the real client does. The store
 * offers no update unless a test's own call to offerUpdate names a version code above the
 * installed one. Starting the flow opens the store's page for this app for result, after which the
 * store reports that update as in progress.
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateManager {
    private static final String PLAY_STORE = "com.android.vending";

    private static int offeredVersionCode = 0;
    private static boolean updateInProgress = false;

    private final Context context;

    AppUpdateManager(Context context) {
        this.context = context;
    }

    /** For tests only: the version the store offers from now on (0 for none). */
    public static void offerUpdate(int versionCode) {
        offeredVersionCode = versionCode;
        updateInProgress = false;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(PLAY_STORE, 0);
            PackageInfo app = pm.getPackageInfo(context.getPackageName(), 0);
            int availability = updateInProgress ? UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                    : offeredVersionCode > app.getLongVersionCode() ? UpdateAvailability.UPDATE_AVAILABLE
                    : UpdateAvailability.UPDATE_NOT_AVAILABLE;
            return Tasks.forResult(new AppUpdateInfo(offeredVersionCode, availability));
        } catch (PackageManager.NameNotFoundException e) {
            return Tasks.forException(new IllegalStateException("Play Store not found"));
        }
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity,
            int requestCode) throws IntentSender.SendIntentException {
        if (!appUpdateInfo.isUpdateTypeAllowed(appUpdateType)) {
            throw new IntentSender.SendIntentException("No update of this type is available");
        }
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()))
                .setPackage(PLAY_STORE);
        activity.startActivityForResult(store, requestCode);
        updateInProgress = true;
        return true;
    }
}
