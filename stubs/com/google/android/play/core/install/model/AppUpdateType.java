/*
 * Stand-in for Play Core's update types (see appupdate.AppUpdateManager).
 */
package com.google.android.play.core.install.model;

public class AppUpdateType {
    public static final int FLEXIBLE = 0;
    public static final int IMMEDIATE = 1;
}
