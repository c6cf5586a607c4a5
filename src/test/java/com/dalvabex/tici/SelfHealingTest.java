package com.dalvabex.tici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collection;

/** Job 2: a stalled or lost page is reloaded through the throttled, budgeted requestReload. */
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

    @Test
    public void lostUrlAndRendererLossReloadAtMostOnceASecondAndTwiceIn180s() throws Exception {
        liveFor(4000);
        app.webView.loadUrl("about:blank");
        app.controller.pause().resume();
        app.idle();
        assertEquals(1, reloads());

        int gone = MainActivity.rendererGoneCount;
        rendererGone();                       // within 1 s of the last reload: dropped
        assertEquals(1, reloads());
        assertEquals(gone + 1, MainActivity.rendererGoneCount);
        AppHost.sleep(1100);                  // the throttle and budget run on the wall clock
        rendererGone();
        assertEquals(2, reloads());
        AppHost.sleep(1100);
        rendererGone();                       // a third within 180 s: dropped
        assertEquals(2, reloads());
        @SuppressWarnings("unchecked")
        java.util.ArrayDeque<Long> times = (java.util.ArrayDeque<Long>) field("RECOVER_TIMES").get(null);
        java.util.List<Long> aged = new java.util.ArrayList<>();
        for (long t : times) aged.add(t - 181_000);   // as if the window had passed
        times.clear();
        times.addAll(aged);
        rendererGone();
        assertEquals(3, reloads());
    }
}
