package com.dalvabex.tici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Job 5 (floating window), job 7 (microphone permission), job 8 (overlay mic service). */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {
    private AppHost app;
    private PromptToolsPlugin tools;

    @Before
    public void start() {
        ShadowSettings.setCanDrawOverlays(true);
        app = AppHost.start();
        tools = app.plugin("PromptTools");
    }

    private JSONObject show(String options) {
        JSONObject r = app.call("PromptTools", "show", options);
        app.idle();
        return r;
    }

    private WindowManager.LayoutParams lp() { return AppHost.field(tools, "lp"); }
    private View root() { return AppHost.field(tools, "root"); }
    private WebView web() { return AppHost.field(tools, "web"); }
    private Object shell() { return AppHost.shadow(web()).getJavascriptInterface("FloatShell"); }
    private int dp(int v) { return Math.round(v * app.activity.getResources().getDisplayMetrics().density); }

    private void shell(String method, Object... args) {
        AppHost.invokeJs(shell(), method, args);
        app.idle();
    }

    private boolean floatJs(String part) {
        return AppHost.shadow(web()).scripts.stream().anyMatch(s -> s.contains(part));
    }

    private java.util.List<View> windows() {
        WindowManager wm = (WindowManager) app.activity.getSystemService(Context.WINDOW_SERVICE);
        return ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
    }

    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }

    private static void drag(View v, float dx, float dy) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    @Test
    public void showServesThePageBootsItUpdatesAndHidesKeepingTheGeometry() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals("no-overlay-permission", show("{\"text\":\"x\"}").getJSONObject("error").getString("message"));
        ShadowSettings.setCanDrawOverlays(true);

        assertTrue(show("{\"text\":\"第一句。第二句。\",\"title\":\"稿子\",\"styles\":\"[]\",\"bg\":\"#112233\",\"bgAlpha\":0.5}").getBoolean("success"));
        assertTrue(windows().contains(root()));
        assertTrue(app.call("PromptTools", "overlayState", "{}").getJSONObject("data").getBoolean("showing"));
        assertEquals("https://localhost/index.html?float=1", AppHost.shadow(web()).getLastLoadedUrl());

        WebResourceResponse page = AppHost.shadow(web()).getWebViewClient()
                .shouldInterceptRequest(web(), get("https://localhost/index.html?float=1"));
        assertEquals("text/html", page.getMimeType());
        try (InputStream in = page.getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            assertTrue(out.toString(StandardCharsets.UTF_8.name()).contains("window.__floatBoot"));
        }
        AppHost.shadow(web()).getWebViewClient().onPageFinished(web(), "https://localhost/index.html?float=1");
        assertTrue(floatJs("__floatBoot({\"text\":\"第一句。第二句。\",\"title\":\"稿子\""));

        app.call("PromptTools", "update", "{\"text\":\"新稿\"}");
        app.idle();
        assertTrue(floatJs("__floatSync({\"text\":\"新稿\",\"title\":\"稿子\""));
        assertEquals(0, app.call("PromptTools", "floatDiag", "{}").getJSONObject("data").getInt("step"));

        View strip = AppHost.field(tools, "dragStrip");
        int x0 = lp().x, y0 = lp().y;
        drag(strip, -20, 40);
        int x1 = lp().x, y1 = lp().y;
        assertEquals(Math.max(0, x0 - 20), x1);
        assertEquals(y0 + 40, y1);
        int w = lp().width, h = lp().height;
        View shown = root();
        app.call("PromptTools", "hide", "{}");
        app.idle();
        assertFalse(windows().contains(shown));
        assertNull(root());

        show("{\"text\":\"again\"}");
        assertEquals(x1, lp().x);
        assertEquals(y1, lp().y);
        assertEquals(w, lp().width);
        assertEquals(h, lp().height);
    }

    @Test
    public void floatShellMovesTheWindowBetweenBallFullscreenEditAndBack() {
        show("{\"text\":\"t\"}");
        int x = lp().x, y = lp().y, w = lp().width, h = lp().height;

        shell("minimize");
        assertEquals(dp(62), lp().width);
        assertEquals(dp(62), lp().height);
        View ball = AppHost.field(tools, "miniLabel");
        assertEquals(View.VISIBLE, ball.getVisibility());
        ball.performClick();
        assertEquals(w, lp().width);
        assertEquals(View.GONE, ball.getVisibility());

        shell("fullscreen", true);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lp().width);
        shell("fullscreen", false);
        assertEquals(w, lp().width);
        assertEquals(h, lp().height);

        shell("beginEdit");
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lp().height);
        shell("endEdit");
        assertEquals(x, lp().x);
        assertEquals(y, lp().y);
        assertEquals(w, lp().width);
        assertEquals(h, lp().height);

        shell("showKeyboard");
        assertEquals(0, lp().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        shell("hideKeyboard");
        assertTrue((lp().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        assertTrue(floatJs("window.__floatKb&&window.__floatKb(0)"));

        FrameLayout content = AppHost.field(tools, "contentHost");
        shell("onRotate", true, 800, 400);
        assertEquals(90f, content.getRotation(), 0f);
        shell("onRotate", false, 400, 800);
        assertEquals(0f, content.getRotation(), 0f);

        // Robolectric runs a frame loop that re-posts itself without moving its clock: hold frames.
        ShadowChoreographer.setPaused(true);
        shell("setTickActive", true);
        app.advance(100);
        assertTrue(floatJs("window.__floatFrame&&window.__floatFrame()"));
        shell("setTickActive", false);
        ShadowChoreographer.setPaused(false);

        app.call("PromptTools", "setOverlayVisible", "{\"visible\":false}");
        assertEquals(View.GONE, root().getVisibility());
        assertTrue((lp().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        app.call("PromptTools", "setOverlayVisible", "{\"visible\":true}");
        assertEquals(View.VISIBLE, root().getVisibility());

        View shown = root();
        shell("close");
        assertFalse(windows().contains(shown));
        assertFalse(PromptToolsPlugin.isOverlayActive());
    }

    @Test
    public void theGripHidesAndReturnsWithThePageChrome() {
        show("{\"text\":\"t\"}");
        shell("ready");
        View grip = AppHost.field(tools, "dragGrip");
        shell("chromeVisible", false);
        app.advance(300);
        assertEquals(0f, grip.getAlpha(), 0f);
        shell("chromeVisible", true);
        app.advance(300);
        assertEquals(0.76f, grip.getAlpha(), 0f);
    }

    @Test
    public void aFloatPageWhoseRendererIsGoneComesBackInANewWebView() {
        show("{\"text\":\"t\"}");
        app.advance(30_001);                  // the device has been up longer than the 30 s recovery gap
        WebView dead = web();
        AppHost.shadow(dead).getWebViewClient().onRenderProcessGone(dead, null);
        app.idle();
        assertTrue(AppHost.shadow(dead).wasDestroyCalled());
        assertNotSame(dead, web());
        assertEquals("https://localhost/index.html?float=1", AppHost.shadow(web()).getLastLoadedUrl());
    }

    @Test
    public void quittingWithTheWindowShownDoesNotStartTheAppAgain() {
        show("{\"text\":\"t\"}");
        shadowOf(app.activity).clearNextStartedActivities();
        app.call("PromptTools", "quitApp", "{}");
        app.await(app.activity::isFinishing, 5000, "the app finishing");
        app.close();
        assertFalse(PromptToolsPlugin.isOverlayActive());
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void aWindowClosedWhileEditingLeavesTheNextOneFreeToEdit() {
        show("{\"text\":\"t\"}");
        shell("beginEdit");
        shell("close");
        show("{\"text\":\"t\"}");
        shell("beginEdit");
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lp().height);
    }

    @Test
    public void savedGeometryIsClampedToTheScreenAndKeptPerOrientation() throws Exception {
        SharedPreferences prefs = app.activity.getSharedPreferences("tici_float", Context.MODE_PRIVATE);
        prefs.edit().putInt("gv", 4).putInt("orient", 0).putInt("w", 99999).putInt("h", 50)
                .putInt("x", -300).putInt("y", 99999).commit();
        show("{\"text\":\"t\"}");
        int sw = app.activity.getResources().getDisplayMetrics().widthPixels;
        int sh = app.activity.getResources().getDisplayMetrics().heightPixels;
        assertEquals(sw, lp().width);
        assertEquals(dp(130), lp().height);
        assertEquals(0, lp().x);
        assertEquals(sh - dp(130), lp().y);
        app.call("PromptTools", "hide", "{}");
        app.idle();

        prefs.edit().putInt("orient", 1).putInt("w", 500).commit();   // saved in landscape
        show("{\"text\":\"t\"}");
        assertEquals(Math.round(sw * 0.92f), lp().width);
    }

    @Test
    public void orientationFollowsTheSensorOnlyAfterAStableReport() throws Exception {
        show("{\"text\":\"t\"}");
        FrameLayout content = AppHost.field(tools, "contentHost");
        android.view.OrientationEventListener sensor = AppHost.field(tools, "orientListener");
        sensor.onOrientationChanged(90);
        app.idle();
        sensor.onOrientationChanged(92);
        app.idle();
        assertEquals(0f, content.getRotation(), 0f);      // not stable for 350 ms yet
        AppHost.sleep(400);
        sensor.onOrientationChanged(88);
        app.idle();
        assertEquals(270f, content.getRotation(), 0f);
    }

    @Test
    public void micPermissionIsAskedWithTheOverlayHiddenAndAnswered() throws Exception {
        show("{\"text\":\"t\"}");
        app.controller.windowFocusChanged(true);
        assertEquals("prompt", app.call("PromptTools", "micPermState", "{}").getJSONObject("data").getString("microphone"));

        String id = app.send("PromptTools", "requestMic", "{}");
        app.await(() -> shadowOf(app.activity).getLastRequestedPermission() != null, 5000, "permission request");
        assertEquals(PromptToolsPlugin.REQ_MIC, shadowOf(app.activity).getLastRequestedPermission().requestCode);
        assertEquals(View.GONE, root().getVisibility());
        app.answerPermissionDialog(PromptToolsPlugin.micPermissions(), true);
        app.advance(2000);   // answered once the main page is back in view
        JSONObject r = app.awaitAnswer(id, a -> true, 5000);
        assertEquals("granted", r.optJSONObject("data").optString("microphone"));
        assertEquals(View.VISIBLE, root().getVisibility());
        assertEquals("granted", app.call("PromptTools", "micPermState", "{}").getJSONObject("data").getString("microphone"));
    }

    @Test
    public void aRefusedOrUnansweredAskIsDeniedAndTheFloatAsksThroughTheProxy() throws Exception {
        show("{\"text\":\"t\"}");
        app.controller.windowFocusChanged(true);
        String id = app.send("PromptTools", "requestMic", "{}");
        app.await(() -> shadowOf(app.activity).getLastRequestedPermission() != null, 5000, "permission request");
        app.answerPermissionDialog(PromptToolsPlugin.micPermissions(), false);
        assertEquals("denied", app.awaitAnswer(id, a -> true, 5000).getJSONObject("data").getString("microphone"));
        assertEquals("denied", app.call("PromptTools", "micPermState", "{}").getJSONObject("data").getString("microphone"));

        // No answer from the system dialog: the ask times out after 25 s with the current state.
        String late = app.send("PromptTools", "requestMic", "{}");
        app.await(() -> View.GONE == root().getVisibility(), 5000, "overlay hidden");
        app.advance(25_100);
        assertEquals("denied", app.awaitAnswer(late, a -> true, 5000).getJSONObject("data").getString("microphone"));
        assertEquals(View.VISIBLE, root().getVisibility());

        // The float page asks through the proxy activity, which reports back.
        shadowOf(app.activity).clearNextStartedActivities();
        shell("requestMic");
        assertEquals(View.GONE, root().getVisibility());
        Intent proxy = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(PermProxyActivity.class.getName(), proxy.getComponent().getClassName());
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        PermProxyActivity asked = Robolectric.buildActivity(PermProxyActivity.class, proxy).setup().get();
        app.idle();
        assertTrue(asked.isFinishing());
        assertEquals(View.VISIBLE, root().getVisibility());
    }

    @Test
    public void overlayMicServiceRunsInTheForegroundAndItsActionClosesTheWindow() {
        show("{\"text\":\"t\"}");
        Intent started = null;
        for (Intent i : shadowOf(app.activity).getAllStartedServices()) {
            if (OverlayMicService.class.getName().equals(i.getComponent().getClassName())) started = i;
        }
        assertNotNull(started);
        ServiceController<OverlayMicService> service = Robolectric.buildService(OverlayMicService.class, started).create().startCommand(0, 1);
        assertTrue(OverlayMicService.up());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotification().actions.length);

        View shown = root();
        service.withIntent(new Intent(app.activity, OverlayMicService.class).setAction(OverlayMicService.ACTION_CLOSE)).startCommand(0, 2);
        app.idle();
        assertFalse(windows().contains(shown));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(OverlayMicService.up());
    }
}
