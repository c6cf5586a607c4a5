/*
 * Robolectric tests that start the app through AppHost on a fixed 411×891 dp, 420 dpi screen and
 * check what the page meets first: the bridge plugins, the splash colours and their fade, the
 * liveness interface, safe-area and keyboard insets, and payment answers. Each test builds its own
 * host. app.advance moves the clock so timed steps run, and app.call sends one plugin method with
 * JSON options and returns its JSON answer.
 */
package com.dalvabex.tici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 1 (start) and the bridge as the page reaches it; job 16 (payment). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-420dpi")
public class StartTest {
    @Test
    public void startsWithBridgePluginsSplashAndLiveness() throws Exception {
        AppHost app = AppHost.start();
        assertEquals("splashBg", app.activity.getResources().getResourceEntryName(R.color.splashBg));
        for (String id : new String[]{"SpeechRecognition", "PromptTools", "Alipay"}) {
            assertNotNull(id, app.activity.getBridge().getPlugin(id));
        }
        // The test keeps this drawable and reads it again after the fade, so it relies on the fade
        // recolouring this same drawable rather than replacing it.
        ColorDrawable bg = (ColorDrawable) app.activity.getWindow().getDecorView().getBackground();
        assertEquals(app.activity.getColor(R.color.splashBg), bg.getColor());
        assertEquals(app.activity.getColor(R.color.splashBg), AppHost.shadow(app.webView).getBackgroundColor());

        // The 3 s fallback hands the page the splash and fades the window to pageBg.
        app.advance(3100);
        // 3100 ms is just past the 3 s fallback. The script is guarded with &&, so a page that has
        // no handoff hook raises no error.
        assertTrue(app.jsContains("window.__splashHandoff&&window.__splashHandoff()"));
        // The 500 ms that follow let the fade finish, and both the window and the web view must
        // end on pageBg.
        app.advance(500);
        assertEquals(app.activity.getColor(R.color.pageBg), bg.getColor());
        assertEquals(app.activity.getColor(R.color.pageBg), AppHost.shadow(app.webView).getBackgroundColor());

        Object liveness = AppHost.shadow(app.webView).getJavascriptInterface("TiciLiveness");
        // Clearing the shared timestamp first means that any positive value afterwards can only
        // come from this touch call.
        MainActivity.JS_TOUCH_AT.set(0);
        liveness.getClass().getMethod("touch").invoke(liveness);
        assertTrue(MainActivity.JS_TOUCH_AT.get() > 0);
        // A back press records lastNativeBackWallAt, and lastBackAt must hand that same value to
        // the page.
        app.activity.onBackPressed();
        assertEquals(MainActivity.lastNativeBackWallAt, liveness.getClass().getMethod("lastBackAt").invoke(liveness));

        // A refused scheme comes back as an error object whose message is bad-scheme, not as a
        // thrown exception.
        JSONObject r = app.call("PromptTools", "openExternal", "{\"url\":\"ftp://x\"}");
        assertEquals("bad-scheme", r.getJSONObject("error").getString("message"));
    }

    @Test
    public void thePageCanEndTheSplashAtOnce() {
        AppHost app = AppHost.start();
        // splashOut ends the splash without waiting for the 3 s fallback, so 500 ms covers only
        // the fade.
        app.call("PromptTools", "splashOut", "{}");
        app.advance(500);
        ColorDrawable bg = (ColorDrawable) app.activity.getWindow().getDecorView().getBackground();
        assertEquals(app.activity.getColor(R.color.pageBg), bg.getColor());
    }

    @Test
    public void safeAreaIsInjectedAndKeyboardShrinksTheWebView() {
        AppHost app = AppHost.start();
        int rootH = app.webView.getRootView().getHeight();
        assertTrue(rootH > 0);
        // Bars of 72 px at the top and 126 px at the bottom, at 420 dpi (2.625 px per dp), reach
        // the page as 27px and 48px CSS variables: 72 / 2.625 is about 27.4, and 126 / 2.625 is
        // 48.
        ViewCompat.dispatchApplyWindowInsets(app.webView, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 72, 0, 126)).build());
        // Each dispatch appends a script, so only the newest one is checked.
        String js = app.js().get(app.js().size() - 1);
        assertTrue(js, js.contains("'--safe-t','27px'") && js.contains("'--safe-b','48px'"));

        // With the keyboard shown, its 926 px bottom inset overlaps the 126 px bar, so the web
        // view gets an explicit height 800 px (926 − 126) below the root height.
        ViewCompat.dispatchApplyWindowInsets(app.webView, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 72, 0, 126))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 926))
                .setVisible(WindowInsetsCompat.Type.ime(), true).build());
        assertEquals(rootH - 800, app.webView.getLayoutParams().height);
        // Hiding the keyboard must put the height back to MATCH_PARENT.
        ViewCompat.dispatchApplyWindowInsets(app.webView, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 72, 0, 126)).build());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, app.webView.getLayoutParams().height);

        // A new page load gets the last safe area again.
        long before = app.js().stream().filter(s -> s.contains("--safe-t")).count();
        // onPageFinished is called directly, as a new load would call it. idle runs the posted
        // script, and exactly one more safe-area script must appear.
        app.activity.getBridge().getWebViewClient().onPageFinished(app.webView, "https://localhost/");
        app.idle();
        assertEquals(before + 1, app.js().stream().filter(s -> s.contains("--safe-t")).count());
    }

    @Test
    public void paymentAnswersUnpaidAndRejectsABadOrder() throws Exception {
        AppHost app = AppHost.start();
        // The pay call reports success even though nothing is paid: PayTask.payV2 answers
        // resultStatus 6001, and the plugin passes that status through in data.
        JSONObject paid = app.call("Alipay", "pay", "{\"orderStr\":\"app_id=1&biz_content=order-0001\"}");
        assertTrue(paid.toString(), paid.getBoolean("success"));
        assertEquals("6001", paid.getJSONObject("data").getString("resultStatus"));
        // An order string the plugin rejects fails with BAD_ORDER instead of a result status.
        JSONObject bad = app.call("Alipay", "pay", "{\"orderStr\":\"short\"}");
        assertEquals("BAD_ORDER", bad.getJSONObject("error").getString("message"));
    }
}
