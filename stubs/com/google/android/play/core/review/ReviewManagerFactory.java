/*
 * Stand-in for Play Core's in-app review client. The review flow belongs to the Play Store, a host
 * program that can't run here; see ReviewManager.
 */
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager(context.getApplicationContext());
    }
}
