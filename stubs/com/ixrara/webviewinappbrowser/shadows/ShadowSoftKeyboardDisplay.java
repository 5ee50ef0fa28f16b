// Stand-in for the device's soft keyboard, which Robolectric lacks: Robolectric gives a window's
// visible frame as the display's size (Display.getRectSize), so no keyboard ever takes room there.
// While the input method manager shows the soft input, this takes a keyboard's height off the
// bottom of that frame.
package com.ixrara.webviewinappbrowser.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Rect;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Display.class)
public class ShadowSoftKeyboardDisplay extends ShadowDisplay {

    /** The keyboard's height in pixels. */
    public static final int KEYBOARD_HEIGHT = 200;

    @RealObject
    private Display realDisplay;

    @Implementation
    protected void getRectSize(Rect outSize) {
        reflector(DisplayReflector.class, realDisplay).getRectSize(outSize);
        InputMethodManager inputMethodManager = RuntimeEnvironment.getApplication().getSystemService(InputMethodManager.class);
        if (((ShadowInputMethodManager) Shadow.extract(inputMethodManager)).isSoftInputVisible()) {
            // This takes a fixed 200 pixels at every density and orientation, and only off the
            // bottom, whereas a device's keyboard height varies with both.
            outSize.bottom -= KEYBOARD_HEIGHT;
        }
    }

    @ForType(Display.class)
    interface DisplayReflector {

        @Direct
        void getRectSize(Rect outSize);
    }
}
