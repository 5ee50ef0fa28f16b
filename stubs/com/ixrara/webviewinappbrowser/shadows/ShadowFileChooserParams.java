// Stand-in for the device's WebView engine, which Robolectric lacks: FileChooserParams.parseResult
// goes to the engine (UnsupportedOperationException here). Like the engine, it hands on the
// result intent's data URI when the chooser returned RESULT_OK, and null otherwise.
package com.ixrara.webviewinappbrowser.shadows;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        // A null intent throws NullPointerException here, whereas the engine's parseResult returns
        // null for it.
        return resultCode == Activity.RESULT_OK ? new Uri[]{data.getData()} : null;
    }
}
