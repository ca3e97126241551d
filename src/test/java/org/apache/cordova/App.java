package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.amplitude.api.Amplitude;
import com.torsarix.playtogether.MainActivity;

import org.apache.cordova.splashscreen.SplashScreen;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The running app under Robolectric, seen from its web page: MainActivity started as the launcher
 * starts it, and plugin actions called as Cordova's bridge calls them.
 */
public class App {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public App() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    public App(Intent intent) {
        freshProcess();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Robolectric's WebView never finishes a page: clear Cordova's 20 s load timeout as a
        // finished page does, or its error dialog turns up in a later test.
        webView().stopLoading();
    }

    /**
     * The splash screen plugin and the Amplitude SDK keep their state in static fields: a new start
     * begins without it, as a new process does.
     */
    private static void freshProcess() {
        try {
            for (String name : new String[] {"splashDialog", "spinnerDialog", "firstShow"}) {
                field(SplashScreen.class, name).set(null, name.equals("firstShow") ? Boolean.TRUE : null);
            }
            ((Map<?, ?>) field(Amplitude.class, "instances").get(null)).clear();
            ((Map<?, ?>) field(Class.forName("com.amplitude.api.DatabaseHelper"), "instances").get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public CordovaWebView webView() {
        return activity.appView;
    }

    @SuppressWarnings("unchecked")
    public <T extends CordovaPlugin> T plugin(String service) {
        return (T) webView().getPluginManager().getPlugin(service);
    }

    /** Calls an action as PluginManager.exec does; its results arrive in the returned call. */
    public Call exec(String service, String action, String rawArgs) {
        return exec(new Call(service, action, webView()), rawArgs);
    }

    public <C extends Call> C exec(C call, String rawArgs) {
        try {
            if (!plugin(call.service).execute(call.action, rawArgs, call)) {
                call.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            call.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (Exception e) {
            call.error(e.getMessage());
        }
        return call;
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static boolean until(BooleanSupplier condition) {
        return until(condition, 5000);
    }

    public static boolean until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the main looper for a moment, so that work posted from other threads is done. */
    public static void settle() {
        long end = System.currentTimeMillis() + 200;
        until(() -> System.currentTimeMillis() > end);
    }

    /** One call from the page: every result sent to its callback, kept ones too. */
    public static class Call extends CallbackContext {
        public final String service;
        public final String action;
        public final List<PluginResult> results = new ArrayList<>();

        public Call(String service, String action, CordovaWebView webView) {
            super(service + "." + action, webView);
            this.service = service;
            this.action = action;
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            synchronized (results) {
                results.add(result);
            }
            onResult(result);
            super.sendPluginResult(result);
        }

        protected void onResult(PluginResult result) {
        }

        public int count() {
            synchronized (results) {
                return results.size();
            }
        }

        /** The n-th result, waiting for it as the page would. */
        public PluginResult result(int n) {
            if (!until(() -> count() > n)) {
                throw new AssertionError(service + "." + action + " sent no result " + n);
            }
            synchronized (results) {
                return results.get(n);
            }
        }

        public PluginResult last() {
            return result(count() == 0 ? 0 : count() - 1);
        }
    }
}
