/*
 * Robolectric tests that build a real MainActivity and call its Privacy plugin through the
 * WebView's JavaScript bridge, checking the last script the WebView evaluated as the page's
 * answer. Some tests overwrite Build.VERSION.SDK_INT to reach API-level branches, and restoreSdk
 * puts it back after each test. Screenshots are simulated by invoking the activity's own capture
 * observer.
 */
package com.dalsara.app;

import static android.view.WindowManager.LayoutParams.FLAG_SECURE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.IScreenCaptureObserver;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Read once when the class loads, so restoreSdk can undo any level set by sdk() and later
     * tests see the runner's real level.
     */
    private static final int SDK = Build.VERSION.SDK_INT;
    private static final String SCREENSHOT = "window.Capacitor.triggerEvent(\"aphscreenshot\", \"window\")";

    /**
     * JUnit makes a new instance per test, so each test gets its own activity, taken through
     * create, start and resume by setup().
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @After
    public void restoreSdk() {
        sdk(SDK);
    }

    @Test
    public void launch() {
        assertNotNull(activity.getBridge().getPlugin("Privacy"));
    }

    @Test
    public void infoTellsWhetherScreenshotsAreDetected() throws Exception {
        assertTrue(call("info", "{}").contains("\"detectsScreenshots\":true"));
        sdk(33);
        assertTrue(call("info", "{}").contains("\"detectsScreenshots\":false"));
    }

    @Test
    public void setSecureSetsFlagOnlyBelowApi34() throws Exception {
        sdk(33);
        assertTrue(call("setSecure", "{\"on\":true}").contains("\"success\":true"));
        assertTrue(secure());
        // Options without "on" are expected to clear the flag.
        call("setSecure", "{}");
        assertFalse(secure());
        // The flag is set again first, so the check at the runner's level shows that the call
        // removes an existing flag.
        call("setSecure", "{\"on\":true}");
        sdk(SDK);
        call("setSecure", "{\"on\":true}");
        assertFalse(secure());
    }

    @Test
    public void screenshotReachesPageOnlyWhileStarted() throws Exception {
        assertEquals(SCREENSHOT, screenshot(activity));
        // A paused and stopped activity must not receive the event script.
        assertNotEquals(SCREENSHOT, screenshot(Robolectric.buildActivity(MainActivity.class).setup().pause().stop().get()));
    }

    private static void sdk(int sdk) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private boolean secure() {
        return (activity.getWindow().getAttributes().flags & FLAG_SECURE) != 0;
    }

    // As the system does on a user screenshot; returns what the page last got.
    private static String screenshot(MainActivity target) throws Exception {
        // The private handler holds the observer the system would notify on a capture.
        Object handler = ReflectionHelpers.getField(target, "mScreenCaptureCallbackHandler");
        ReflectionHelpers.<IScreenCaptureObserver>getField(handler, "mObserver").onScreenCaptured();
        // Runs main-thread work queued by the observer so the evaluated script is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(target.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    // Calls the plugin as the page does; returns the page's answer.
    private String call(String method, String options) throws Exception {
        // The message mimics the page's format, with a fixed callback id.
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"1\","
                + "\"pluginId\":\"Privacy\",\"methodName\":\"" + method + "\",\"options\":" + options + ",\"type\":\"message\"}");
        // The plugin call runs on the bridge's background thread; a countdown queued after it
        // signals that the call has been handled.
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The answer to the page is posted to the main looper, so it is drained before reading.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }
}
