/*
 * Replays a JSON list of plug-in calls against a CordovaApp and prints what the page receives
 * after each call. Before each call it notes the browser's last loaded URL. If the call leaves a
 * different URL, it reports that URL as finished the way a device's engine would, and only then
 * polls.
 */
package com.ixrara.webviewinappbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the plug-in in its Cordova app and plays the page's part: makes each call of the JSON file
 * named by -Dcalls ([[action, args], ...]), reports each URL that the in-app browser was told to
 * load as finished, as its engine would, and prints what the page receives.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewInAppBrowserExample {

    @Test
    public void run() throws Exception {
        // Without -Dcalls, the file is read from example/calls.json, relative to the working
        // directory.
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls", "example/calls.json")))));
        CordovaApp app = new CordovaApp();
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            // This is null until a call opens a browser. Comparing against it means a call that
            // loads nothing new, or reloads the same URL, gets no onPageFinished, while a call
            // that first opens the browser on X gets one for X.
            String loaded = lastLoadedUrl(app.browser());
            app.exec(call.getString(0), call.getJSONArray(1).toString());

            WebView browser = app.browser();
            String url = lastLoadedUrl(browser);
            if (url != null && !url.equals(loaded)) {
                shadowOf(browser).getWebViewClient().onPageFinished(browser, url);
            }
            System.out.println("call " + call + "\n  page receives: " + app.poll());
        }
    }

    private static String lastLoadedUrl(WebView browser) {
        return browser == null ? null : shadowOf(browser).getLastLoadedUrl();
    }
}
