/*
 * Hosts the Cordova WebView app and prepares the process before the page loads. onCreate installs
 * a crash filter, hands the activity to DorianSharedPreferences and initialises Firebase. It may
 * send the task to the background, locks portrait orientation and loads launchUrl. Only after that
 * does it adjust the WebView text size and check Google Play services.
 */
package com.torsarix.playtogether;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torsarix.utils.DorianSharedPreferences;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    /**
     * Request code passed to the Play services error dialog so its result can be told apart.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("DorianMain", "MainActivity onCreate");

        // swallow CannotDeliverBroadcastException, hand every other crash to the previous handler
        final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is captured first so every other crash still reaches it. The match
        // is on the simple class name, so any exception class with that name is swallowed,
        // whatever its package.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e("DorianCRASH", "--->"+"uncaughtException:"+thread+"<---", e);
                if(!e.getClass().getSimpleName().equals("CannotDeliverBroadcastException")) {
                    Log.e("DorianCRASH", "--->"+"ALLOW CRASH");
                    uncaughtExceptionHandler.uncaughtException(thread, e);
                }
            }
        });
        DorianSharedPreferences.setActivity(this);
        FirebaseApp.initializeApp(this);
        // Remote WebView debugging is switched on only when the installed build is marked
        // debuggable.
        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        final Bundle extras = getIntent().getExtras();
        // A launch with cdvStartInBackground set pushes the task behind other apps while still
        // loading the page.
        if(extras != null && extras.getBoolean("cdvStartInBackground", false))
        {
            moveTaskToBack(true);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.loadUrl(launchUrl);
        // Runs after loadUrl, which creates appView if it does not exist yet. The cast assumes the
        // engine's view is a WebView.
        WebView webView = (WebView) this.appView.getEngine().getView();
        WebSettings webSettings = webView.getSettings();
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);

        checkPlayServices();
    }

    /**
     * Returns true only for SUCCESS. A user-resolvable error shows Google's dialog; any other
     * failure is only logged.
     */
    private boolean checkPlayServices()
    {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        Log.d("DorianMain", "checkPlayServices");

        if (result != ConnectionResult.SUCCESS)
        {
            Log.d("DorianMain", "checkPlayServices FAILED");
            if (googleAPI.isUserResolvableError(result))
            {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }

            return false;
        }

        Log.d("DorianMain", "checkPlayServices SUCCESS");
        return true;
    }
}
