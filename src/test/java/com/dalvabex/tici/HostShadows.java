package com.dalvabex.tici;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/** The host's part that Robolectric leaves out (test code). */
public final class HostShadows {
    private HostShadows() {}

    /** A WebView that keeps every script evaluated in it and, when told how, answers them. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /** The page's answer to a script, or null for a page whose JavaScript does not answer. */
        public static volatile Function<String, String> page = null;
        public final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

        /** A page the host has loaded is fully loaded. */
        @Implementation
        protected int getProgress() { return 100; }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            scripts.add(script);
            Function<String, String> p = page;
            String value = p != null ? p.apply(script) : null;
            if (callback != null && value != null) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
            }
        }
    }

    /**
     * Robolectric's binary asset listing names every file below a folder ("models/x/a.onnx");
     * a device names the folder's own entries ("x"), which is what the app looks for.
     */
    @Implements(value = AssetManager.class, minSdk = 34)
    public static class FolderAssets extends ShadowArscAssetManager14 {
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws IOException {
            String[] all = ShadowArscAssetManager10.nativeList(ptr, path);
            if (all == null) return null;
            java.util.LinkedHashSet<String> own = new java.util.LinkedHashSet<>();
            for (String name : all) own.add(name.contains("/") ? name.substring(0, name.indexOf('/')) : name);
            return own.toArray(new String[0]);
        }
    }

    /** The bridge registers a service-worker client; Robolectric has no WebView provider for it. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
