package com.dalvabex.tici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collection;

/** Job 2: a stalled or lost page is reloaded through the throttled, budgeted requestReload; a lost renderer recreates the activity. */
@RunWith(RobolectricTestRunner.class)
public class SelfHealingTest {
    private AppHost app;
    private Object liveness;

    @Before
    public void freshBudgets() throws Exception {
        // The reload budget is process-wide (it outlives recreate); each test starts a new process here.
        for (String name : new String[]{"RECOVER_TIMES", "PARDON_TIMES"}) ((Collection<?>) field(name).get(null)).clear();
        field("lastReloadAtMs").setLong(null, 0L);
        MainActivity.JS_TOUCH_AT.set(0);
        app = AppHost.start();
        liveness = AppHost.shadow(app.webView).getJavascriptInterface("TiciLiveness");
    }

    @After
    public void quietPage() { HostShadows.RecordingWebView.page = null; }

    private static Field field(String name) throws Exception {
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private int reloads() { return AppHost.shadow(app.webView).getReloadInvocations(); }

    /** Runs the clock forward second by second while the page's heartbeat keeps going. */
    private void liveFor(long ms) throws Exception {
        for (long t = 0; t < ms; t += 1000) {
            liveness.getClass().getMethod("touch").invoke(liveness);
            app.advance(1000);
        }
    }

    private void rendererGone() {
        app.activity.getBridge().getWebViewClient().onRenderProcessGone(app.webView, null);
        app.idle();
    }

    @Test
    public void aPageThatStopsAnsweringIsReloadedAfterTwoUnansweredPings() {
        for (int s = 0; s < 20; s++) app.advance(1000);
        assertEquals(0, reloads());
        assertTrue(app.jsContains("(function(){return 1})()"));
        for (int s = 0; s < 10; s++) app.advance(1000);
        assertEquals(1, reloads());
    }

    @Test
    public void aBusyPageThatStillAnswersIsPardonedAndAHeartbeatKeepsItAlive() throws Exception {
        HostShadows.RecordingWebView.page = js -> js.equals("(function(){return 1})()") ? "1" : null;
        for (int s = 0; s < 42; s++) app.advance(1000);
        assertEquals(0, reloads());
        HostShadows.RecordingWebView.page = null;
        liveFor(120_000);
        assertEquals(0, reloads());
    }

    /** The boot probe's answer as the WebView gives it (a JSON-encoded string); pings are answered. */
    private void bootProbeAnswers(String json) {
        HostShadows.RecordingWebView.page = js -> js.contains("JSON.stringify({hb:") ? json
                : js.equals("(function(){return 1})()") ? "1" : null;
    }

    private long bootProbes() { return app.js().stream().filter(s -> s.contains("JSON.stringify({hb:")).count(); }

    @Test
    public void aPageThatHasTakenOverEndsTheBootWatchdog() {
        bootProbeAnswers("\"{\\\"hb\\\":400,\\\"gone\\\":true}\"");
        app.advance(12_000);
        long probes = bootProbes();
        assertTrue(probes > 0);
        app.advance(20_000);
        assertEquals(probes, bootProbes());
    }

    @Test
    public void aStaleHeartbeatInTheProbeAnswerLeadsToAPing() {
        bootProbeAnswers("\"{\\\"hb\\\":9000,\\\"gone\\\":false}\"");
        app.advance(18_000);
        assertTrue(app.jsContains("(function(){return 1})()"));
    }

    @Test
    public void aBlankPageFoundOnResumeIsReloadedAfterTwoProbes() throws Exception {
        liveFor(4000);
        HostShadows.RecordingWebView.page = js -> js.contains("document.querySelector('.view')") ? "\"empty\"" : null;
        app.controller.pause().resume();
        app.advance(2600);
        assertEquals(0, reloads());
        app.advance(1300);
        assertEquals(1, reloads());
    }

    /** The app comes back to a page whose URL is lost. */
    private void resumeWithLostUrl() {
        app.controller.pause().resume();
        app.idle();
    }

    @Test
    public void aLostUrlIsReloadedAtMostOnceASecondAndTwiceIn180s() throws Exception {
        liveFor(4000);
        app.webView.loadUrl("about:blank");
        resumeWithLostUrl();
        assertEquals(1, reloads());

        resumeWithLostUrl();                  // within 1 s of the last reload: dropped
        assertEquals(1, reloads());
        AppHost.sleep(1100);                  // the throttle and budget run on the wall clock
        resumeWithLostUrl();
        assertEquals(2, reloads());
        AppHost.sleep(1100);
        resumeWithLostUrl();                  // a third within 180 s: dropped
        assertEquals(2, reloads());
        @SuppressWarnings("unchecked")
        java.util.ArrayDeque<Long> times = (java.util.ArrayDeque<Long>) field("RECOVER_TIMES").get(null);
        java.util.List<Long> aged = new java.util.ArrayList<>();
        for (long t : times) aged.add(t - 181_000);   // as if the window had passed
        times.clear();
        times.addAll(aged);
        resumeWithLostUrl();
        assertEquals(3, reloads());
    }

    @Test
    public void aLostRendererGetsAFreshWebViewEvenRightAfterAReload() throws Exception {
        liveFor(4000);
        app.webView.loadUrl("about:blank");
        resumeWithLostUrl();
        assertEquals(1, reloads());           // the reload throttle is now closed
        int gone = MainActivity.rendererGoneCount;
        rendererGone();
        assertEquals(gone + 1, MainActivity.rendererGoneCount);
        WebView fresh = app.controller.get().getBridge().getWebView();
        assertNotSame(app.webView, fresh);
        assertTrue(AppHost.shadow(app.webView).wasDestroyCalled());
    }

    @Test
    public void aRecreatedActivityLeavesItsWatchdogsBehind() throws Exception {
        app.controller.recreate();            // while its boot watchdog runs
        int sent = AppHost.shadow(app.webView).scripts.size();
        app.advance(60_000);
        assertEquals(sent, AppHost.shadow(app.webView).scripts.size());

        MainActivity second = app.controller.get();
        liveFor(30_000);                      // its boot watchdog ends; the resident one takes over
        second.splashOut();
        app.idle();
        WebView secondView = second.getBridge().getWebView();
        app.controller.recreate();
        sent = AppHost.shadow(secondView).scripts.size();
        MainActivity.JS_TOUCH_AT.set(0);      // the heartbeat stops: only the newest activity may ping
        app.advance(60_000);
        assertEquals(sent, AppHost.shadow(secondView).scripts.size());
    }
}
