package com.dalvabex.tici;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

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
