package com.dalsara.app;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Bridge activity. Sole job beyond the bridge: on Android 14+ (API 34),
 * detect a user screenshot and tell the page. The screenshot is NOT
 * prevented; it is only detected.
 * ScreenCaptureCallback is API-34-only, so the reference is version-gated below.
 */
public class MainActivity extends BridgeActivity {

    // Held so registration and teardown use the same instance.
    private Activity.ScreenCaptureCallback captureCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must precede super.onCreate, which builds the bridge; plugins registered after it are
        // not loaded.
        registerPlugin(PrivacyPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            captureCallback = () -> {
                // The bridge may be absent, and then the screenshot event is dropped.
                if (getBridge() != null) {
                    getBridge().triggerWindowJSEvent("aphscreenshot");
                }
            };
            // Registered in onStart and removed in onStop, so the page hears screenshots only
            // while the activity is visible.
            registerScreenCaptureCallback(getMainExecutor(), captureCallback);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && captureCallback != null) {
            unregisterScreenCaptureCallback(captureCallback);
        }
    }
}
