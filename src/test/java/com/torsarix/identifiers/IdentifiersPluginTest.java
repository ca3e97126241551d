/*
 * Checks getIdentifiers against a content provider registered under the authority of
 * IdentifiersPlugin.ATTRIBUTION_ID_CONTENT_URI. With the provider in place, the answer carries its
 * attribution id. Without it, the answer is an empty object with an OK status. In both cases no
 * advertising_id appears.
 */
package com.torsarix.identifiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.apache.cordova.App;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdentifiersPluginTest {

    private static PluginResult getIdentifiers() {
        // Each call uses a new App, so one test's plugin state cannot reach the next.
        return new App().exec("Identifiers", "getIdentifiers", "[]").result(0);
    }

    @Test
    public void getIdentifiersGivesTheAttributionId() throws Exception {
        // Registering under that authority makes the plugin's query reach AttributionProvider.
        Robolectric.setupContentProvider(AttributionProvider.class, IdentifiersPlugin.ATTRIBUTION_ID_CONTENT_URI.getAuthority());
        PluginResult result = getIdentifiers();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONObject ids = new JSONObject(result.getMessage());
        assertEquals("attribution-7", ids.getString("attribution_id"));
        // Play services never answers here
        assertFalse(ids.has("advertising_id"));
    }

    @Test
    public void getIdentifiersWithoutAnswersIsNoError() throws Exception {
        PluginResult result = getIdentifiers();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // Missing answers are left out of the object rather than turned into an error.
        assertEquals(0, new JSONObject(result.getMessage()).length());
    }

    /** The attribution provider of an app installed beside this one. */
    public static class AttributionProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes whatever projection the caller asks for but adds one value per row,
            // so it only works for a one-column query; MatrixCursor.addRow rejects any other
            // count.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"attribution-7"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The plugin only queries, so these write methods do nothing and report no rows.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
