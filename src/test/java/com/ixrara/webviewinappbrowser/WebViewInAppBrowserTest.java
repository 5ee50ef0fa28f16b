package com.ixrara.webviewinappbrowser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewInAppBrowserTest {

    @Test
    public void openAddsTheBrowserWithTheGivenPlaceAndLoadsTheUrl() {
        CordovaApp app = new CordovaApp();
        app.exec("", "[\"https://example.com/\", {\"\": 100}]");

        WebView browser = app.browser();
        assertEquals("https://example.com/", shadowOf(browser).getLastLoadedUrl());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) browser.getLayoutParams();
        assertEquals(100, params.width);
        assertEquals(100, params.height);
        assertEquals(100, params.topMargin);
        assertEquals(100, params.leftMargin);
    }
}
