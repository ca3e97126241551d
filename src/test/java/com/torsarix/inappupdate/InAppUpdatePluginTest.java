/*
 * Tests the in-app update plugin against a Play Store package installed in Robolectric's package
 * manager, with the offer set through AppUpdateManager.offerUpdate. Before each test the offer is
 * reset to 0, which the first test shows is answered "false". registerForUpdate keeps its
 * callback, so later resumes can answer on it again. Time passes by idling the main looper.
 */
package com.torsarix.inappupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.play.core.appupdate.AppUpdateManager;

import org.apache.cordova.App;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The plugin's clock is Robolectric's, so that a test can let ten minutes pass. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.torsarix.inappupdate")
public class InAppUpdatePluginTest {

    @Before
    public void playStoreInstalled() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // The plugin is checked with the Play Store package installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        // Set before each test so an offer from one test does not carry into the next.
        AppUpdateManager.offerUpdate(0);
    }

    private static App.Call register(App app) {
        App.Call call = app.exec("InAppUpdate", "registerForUpdate", "[]");
        // The answer is posted, so the test settles before reading last().
        App.settle();
        return call;
    }

    @Test
    public void registerForUpdateTellsWhetherAnUpdateIsOffered() {
        assertEquals("false", register(new App()).last().getMessage());
        AppUpdateManager.offerUpdate(477);
        App.Call call = register(new App());
        assertEquals("true", call.last().getMessage());
        // The callback is kept so that a later resume can send "true" or "false" again.
        assertEquals(true, call.last().getKeepCallback());
    }

    @Test
    public void startAppUpdateStartsTheImmediateFlowWhenOffered() {
        AppUpdateManager.offerUpdate(477);
        App app = new App();
        app.exec("InAppUpdate", "startAppUpdate", "[]").result(0);
        App.settle();
        ShadowActivity.IntentForResult flow = shadowOf(app.activity).getNextStartedActivityForResult();
        // The immediate flow opens the store page for this app, using the plugin's request code.
        assertEquals("market://details?id=com.torsarix.playtogether", flow.intent.getDataString());
        assertEquals(1309494, flow.requestCode);
    }

    @Test
    public void startAppUpdateSendsFalseWithoutAnUpdate() {
        App app = new App();
        App.Call registered = register(app);
        app.exec("InAppUpdate", "startAppUpdate", "[]").result(0);
        App.settle();
        // Two messages: the answer to register, then the "false" sent when no update can be
        // started.
        assertEquals(2, registered.count());
        assertEquals("false", registered.last().getMessage());
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
    }

    @Test
    public void resumeOffersANewUpdateOnlyAfterTenMinutes() {
        App app = new App();
        App.Call registered = register(app);
        AppUpdateManager.offerUpdate(477);
        app.controller.pause();
        // Five minutes away is too short for a new check, so the answer stays "false" even though
        // an update is now offered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        app.controller.resume();
        App.settle();
        assertEquals("false", registered.last().getMessage());
        app.controller.pause();
        // After eleven more minutes, the resume checks again and finds the update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        app.controller.resume();
        App.settle();
        assertEquals("true", registered.last().getMessage());
    }

    @Test
    public void resumeContinuesAnUpdateInProgress() {
        AppUpdateManager.offerUpdate(477);
        App app = new App();
        app.exec("InAppUpdate", "startAppUpdate", "[]").result(0);
        App.settle();
        // Takes the first flow's intent so the next read sees only the one started on resume.
        shadowOf(app.activity).getNextStartedActivityForResult();
        app.controller.pause().resume();
        App.settle();
        assertEquals(1309494, shadowOf(app.activity).getNextStartedActivityForResult().requestCode);
    }
}
