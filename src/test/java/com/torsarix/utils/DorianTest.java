/*
 * Checks that DorianUUID makes its two ids once and keeps them in DorianSharedPreferences, and
 * that it makes a new id when the stored one has the wrong length. It also checks the exact text
 * of its SHA-256 output and DorianUtils' lookups of drawable and colour ids by name.
 */
package com.torsarix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.torsarix.playtogether.R;

import org.apache.cordova.App;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DorianTest {

    @Test
    public void idsAreMadeOnceAndKeptInPreferences() {
        // The app is started first, since the static helpers below are called without a Context.
        new App();
        String uuid = DorianUUID.getUUID();
        String shared = DorianUUID.getSharedID();
        // 36 characters is the length of a hyphenated UUID string.
        assertEquals(36, uuid.length());
        assertNotEquals(uuid, shared);
        assertEquals(uuid, DorianUUID.getUUID());
        assertEquals(shared, DorianSharedPreferences.LoadFromPreferences(DorianUUID.KEY_SHARED_ID));
        // A five-character value makes getUUID build and store a new id, so the stored id is
        // checked, not just read.
        DorianSharedPreferences.SaveToPreferences(DorianUUID.KEY_ID_UUID, "short");
        String remade = DorianUUID.getUUID();
        assertNotEquals("short", remade);
        assertEquals(remade, DorianSharedPreferences.LoadFromPreferences(DorianUUID.KEY_ID_UUID));
    }

    @Test
    public void sha256IsBase64WithANewline() {
        // The trailing newline is part of the expected result, so any comparison of these hashes
        // must keep it.
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=\n", DorianUUID.SHA256("abc"));
    }

    @Test
    public void resourceIdsResolveAndUnknownNamesGiveZero() {
        Context context = new App().activity;
        assertEquals("live_room_bg", context.getResources().getResourceEntryName(DorianUtils.getDrawable("live_room_bg")));
        assertEquals(R.drawable.notif_icon, DorianUtils.getDrawable("notif_icon"));
        // getColor gives a resource id, so the colour itself is read through the context.
        assertEquals(0xFF4CAF50, context.getColor(DorianUtils.getColor("green")));
        assertEquals(context.getColor(R.color.white), context.getColor(DorianUtils.getColor("white")));
        // An unknown name gives 0, which no real resource id uses.
        assertEquals(0, DorianUtils.getDrawable("unknown"));
        assertEquals(0, DorianUtils.getColor("unknown"));
    }
}
