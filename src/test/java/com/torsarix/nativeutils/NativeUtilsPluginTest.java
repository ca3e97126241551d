/*
 * Runs the NativeUtils plugin's actions through App.exec under Robolectric and reads each answer
 * with Call.result, which runs the main looper until that result arrives. Packages are added or
 * removed through Robolectric's package manager before or during a call. Whether
 * com.android.vending is present decides if the review stubs succeed, and whether the named
 * package is present decides canOpenApp's answer.
 */
package com.torsarix.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import org.apache.cordova.App;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilsPluginTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts its own MainActivity.
     */
    private final App app = new App();

    private static ShadowPackageManager packages() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /**
     * A PackageInfo holding only the name is enough for getPackageInfo lookups by that name to
     * succeed.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packages().installPackage(info);
    }

    @Test
    public void canOpenAppTellsWhetherTheAppIsInstalled() {
        install("com.example.chat");
        // The expected message has no quotes, so canOpenApp answers with a number, not with a JSON
        // string as the error messages below do.
        assertEquals("1", app.exec("NativeUtils", "canOpenApp", "[\"com.example.chat\"]").result(0).getMessage());
        assertEquals("0", app.exec("NativeUtils", "canOpenApp", "[\"com.example.missing\"]").result(0).getMessage());
    }

    @Test
    public void requestReviewLaunchesTheFlowWithThePlayStore() {
        install("com.android.vending");
        // getStatus gives an int, so it is compared with the enum's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("NativeUtils", "requestReview", "[]").result(0).getStatus());
    }

    @Test
    public void requestReviewFailsWithoutThePlayStore() {
        // With no store installed, the review request task fails before any launch.
        PluginResult result = app.exec("NativeUtils", "requestReview", "[]").result(0);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertTrue(result.getMessage().startsWith("\"Failed to launch review flow - "));
    }

    @Test
    public void aFailedLaunchIsReportedAsAnError() {
        install("com.android.vending");
        // Start-up work is finished first, so that the looper only turns busy once the review
        // request has posted its launch step.
        App.settle();
        App.Call call = app.exec("NativeUtils", "requestReview", "[]");
        // the request is granted; the store goes before the flow is launched on the main thread
        long end = System.currentTimeMillis() + 5000;
        // The loop spins while the main looper has nothing queued, which ends once the granted
        // request has posted the launch. The 5 s cap keeps the test from hanging if nothing is
        // posted.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        // Removing the store now makes only the launch's store check fail, so the error names the
        // launch and not the request.
        packages().deletePackage("com.android.vending");
        // result runs the main looper, which carries out the posted launch.
        PluginResult result = call.result(0);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertTrue(result.getMessage().startsWith("\"Failed to launch review - "));
    }

    @Test
    public void unknownActionIsRefused() {
        // Two results are expected: the plugin's own error message first, then the INVALID_ACTION
        // status that App.exec sends when execute returns false.
        App.Call call = app.exec("NativeUtils", "openStore", "[]");
        assertEquals("\"Invalid Action: openStore\"", call.result(0).getMessage());
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), call.result(1).getStatus());
    }
}
