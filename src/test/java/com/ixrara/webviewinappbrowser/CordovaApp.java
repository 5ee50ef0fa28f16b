/*
 * Starts a CordovaActivity with PAGE under Robolectric and then talks to it as the page would,
 * through Cordova's prompt bridge. The constructor captures the Cordova view and obtains the
 * bridge secret. exec sends plug-in calls, poll collects the replies, and browser finds the
 * plug-in's WebView next to the Cordova view. Replies returned straight from exec are held in
 * received until poll hands them out with whatever is still queued.
 */
package com.ixrara.webviewinappbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The Cordova app around the plug-in, started as a device starts it, and the page's side of
 * Cordova's prompt bridge, as cordova.js plays it.
 */
final class CordovaApp {

    static final String PAGE = "file:///android_asset/www/index.html";
    static final String SERVICE = "WebViewInAppBrowser";

    final CordovaActivity activity;
    final WebView cordovaView;
    private final String secret;
    private int callbacks;
    private String received = "";

    CordovaApp() {
        ActivityController<CordovaActivity> controller = Robolectric.buildActivity(CordovaActivity.class).create();
        activity = controller.get();
        activity.loadUrl(PAGE);
        controller.start().resume().visible();
        // Taken now, while the Cordova view is the content view's only child. Once a browser
        // opens, it is inserted before the Cordova view in child order, so getChildAt(0) would
        // then return the browser.
        cordovaView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The gap_init prompt answers with the bridge secret. Every later gap: and gap_poll:
        // prompt must carry this secret to be accepted.
        secret = prompt("", "gap_init:0");
    }

    /** The page's cordova.exec: returns the call's callback id. */
    String exec(String action, String argsJson) {
        // Ids run WebViewInAppBrowser1, WebViewInAppBrowser2 and so on, one per exec on this app,
        // so each call's replies can be told apart.
        String callbackId = SERVICE + ++callbacks;
        received += prompt(argsJson, "gap:[" + secret + ",\"" + SERVICE + "\",\"" + action + "\",\"" + callbackId + "\"]");
        return callbackId;
    }

    /** What the page has received since the last poll, as Cordova encodes it; "" when nothing. */
    String poll() {
        // Runs the main looper's pending work first, so replies the plug-in posts there are
        // already queued when the gap_poll prompt collects them.
        shadowOf(Looper.getMainLooper()).idle();
        String messages = received + prompt("", "gap_poll:" + secret);
        received = "";
        return messages;
    }

    /** The in-app browser, the content view's WebView that is not the Cordova view; null when none. */
    WebView browser() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) != cordovaView && content.getChildAt(i) instanceof WebView) {
                return (WebView) content.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Calls the Cordova view's WebChromeClient directly with PAGE as the origin and returns the
     * string the client confirmed the result with.
     */
    private String prompt(String message, String defaultValue) {
        JsPromptResult result = new JsPromptResult(r -> { });
        WebChromeClient chrome = shadowOf(cordovaView).getWebChromeClient();
        chrome.onJsPrompt(cordovaView, PAGE, message, defaultValue, result);
        return result.getStringResult();
    }
}
