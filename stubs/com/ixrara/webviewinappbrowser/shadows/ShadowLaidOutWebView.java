// Stand-in for the device's WebView engine, which Robolectric lacks: Robolectric's WebView does
// nothing of its own when measured or laid out, so every WebView would stay 0x0, and its touches go
// to an engine that is not there. This shadow runs View's own code there, so a WebView measures and
// lays out as a plain View does, and keeps a copy of its last touch event as Robolectric keeps a
// View's (a copy, as the sender may recycle the event).
package com.ixrara.webviewinappbrowser.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class ShadowLaidOutWebView extends ShadowWebView {

    @RealObject
    private WebView realWebView;

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // View's onMeasure takes the offered size for EXACTLY and AT_MOST specs alike, so a
        // wrap_content WebView fills its room here instead of fitting its page.
        reflector(ViewReflector.class, realWebView).onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, realWebView).setFrame(left, top, right, bottom);
    }

    @Filter
    @Override
    protected void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(MotionEvent.obtain(event));
    }

    @ForType(View.class)
    interface ViewReflector {

        @Direct
        void onMeasure(int widthMeasureSpec, int heightMeasureSpec);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
