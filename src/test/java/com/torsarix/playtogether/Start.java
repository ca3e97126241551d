package com.torsarix.playtogether;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.App;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs MainActivity under Robolectric and plays the web page's part. Each line of the
 * file named by -Dcalls is `Service action [json args]`, or `pause` / `resume`; every callback
 * result is printed as it comes. Run: mvn -q test -Dtest=Start -Dcalls=calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        App app = new App();
        System.out.println("page " + shadowOf((WebView) app.webView().getEngine().getView()).getLastLoadedUrl());
        for (PluginEntry entry : app.webView().getPluginManager().getPluginEntries()) {
            System.out.println("plugin " + entry.service + " " + entry.pluginClass + (entry.onload ? " (created at start)" : ""));
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("pause")) {
                app.controller.pause();
            } else if (line.equals("resume")) {
                app.controller.resume();
            } else {
                String[] call = line.split("\\s+", 3);
                App.Call c = new App.Call(call[0], call[1], app.webView()) {
                    @Override
                    protected void onResult(PluginResult result) {
                        System.out.println(service + " " + action + " " + PluginResult.Status.values()[result.getStatus()]
                                + " " + result.getMessage());
                    }
                };
                app.exec(c, call.length > 2 ? call[2] : "[]");
                App.until(() -> c.count() > 0);
            }
            App.settle();
        }
    }
}
