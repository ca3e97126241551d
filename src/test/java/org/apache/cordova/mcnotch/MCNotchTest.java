/*
 * Calls MCNotch's getInsets and expects an OK result whose message is a JSON object holding
 * exactly the four sides, each a pixel count of zero or more.
 */
package org.apache.cordova.mcnotch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.App;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MCNotchTest {

    @Test
    public void getInsetsGivesFourPixelSizes() throws Exception {
        PluginResult result = new App().exec("MCNotch", "getInsets", "[]").result(0);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONObject insets = new JSONObject(result.getMessage());
        // Exactly four keys are expected, so any extra field fails the test.
        assertEquals(4, insets.length());
        for (String side : new String[] {"top", "bottom", "left", "right"}) {
            // Only the sign is checked, since the sizes depend on the simulated screen.
            assertTrue(side, insets.getInt(side) >= 0);
        }
    }
}
