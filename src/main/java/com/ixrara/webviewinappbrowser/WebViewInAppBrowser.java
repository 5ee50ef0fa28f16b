/*
 * A Cordova plugin that lays a second WebView under the app's own Cordova WebView, sized and
 * placed from dp values, and passes touches on transparent Cordova pixels down to it. execute
 * dispatches each action: open saves the callback and pixel geometry, then builds or reuses the
 * overlay on the UI thread; close, go-back and the two touch-forwarding toggles act on the shared
 * inAppWebView and forwardTouches fields. Page-finished, load-error and bridge messages all report
 * through the callbackContext saved by the latest open, kept alive for repeated results. A layout
 * listener registered in initialize tracks keyboard height into bottomInset, and resizeWebView
 * shrinks the overlay by it. File-chooser requests start an activity whose result returns through
 * onActivityResult into the stored filePathCallback.
 */
package com.ixrara.webviewinappbrowser;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import nl.ecom.tools.Util;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewInAppBrowser extends CordovaPlugin {

    private final static String ACTION_OPEN = Util.deobfuscate(new byte[]{});
    private final static String ACTION_CLOSE = Util.deobfuscate(new byte[]{});
    private final static String ACTION_GO_BACK = Util.deobfuscate(new byte[]{});
    private final static String ACTION_ENABLE_TOUCH_FORWARDING = Util.deobfuscate(new byte[]{});
    private final static String ACTION_DISABLE_TOUCH_FORWARDING = Util.deobfuscate(new byte[]{});
    static final String jsBridgeName = Util.deobfuscate(new byte[]{});

    /**
     * Null while no overlay exists; it is created by the open path and cleared by destroyWebView,
     * both on the UI thread.
     */
    WebView inAppWebView;
    /**
     * Set by onShowFileChooser and answered then nulled by onActivityResult, so each chooser
     * request gets one reply.
     */
    ValueCallback<Uri[]> filePathCallback;
    /**
     * Target file for a camera capture; onActivityResult keeps it on success and deletes it on
     * cancel.
     */
    File cameraPhotoFile;
    /**
     * Callback from the most recent open action; page-finished, error and bridge results are all
     * sent here with keepCallback set.
     */
    CallbackContext callbackContext;
    /**
     * Read by the touch listener on every event; set true by each open and toggled by the enable
     * and disable actions.
     */
    boolean forwardTouches = false;
    /**
     * Keyboard height in pixels from the layout listener, or 0 when no keyboard is detected;
     * resizeWebView subtracts it from the overlay height.
     */
    private int bottomInset = 0;
    private float density;
    private final String logTag = Util.deobfuscate(new byte[]{});
    /**
     * Pixel geometry from the last open. The touch listener reads its margins and size to map
     * events, and resizeWebView uses it as the unshrunk base.
     */
    private FrameLayout.LayoutParams layoutParams;

    /**
     * Does nothing when no overlay exists. Otherwise it detaches and destroys the overlay on the
     * UI thread, then restores the white background that openWebView had made transparent.
     */
    private void destroyWebView() {
        if (inAppWebView != null) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ViewGroup)inAppWebView.getParent()).removeView(inAppWebView);
                    inAppWebView.destroy();
                    inAppWebView = null;
                    webView.getView().setBackgroundColor(Color.WHITE);
                }
            });
            // Without this the Cordova view keeps its listener; with inAppWebView null that
            // listener returns false for every touch anyway.
            webView.getView().setOnTouchListener(null);
        }
    }

    /**
     * Builds a File in the external cache directory from a name prefix, a timestamp and a suffix;
     * the file itself is not created here.
     */
    final File createImageFile() {
        File imagePath = cordova.getActivity().getExternalCacheDir();

        try {
            if (!imagePath.isDirectory() || !imagePath.exists()) imagePath.mkdir();
        } catch (Exception e) {
            return null;
        }

        try {
            String timeStamp = new SimpleDateFormat(Util.deobfuscate(new byte[]{})).format(new Date());
            String imageFileName = Util.deobfuscate(new byte[]{}) + timeStamp;
            return new File(imagePath, imageFileName + Util.deobfuscate(new byte[]{}));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends OK only when the overlay exists and has a history entry to return to; with no overlay,
     * or at the start of history, it sends ERROR. The reply arrives after execute has returned.
     */
    private void goBack(final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (inAppWebView != null && inAppWebView.canGoBack()) {
                    inAppWebView.goBack();

                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                }
                else {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }
        });
    }

    /**
     * The params argument is only used when the overlay is first created; a later open reuses the
     * existing WebView and gets its new geometry through resizeWebView, which reads the
     * layoutParams field.
     */
    private void openWebView(final String url,final FrameLayout.LayoutParams params) {
        forwardTouches = true;
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (inAppWebView == null) {
                    inAppWebView = new WebView(cordova.getActivity());

                    ((ViewGroup) webView.getView().getParent()).addView(inAppWebView, params);
                    // The Cordova view stays on top with a transparent background, so the overlay
                    // shows through wherever the page draws nothing.
                    webView.getView().bringToFront();
                    webView.getView().setBackgroundColor(Color.TRANSPARENT);

                    webView.getView().setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(forwardTouches && inAppWebView != null) {
                                // Maps the event into overlay coordinates. For example, with
                                // leftMargin 40 and topMargin 100, a touch at (140, 300) becomes
                                // (100, 200).
                                float inAppX = event.getX() - layoutParams.leftMargin;
                                float inAppY = event.getY() - layoutParams.topMargin;

                                // The x check starts at 10 rather than 0, so touches in the
                                // overlay's leftmost 10 pixels are never forwarded.
                                if (inAppX >= 10 && inAppX <= layoutParams.width && inAppY >= 0 && inAppY <= layoutParams.height) {
                                    webView.getView().setDrawingCacheEnabled(true);
                                    // Samples the Cordova view's own pixel under the finger; any
                                    // colour other than fully transparent means Cordova content is
                                    // drawn there, so the event is left to Cordova.
                                    int pixelColor = webView.getView().getDrawingCache().getPixel((int) event.getX(), (int) event.getY());
                                    webView.getView().setDrawingCacheEnabled(false);

                                    if (pixelColor != Color.TRANSPARENT) {
                                        return false;
                                    }

                                    // convert the event to the right coordinates
                                    MotionEvent inAppEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), inAppX, inAppY, event.getMetaState());
                                    inAppWebView.onTouchEvent(inAppEvent);
                                    inAppEvent.recycle();

                                    // Returning true consumes the touch so the Cordova view does
                                    // not also act on it.
                                    return true;
                                }
                            }

                            return false;
                        }
                    });

                    inAppWebView.getSettings().setJavaScriptEnabled(true);
                    inAppWebView.getSettings().setDomStorageEnabled(true);
                    // Multiple-window support is what routes window-opening links to
                    // onCreateWindow below.
                    inAppWebView.getSettings().setSupportMultipleWindows(true);

                    inAppWebView.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                            // Takes the URL of the tapped element from the hit test and opens it
                            // in an external ACTION_VIEW activity. Returning false means no new
                            // WebView window is created, and when the hit test carries no URL
                            // nothing opens.
                            String newUrl = view.getHitTestResult().getExtra();

                            if (newUrl == null) return false;

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            cordova.getContext().startActivity(intent);

                            return false;
                        }

                        @Override
                        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                            return super.onJsAlert(view, url, message, result);
                        }

                        @Override
                        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                            // Stored so onActivityResult can answer it; returning true below
                            // commits to that later reply.
                            WebViewInAppBrowser.this.filePathCallback = filePathCallback;
                            boolean allowMultiple = false;

                            if (fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                                allowMultiple = true;
                            }

                            String[] mimeTypes = fileChooserParams.getAcceptTypes();

                            Intent chooser = new Intent(Intent.ACTION_GET_CONTENT);
                            chooser.addCategory(Intent.CATEGORY_OPENABLE);
                            chooser.setType(Util.deobfuscate(new byte[]{}));

                            // With more than one accept type the intent switches to a broad type
                            // plus EXTRA_MIME_TYPES; with zero or one it keeps the preset type.
                            if (mimeTypes.length > 1) {
                                chooser.setType(Util.deobfuscate(new byte[]{}));
                                chooser.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                            }

                            ArrayList<Intent> extraIntents = new ArrayList<Intent>();
                            Intent takePictureIntent = null;


                            // The permission request does not block; the chooser is launched
                            // straight away, whether or not permission is granted.
                            if (!PermissionHelper.hasPermission(WebViewInAppBrowser.this, "android.permission.CAMERA"))
                                PermissionHelper.requestPermission(WebViewInAppBrowser.this, 1, "android.permission.CAMERA");

                            cameraPhotoFile = createImageFile();
                            if (cameraPhotoFile != null) {
                                takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                                String packageName = cordova.getContext().getPackageName();
                                String authorities = preferences.getString(Util.deobfuscate(new byte[]{}), packageName);
                                // The authority is a preference, falling back to the package name,
                                // plus a suffix. It must match a FileProvider declared in the
                                // manifest, or getUriForFile throws.
                                Uri imageFileUri = FileProvider.getUriForFile(cordova.getActivity(), authorities + Util.deobfuscate(new byte[]{}), cameraPhotoFile);
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
                                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }

                            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);

                            if (takePictureIntent != null) {
                                extraIntents.add(takePictureIntent);
                            }

                            extraIntents.add(pickIntent);
                            extraIntents.add(chooser);

                            // The chooser is shown with camera, gallery pick and the content
                            // intent as initial choices. Request code 2 marks that a camera option
                            // was offered and 1 that it was not, though onActivityResult does not
                            // branch on the code.
                            Intent openIntent = Intent.createChooser(chooser, Util.deobfuscate(new byte[]{}));
                            openIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,  extraIntents.toArray(new Parcelable[extraIntents.size()]));

                            if (takePictureIntent != null) {
                                cordova.startActivityForResult(WebViewInAppBrowser.this, openIntent, 2);
                            }
                            else {
                                cordova.startActivityForResult(WebViewInAppBrowser.this, openIntent, 1);
                            }

                            return true;
                        }
                    });

                    // Exposes JsObject to page scripts under jsBridgeName; receiveMessage is the
                    // bridge's only method.
                    inAppWebView.addJavascriptInterface(new JsObject(), jsBridgeName);

                    inAppWebView.setWebViewClient(new WebViewClient() {

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // After each page load, loads a URL assembled around jsBridgeName into
                            // the overlay, then tells the JS side through the kept callback.
                            inAppWebView.loadUrl(Util.deobfuscate(new byte[]{}) + Util.deobfuscate(new byte[]{}) + jsBridgeName + Util.deobfuscate(new byte[]{}) + Util.deobfuscate(new byte[]{}) + Util.deobfuscate(new byte[]{}));
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put(Util.deobfuscate(new byte[]{}), Util.deobfuscate(new byte[]{}));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                            result.setKeepCallback(true);
                            callbackContext.sendPluginResult(result);
                        }

                        @Override
                        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put(Util.deobfuscate(new byte[]{}), Util.deobfuscate(new byte[]{}));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Errors are also sent with OK status and keepCallback, so the JS side
                            // tells events apart by the JSON field, not by status.
                            PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                            result.setKeepCallback(true);
                            callbackContext.sendPluginResult(result);

                            super.onReceivedError(view, request, error);
                        }

                    });
                }

                // Runs on every open, so a reopen applies the latest layoutParams and keyboard
                // inset before loading the URL.
                resizeWebView();
                inAppWebView.loadUrl(url);
            }
        });
    }

    /**
     * With a keyboard inset it copies layoutParams and reduces only the copy's height, for example
     * 1200 px with an inset of 800 gives 400, so the base stays intact and closing the keyboard
     * restores the full size. Below KITKAT a positive inset leaves the size unchanged.
     */
    final void resizeWebView() {
        if(inAppWebView != null) {
            if(bottomInset > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.layoutParams);
                    layoutParams.height -= bottomInset;

                    this.inAppWebView.setLayoutParams(layoutParams);
                }
            }
            else {
                this.inAppWebView.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Registered once from initialize and run on every layout pass. It treats the gap between the
     * full display height and the bottom of the visible window frame as keyboard height.
     */
    private void observeKeyboardLayout() {
        cordova.getActivity().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                FrameLayout frameLayout = cordova.getActivity().findViewById(android.R.id.content);
                View parentView = frameLayout.getRootView();
                Rect r = new Rect();
                parentView.getWindowVisibleDisplayFrame(r);

                int visibleScreenBottom = r.bottom;
                int totalScreenHeight;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Display display = cordova.getActivity().getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    totalScreenHeight = size.y;
                }
                else
                {
                    totalScreenHeight = parentView.getRootView().getHeight();
                }

                // For example, a 2000 px display with a visible bottom of 1200 gives 800, which is
                // above the 100 px threshold, so bottomInset becomes 800.
                int keypadHeight = totalScreenHeight - visibleScreenBottom;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    DisplayCutout displayCutout = cordova.getActivity().getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();

                    if (displayCutout != null) {
                        int notchBottomPadding = displayCutout.getSafeInsetBottom();
                        int notchTopPadding = displayCutout.getSafeInsetTop();
                        // On Android P and later, the cutout's top and bottom safe insets are
                        // added to the measured gap before the threshold check.
                        keypadHeight += notchTopPadding + notchBottomPadding;
                    }
                }

                if (keypadHeight > 100) { // a difference above 100 pixels is taken as an open keyboard
                    bottomInset = keypadHeight;
                }
                else
                {
                    bottomInset = 0;
                }

                resizeWebView();
            }
        });
    }

    /**
     * Returns true for every action, including unrecognised ones, so Cordova never reports an
     * invalid action. Only open and go-back send results.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (ACTION_OPEN.equalsIgnoreCase(action)) {
            this.callbackContext = callbackContext;

            // args[0] is the URL and args[1] an options object with four integer dp values for
            // size and position; a missing key throws JSONException out of execute.
            String url = args.getString(0);

            JSONObject options = args.getJSONObject(1);

            DisplayMetrics metrics = new DisplayMetrics();
            cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            density = metrics.density;

            // dp values are scaled by density and truncated, so 100 dp at density 2.625 gives 262
            // px.
            layoutParams = new FrameLayout.LayoutParams((int) (options.getInt(Util.deobfuscate(new byte[]{})) * density), (int) (options.getInt(Util.deobfuscate(new byte[]{})) * density));
            layoutParams.topMargin = (int) (options.getInt(Util.deobfuscate(new byte[]{})) * density);
            layoutParams.leftMargin = (int) (options.getInt(Util.deobfuscate(new byte[]{})) * density);

            openWebView(url, layoutParams);

        }
        else if (ACTION_CLOSE.equalsIgnoreCase(action)) {
            destroyWebView();
        }
        else if (ACTION_GO_BACK.equalsIgnoreCase(action)) {
            goBack(callbackContext);
        }
        else if (ACTION_ENABLE_TOUCH_FORWARDING.equalsIgnoreCase(action)) {
            forwardTouches = true;
        }
        else if (ACTION_DISABLE_TOUCH_FORWARDING.equalsIgnoreCase(action)) {
            forwardTouches = false;
        }

        return true;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Installs the keyboard listener once per plugin instance; until an overlay exists it only
        // updates bottomInset.
        observeKeyboardLayout();
        super.initialize(cordova, webView);
    }

    /**
     * Ignores requestCode. When there is no data or clip data, a camera file that exists is
     * returned as a file URI on RESULT_OK, or deleted and answered with null otherwise. When there
     * is no camera file either, the reply is null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri resultUri = (intent == null ? null : intent.getData());
        ClipData resultMultiUri = (intent == null ? null : intent.getClipData());

        if (resultUri == null && resultMultiUri == null) {
            if (cameraPhotoFile != null && cameraPhotoFile.exists()) {
                if (resultCode == Activity.RESULT_OK) {
                    filePathCallback.onReceiveValue(new Uri[]{ Uri.fromFile(cameraPhotoFile) });
                    cameraPhotoFile = null;
                }
                else
                {
                    if (cameraPhotoFile != null && cameraPhotoFile.exists()) cameraPhotoFile.delete();
                    filePathCallback.onReceiveValue(null);
                }
            } else {
                filePathCallback.onReceiveValue(null);
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
        else
        {
            Uri[] files = null;
            // Multiple selections arrive as ClipData, one URI per item; a single selection goes
            // through parseResult, which also takes resultCode into account.
            if (intent.getClipData() != null) {
                int numSelectedFiles = intent.getClipData().getItemCount();
                files = new Uri[numSelectedFiles];

                for (int i = 0; i < numSelectedFiles; i++) {
                    files[i] = intent.getClipData().getItemAt(i).getUri();
                    LOG.d(logTag, Util.deobfuscate(new byte[]{}) + files[i]);
                }
            } else if (intent.getData() != null) {
                files = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                LOG.d(logTag, Util.deobfuscate(new byte[]{}) + files);
            }
            filePathCallback.onReceiveValue(files);
        }
        // Cleared in every branch so a stale callback is never answered twice.
        filePathCallback = null;
    }

    /**
     * Page scripts call receiveMessage through the bridge, on a thread other than the UI thread.
     * The message must be a JSON object; it gets two added fields, one holding the raw text, and
     * is sent on the kept callback. Text that is not valid JSON is dropped after its stack trace
     * is printed.
     */
    class JsObject {
        @JavascriptInterface
        public void receiveMessage(String message) {
            JSONObject obj;
            try {
                obj = new JSONObject(message);
                obj.put(Util.deobfuscate(new byte[]{}), Util.deobfuscate(new byte[]{}));
                obj.put(Util.deobfuscate(new byte[]{}), message);
                PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
