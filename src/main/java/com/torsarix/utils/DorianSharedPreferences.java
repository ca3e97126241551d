/*
 * Stores and reads string values in one private SharedPreferences file, reached through the
 * application context of a CordovaActivity held in a static field. setActivity must run before any
 * save or load; until then saves are silently skipped and loads return null.
 */
package com.torsarix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.apache.cordova.CordovaActivity;

public class DorianSharedPreferences {

    public static final String TAG = "DorianSharedPreferences";

    private static CordovaActivity cordovaActivity;
    public static void setActivity(CordovaActivity cordovaActivity) {
        DorianSharedPreferences.cordovaActivity = cordovaActivity;
    }

    public static void SaveToPreferences(String key, String value) {
        if (cordovaActivity != null) {
            SharedPreferences sharedPreferences = cordovaActivity.getApplicationContext()
                    .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, value);
            // commit writes synchronously, so a load made right after a save already sees the new
            // value; its boolean result is not checked.
            editor.commit();
            Log.d(TAG, "SaveToPreferences {" + key + " : " + value + "}");
        }
    }


    public static String LoadFromPreferences(String key) {
        String value = null;
        if (cordovaActivity != null) {
            SharedPreferences sharedPreferences = cordovaActivity.getApplicationContext()
                    .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            // A key that was never saved yields null, the same result as when no activity has been
            // set.
            value = sharedPreferences.getString(key, null);
            Log.d(TAG, "LoadFromPreferences {" + key + " : " + value + "}");
        }
        return value;
    }

    private static final String PREFS_FILE = "com.torsarix.stores.storage";

}
