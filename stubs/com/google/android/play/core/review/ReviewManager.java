/*
 * Stand-in for Play Core's review manager. It answers with real gms Tasks, and only where the Play
 * Store (com.android.vending) is installed; else the task fails, as the real client does. The
 * request gives a ReviewInfo and the launch completes: whether a review was written is never told.
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {
    private static final String PLAY_STORE = "com.android.vending";

    private final Context context;

    ReviewManager(Context context) {
        this.context = context;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return storeInstalled() ? Tasks.forResult(new ReviewInfo()) : Tasks.forException(noStore());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return storeInstalled() ? Tasks.forResult(null) : Tasks.forException(noStore());
    }

    private boolean storeInstalled() {
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static Exception noStore() {
        return new IllegalStateException("Play Store not found");
    }
}
