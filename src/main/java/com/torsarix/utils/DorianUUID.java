/*
 * Hands out two random identifiers that last across launches, each kept under its own preferences
 * key and created the first time it is needed. Each getter reloads the stored value on every call
 * and, if that value is null, empty or shorter than 32 characters, generates a random UUID, saves
 * it and returns it. A separate helper hashes a string with SHA-256 and returns the digest as
 * Base64.
 */
package com.torsarix.utils;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DorianUUID {
    public static final String KEY_ID_UUID = "dorian_uuid_native";
    public static final String KEY_SHARED_ID = "dorian_shared_id";
    private static String dorianUuid;
    private static String dorianSharedId;

    public static String getUUID() {
        try {
            dorianUuid = DorianSharedPreferences.LoadFromPreferences(KEY_ID_UUID);
            // A UUID string is 36 characters long, so a stored one passes this check; with no
            // activity set, the load gives null and every call makes a new UUID that is not kept.
            if (dorianUuid == null || dorianUuid.equals("") || dorianUuid.length() < 32)
                dorianUuid = createUUID();
        } catch (Exception e) {}
        return dorianUuid;
    }

    private static String createUUID() {
        String uuidStr = null;
        try {
            uuidStr = UUID.randomUUID().toString();
            DorianSharedPreferences.SaveToPreferences(KEY_ID_UUID, uuidStr);
            Log.d("RVALE", "DorianUUID KEY_ID_UUID : " + uuidStr);
        } catch (Exception e) {}

        return uuidStr;
    }

    public static String getSharedID() {
        try {
            dorianSharedId = DorianSharedPreferences.LoadFromPreferences(KEY_SHARED_ID);
            // Same rule as getUUID, applied to the separately stored shared identifier.
            if (dorianSharedId == null || dorianSharedId.equals("") || dorianSharedId.length() < 32)
                dorianSharedId = createSharedID();
        } catch (Exception e) {}
        return dorianSharedId;
    }

    private static String createSharedID() {
        String uuidStr = null;
        try {
            uuidStr = UUID.randomUUID().toString();
            DorianSharedPreferences.SaveToPreferences(KEY_SHARED_ID, uuidStr);
            Log.d("RVALE", "DorianUUID KEY_SHARED_ID : " + uuidStr);
        } catch (Exception e) {}

        return uuidStr;
    }

    public static String SHA256(String input) {
        String output = input;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(input.getBytes());
            byte[] hash = digest.digest();
            // Base64.DEFAULT adds a trailing line break, so the 32-byte digest becomes 44
            // characters followed by a newline.
            output = Base64.encodeToString( hash, Base64.DEFAULT );
        } catch (NoSuchAlgorithmException e) {
            // Falls back to returning the input unchanged.
        }
        return output;
    }

}
