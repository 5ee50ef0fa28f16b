/*
 * Tests the plug-in end to end through CordovaApp. Each test starts with a browser already open on
 * URL, then acts as the page, the engine, the user or Android would: calls, page events, touches,
 * keyboard, file picks and new windows. It then checks the layout, the started intents or the
 * replies the page polls. A test polls once first when it must ignore the replies left by the
 * opening call.
 */
package com.ixrara.webviewinappbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ixrara.webviewinappbrowser.shadows.ShadowSoftKeyboardDisplay;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewInAppBrowserTest {

    private static final String URL = "https://example.com/";

    private CordovaApp app;
    /**
     * The callback id of the call made in openBrowser; the tests expect the browser's page events
     * and messages to arrive under this id.
     */
    private String openId;
    private WebView browser;

    @Before
    public void openBrowser() {
        app = new CordovaApp();
        // Idling after the call lets any work the plug-in posted to the main looper finish before
        // a test starts.
        openId = app.exec("", "[\"" + URL + "\", {\"\": 100}]");
        browser = app.browser();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pins the density to xhdpi, 2 pixels per dp, so the pixel sizes asserted here do not depend
     * on the default density the other tests run at.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void openPlacesTheBrowserBehindTheTransparentCordovaViewAndLoadsTheUrl() {
        assertEquals(URL, shadowOf(browser).getLastLoadedUrl());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) browser.getLayoutParams();
        assertEquals(200, params.width);
        assertEquals(200, params.height);
        assertEquals(200, params.topMargin);
        assertEquals(200, params.leftMargin);
        ViewGroup content = (ViewGroup) browser.getParent();
        assertEquals(app.cordovaView.getParent(), content);
        // A lower index is drawn first, so the browser lies under the Cordova view and shows
        // through its transparent background.
        assertTrue(content.indexOfChild(browser) < content.indexOfChild(app.cordovaView));
        assertEquals(Color.TRANSPARENT, shadowOf(app.cordovaView).getBackgroundColor());

        // A second call with a new URL must reuse the same WebView rather than add another one.
        app.exec("", "[\"https://example.org/\", {\"\": 100}]");
        assertEquals(browser, app.browser());
        assertEquals("https://example.org/", shadowOf(browser).getLastLoadedUrl());
    }

    @Test
    public void openWithoutOptionsGivesThePageAnError() {
        app.poll();
        String callbackId = app.exec("", "[\"" + URL + "\"]");
        // Cordova encodes a reply as status letter, keep-callback flag, status code, callback id
        // and payload. F08 is a failure that does not keep its callback, with status 8,
        // JSON_EXCEPTION.
        assertTrue(app.poll().contains("F08 " + callbackId + " "));
    }

    @Test
    public void pageFinishedAndLoadErrorReachTheOpenCallback() {
        app.poll();
        WebViewClient client = shadowOf(browser).getWebViewClient();
        client.onPageFinished(browser, URL);
        // S11 is a success that keeps its callback, with status 1, OK, so the same open callback
        // can also receive later events.
        assertTrue(app.poll().contains("S11 " + openId + " {\"\":\"\"}"));

        // Every method of this request returns false, so isForMainFrame() is false; the error
        // argument itself is null.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> false);
        client.onReceivedError(browser, request, null);
        assertTrue(app.poll().contains("S11 " + openId + " {\"\":\"\"}"));
    }

    @Test
    public void aJsonMessageFromThePageReachesTheOpenCallbackAndOtherTextDoesNot() {
        app.poll();
        WebViewInAppBrowser.JsObject bridge =
                (WebViewInAppBrowser.JsObject) shadowOf(browser).getJavascriptInterface(WebViewInAppBrowser.jsBridgeName);
        bridge.receiveMessage("{\"name\":\"value\"}");
        String received = app.poll();
        assertTrue(received.contains("S11 " + openId + " {"));
        assertTrue(received.contains("\"name\":\"value\""));

        bridge.receiveMessage("not json");
        // Text that is not JSON queues nothing, so the poll comes back as the empty string.
        assertEquals("", app.poll());
    }

    @Test
    public void aTouchInsideTheBrowsersAreaGoesToTheBrowserAndOneOutsideDoesNot() {
        // At the default density a touch at 50,50 falls outside the browser's area. The Cordova
        // view does not consume it and nothing reaches the browser.
        assertFalse(app.cordovaView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0)));
        assertNull(shadowOf(browser).getLastTouchEvent());

        assertTrue(app.cordovaView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 160, 0)));
        MotionEvent forwarded = shadowOf(browser).getLastTouchEvent();
        // The forwarded event is moved into the browser's own coordinates: 150,160 arrives as
        // 50,60, an offset of 100 on each axis.
        assertEquals(50, forwarded.getX(), 0);
        assertEquals(60, forwarded.getY(), 0);
    }

    @Test
    public void theBrowserShrinksWhileTheKeyboardShowsAndGrowsBackAfter() {
        // Reopens with 300 so the numbers are distinct: while the keyboard shows, the expected
        // height is 300 - 200 = 100.
        app.exec("", "[\"" + URL + "\", {\"\": 300}]");
        InputMethodManager keyboard = app.activity.getSystemService(InputMethodManager.class);

        keyboard.showSoftInput(app.cordovaView, 0);
        layOut();
        assertEquals(300 - ShadowSoftKeyboardDisplay.KEYBOARD_HEIGHT, browser.getLayoutParams().height);

        keyboard.hideSoftInputFromWindow(app.cordovaView.getWindowToken(), 0);
        layOut();
        assertEquals(300, browser.getLayoutParams().height);
    }

    private void layOut() {
        // Requesting layout and idling makes the layout pass run, which reads the display frame as
        // the keyboard shadow currently reports it.
        app.cordovaView.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theFileChooserHandsThePickedFilesOrThePhotoToThePage() {
        // The one-element array lets the lambda store each result. It is reused for every pick, so
        // each assertion sees only the latest delivery.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> received[0] = uris;
        Uri one = Uri.parse("content://media/1");
        Uri two = Uri.parse("content://media/2");

        Intent chooser = showFileChooser(callback);
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // The chooser offers a camera capture as an initial intent, with its output given as a
        // content URI.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        shadowOf(app.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[]{one}, received[0]);

        Intent several = new Intent();
        several.setClipData(new ClipData("", new String[0], new ClipData.Item(one)));
        several.getClipData().addItem(new ClipData.Item(two));
        shadowOf(app.activity).receiveResult(showFileChooser(callback), Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{one, two}, received[0]);

        shadowOf(app.activity).receiveResult(showFileChooser(callback), Activity.RESULT_OK, null);
        // A RESULT_OK without an intent counts as a photo taken: the page gets a single file URI
        // of the activity's external cache directory.
        assertArrayEquals(new Uri[]{Uri.fromFile(app.activity.getExternalCacheDir())}, received[0]);

        shadowOf(app.activity).receiveResult(showFileChooser(callback), Activity.RESULT_CANCELED, null);
        // received[0] still held the previous array, so null here proves the cancel delivered null
        // rather than nothing.
        assertNull(received[0]);
    }

    private Intent showFileChooser(ValueCallback<Uri[]> callback) {
        shadowOf(browser).getWebChromeClient().onShowFileChooser(browser, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        // Every chooser is started with request code 2, and the results above are returned under
        // that same request.
        assertEquals(2, started.requestCode);
        return started.intent;
    }

    @Test
    public void aNewWindowOpensItsLinkInAnOutsideApp() {
        WebChromeClient chrome = shadowOf(browser).getWebChromeClient();
        shadowOf(browser).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, URL));
        // With an anchor under the hit test, the new window is not created; instead its link goes
        // to an ACTION_VIEW intent.
        chrome.onCreateWindow(browser, false, true, null);
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(URL), view.getData());

        shadowOf(browser).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        chrome.onCreateWindow(browser, false, true, null);
        // getNextStartedActivity removes what it returns, so null means the hit without a link
        // started nothing new.
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }
}
