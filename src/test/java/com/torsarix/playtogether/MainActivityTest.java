package com.torsarix.playtogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;

import org.apache.cordova.App;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheLaunchPageWithItsPlugins() {
        App app = new App();
        WebView webView = (WebView) app.webView().getEngine().getView();
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        for (String service : new String[] {"Agora", "Amplitude", "Identifiers", "NativeUtils", "InAppUpdate", "MCNotch", "SplashScreen"}) {
            assertNotNull(service, app.plugin(service));
        }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
        assertEquals(WebSettings.TextSize.NORMAL, webView.getSettings().getTextSize());
        assertNotNull(FirebaseApp.getInstance());
    }
}
