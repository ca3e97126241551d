/*
 * Starts MainActivity through App the way the launcher does and checks what the start leaves
 * behind. These are the launch page, the registered plugins, portrait orientation, normal text
 * size, a FirebaseApp, and whether the task went to the back. It also checks the default
 * uncaught-exception handler the app installs, and whether a Play services error dialog shows.
 * That dialog depends on GoogleApiAvailability, which one test replaces with a shadow.
 */
package com.torsarix.playtogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;

import org.apache.cordova.App;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheLaunchPageWithItsPlugins() {
        App app = new App();
        // Under Robolectric the engine's view is an android WebView whose shadow records the last
        // URL it was asked to load.
        WebView webView = (WebView) app.webView().getEngine().getView();
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        for (String service : new String[] {"Agora", "Amplitude", "Identifiers", "NativeUtils", "InAppUpdate", "MCNotch", "SplashScreen"}) {
            // Passing the service name as the message tells which plugin is missing when this
            // fails.
            assertNotNull(service, app.plugin(service));
        }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
        assertEquals(WebSettings.TextSize.NORMAL, webView.getSettings().getTextSize());
        assertNotNull(FirebaseApp.getInstance());
        // A plain launch intent without the background extra leaves the task in front.
        assertEquals(false, shadowOf(app.activity).isTaskMovedToBack());
    }

    @Test
    public void startInBackgroundMovesTheTaskBack() {
        App app = new App(new Intent(Intent.ACTION_MAIN).putExtra("cdvStartInBackground", true));
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
    }

    @Test
    public void crashFilterSwallowsOnlyCannotDeliverBroadcastException() {
        List<Throwable> passedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The recorder is installed before the app starts, so the handler the app installs passes
        // on to it whatever it does not swallow.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        try {
            new App();
            // After the start, the default handler is the app's filter, not the recorder.
            Thread.UncaughtExceptionHandler filter = Thread.getDefaultUncaughtExceptionHandler();
            filter.uncaughtException(Thread.currentThread(), new CannotDeliverBroadcastException());
            // The recorder staying empty shows the filter swallowed this exception.
            assertTrue(passedOn.isEmpty());
            IllegalStateException other = new IllegalStateException("crash");
            filter.uncaughtException(Thread.currentThread(), other);
            // Any other exception reaches the previous handler, once and unchanged.
            assertEquals(List.of(other), passedOn);
        } finally {
            // Restoring the handler stops the recorder from catching exceptions in later tests on
            // the same JVM.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void withoutPlayServicesTheResolvableErrorShowsItsDialog() {
        new App();
        // Without the shadow, this test expects exactly one error dialog.
        assertEquals(1, errorDialogs());
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void withPlayServicesNoDialogShows() {
        new App();
        assertEquals(0, errorDialogs());
    }

    /** The splash spinner is an AlertDialog too, but a ProgressDialog. */
    private static long errorDialogs() {
        // Comparing classes with == instead of instanceof is what leaves subclasses such as the
        // spinner out of the count.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.getClass() == AlertDialog.class).count();
    }

    /**
     * Only its name ties it to the exception the filter swallows; it is declared here as an
     * unchecked exception.
     */
    static class CannotDeliverBroadcastException extends RuntimeException {
    }

    /** A device with Google Play services. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Always reporting SUCCESS makes the app see Play services as present in the test that
            // names this shadow in its Config.
            return ConnectionResult.SUCCESS;
        }
    }
}
