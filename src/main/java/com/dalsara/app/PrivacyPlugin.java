package com.dalsara.app;

import android.os.Build;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Privacy")
public class PrivacyPlugin extends Plugin {

    /**
     * Feature-detect the ability to SEE user screenshots (API 34+).
     */
    @PluginMethod
    public void info(PluginCall call) {
        boolean detects = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE; // API 34
        JSObject r = new JSObject();
        // True only where aphscreenshot events can arrive.
        r.put("detectsScreenshots", detects);
        call.resolve(r);
    }

    /**
     * Capture hardening: FLAG_SECURE below API 34 when requested; on API 34+
     * the flag is always cleared, since screenshots are only detected there.
     */
    @PluginMethod
    public void setSecure(PluginCall call) {
        // A missing or null "on" counts as false.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // Window flags must change on the UI thread, not the plugin call's thread.
        getActivity().runOnUiThread(() -> {
            if (on && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                // API 34+: detect-only, never prevent. Always allow.
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
        // Resolves without waiting for the posted flag change, so the call may settle before the
        // window updates.
        call.resolve();
    }
}
