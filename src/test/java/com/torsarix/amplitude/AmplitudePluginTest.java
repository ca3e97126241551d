/*
 * Checks what the Amplitude plugin records by reading the SDK's SQLite event store directly rather
 * than through the SDK. Events reach the store some time after the call, so await polls lastEvent
 * for up to five seconds. Lifecycle events come from the App's controller, and an unknown action
 * is answered with an error message.
 */
package com.torsarix.amplitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.torsarix.utils.DorianUUID;

import org.apache.cordova.App;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AmplitudePluginTest {
    private final App app = new App();

    /** The properties of the last event of that type in the SDK's local event store, or null. */
    private static JSONObject lastEvent(String type) throws Exception {
        // The file Amplitude keeps its local events in, under the app's databases folder.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("com.amplitude.api");
        if (!file.exists()) {
            return null;
        }
        JSONObject last = null;
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                Cursor c = db.rawQuery("SELECT event FROM events ORDER BY id", null)) {
            while (c.moveToNext()) {
                JSONObject event = new JSONObject(c.getString(0));
                if (event.getString("event_type").equals(type)) {
                    last = event.getJSONObject("event_properties");
                }
            }
        } catch (SQLiteException e) {
            // the SDK has not made its tables yet
        }
        return last;
    }

    private static JSONObject await(String type) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        JSONObject event;
        // Gives null after five seconds, and the caller's getString then fails the test with a
        // NullPointerException.
        while ((event = lastEvent(type)) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return event;
    }

    @Test
    public void logEventLandsInTheEventStore() throws Exception {
        App.Call call = app.exec("Amplitude", "logEvent", "[\"Game_Start\",{\"mode\":\"duo\"}]");
        assertEquals(PluginResult.Status.OK.ordinal(), call.result(0).getStatus());
        assertEquals("duo", await("Game_Start").getString("mode"));
        // The same call also leads to a Web_Agent event carrying an agent property.
        assertTrue(await("Web_Agent").has("agent"));
    }

    @Test
    public void pauseAndResumeAreLoggedWithThePlayerId() throws Exception {
        app.controller.pause();
        // Both lifecycle events carry the shared id from DorianUUID as player_id.
        assertEquals(DorianUUID.getSharedID(), await("OnPause").getString("player_id"));
        app.controller.resume();
        assertEquals(DorianUUID.getSharedID(), await("OnResume").getString("player_id"));
    }

    @Test
    public void anotherActionIsRefused() {
        // The message is a JSON string, so the expected text keeps its quotes.
        assertEquals("\"Invalid Action: setUserId\"", app.exec("Amplitude", "setUserId", "[]").result(0).getMessage());
    }
}
