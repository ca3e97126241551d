/*
 * Stand-in for Play Core's in-app update client. Updates come from the Play Store, a host program
 * that can't run here; see AppUpdateManager.
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(context.getApplicationContext());
    }
}
