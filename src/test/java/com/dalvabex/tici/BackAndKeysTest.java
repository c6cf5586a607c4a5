package com.dalvabex.tici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/** Job 3 (back key) and job 4 (key capture). */
@RunWith(RobolectricTestRunner.class)
public class BackAndKeysTest {
    private AppHost app;

    @Before
    public void start() {
        app = AppHost.start();
        app.call("PromptTools", "setBackRoot", "{\"root\":false}");
        app.call("PromptTools", "setKeyCapture", "{\"on\":false}");
    }

    private long count(String part) { return app.js().stream().filter(s -> s.contains(part)).count(); }

    private boolean key(int action, int code, int deviceId) {
        long now = SystemClock.uptimeMillis();
        return app.activity.dispatchKeyEvent(new KeyEvent(now, now, action, code, 0, 0, deviceId, 0));
    }

    /** A press held for holdMs on a device key. */
    private void press(int code, long holdMs) {
        assertTrue(key(KeyEvent.ACTION_DOWN, code, 3));
        app.advance(holdMs);
        assertTrue(key(KeyEvent.ACTION_UP, code, 3));
        app.idle();
    }

    private String lastRemoteKey() {
        String last = null;
        for (String s : app.js()) if (s.contains("window.__remoteKey({")) last = s;
        return last;
    }

    @Test
    public void backGoesToThePageOnceAndAtTheRootExitsOnASecondPressWithin4s() {
        app.activity.onBackPressed();
        app.advance(100);
        app.activity.onBackPressed();          // within 200 ms: the same press
        assertEquals(1, count("window.__nativeBack&&window.__nativeBack()"));
        app.advance(300);
        app.activity.onBackPressed();
        assertEquals(2, count("window.__nativeBack&&window.__nativeBack()"));

        app.call("PromptTools", "setBackRoot", "{\"root\":true}");
        app.advance(300);
        app.activity.onBackPressed();
        app.idle();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        app.advance(4500);
        app.activity.onBackPressed();          // too late: only the toast again
        app.idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(app.activity.isFinishing());
        app.advance(1000);
        app.activity.onBackPressed();
        app.idle();
        assertTrue(app.activity.isFinishing());
        assertEquals(2, count("window.__nativeBack&&window.__nativeBack()"));
    }

    @Test
    public void capturedKeysMapToCommandsAsShortLongAndMergedPresses() {
        app.call("PromptTools", "setKeyCapture", "{\"on\":true}");
        int[][] map = {
            {KeyEvent.KEYCODE_DPAD_UP}, {KeyEvent.KEYCODE_VOLUME_DOWN}, {KeyEvent.KEYCODE_DPAD_LEFT},
            {KeyEvent.KEYCODE_SPACE}, {KeyEvent.KEYCODE_ENTER}, {KeyEvent.KEYCODE_CAMERA}};
        String[] dirs = {"prev", "next", "font_down", "font_up", "dock", "play_pause"};
        for (int i = 0; i < map.length; i++) {
            press(map[i][0], 80);
            assertTrue(lastRemoteKey(), lastRemoteKey().contains("dir:'" + dirs[i] + "',long:false"));
            app.advance(500);
        }

        // Same-direction short presses within 400 ms of the previous release merge into the first.
        long before = count("dir:'prev',long:false");
        press(KeyEvent.KEYCODE_PAGE_UP, 50);
        app.advance(300);
        press(KeyEvent.KEYCODE_DPAD_UP, 50);
        app.advance(300);
        press(KeyEvent.KEYCODE_VOLUME_UP, 50);
        assertEquals(before + 1, count("dir:'prev',long:false"));
        app.advance(500);
        press(KeyEvent.KEYCODE_DPAD_UP, 50);
        assertEquals(before + 2, count("dir:'prev',long:false"));

        // A hold of 600 ms arms a long press, fired on release.
        app.advance(500);
        press(KeyEvent.KEYCODE_DPAD_DOWN, 700);
        assertTrue(app.jsContains("window.__remoteKeyArm&&window.__remoteKeyArm('next')"));
        assertTrue(lastRemoteKey().contains("dir:'next',long:true"));
    }

    @Test
    public void anExternalBackIsCapturedAVirtualOneGoesBackAndProbesRunWithCaptureOff() {
        app.call("PromptTools", "setKeyCapture", "{\"on\":true}");
        press(KeyEvent.KEYCODE_BACK, 50);
        assertTrue(lastRemoteKey().contains("dir:'font_down'"));
        assertEquals(0, count("__nativeBack()"));
        app.advance(500);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, -1);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, -1);
        app.idle();
        assertEquals(1, count("__nativeBack()"));

        app.call("PromptTools", "setKeyCapture", "{\"on\":false}");
        long keys = count("window.__remoteKey({");
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 3);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, 3);
        app.advance(700);
        assertEquals(keys, count("window.__remoteKey({"));
        assertTrue(app.jsContains("window.__keycheckFeed&&window.__keycheckFeed(19,' ↑',0,3,"));
        assertTrue(app.jsContains("window.__remoteDiag('N:19 ↓')"));

        long t = SystemClock.uptimeMillis();
        MotionEvent wheel = MotionEvent.obtain(t, t, MotionEvent.ACTION_SCROLL, 10, 10, 0);
        app.activity.dispatchGenericMotionEvent(wheel);
        assertTrue(app.jsContains("window.__keycheckFeedMouse('🖱️ 滚轮"));
    }

    @Test
    public void deviceNamesAreMadeSafeForASingleQuotedScriptString() throws Exception {
        Method jsStr = MainActivity.class.getDeclaredMethod("jsStr", String.class);
        jsStr.setAccessible(true);
        assertEquals("''", jsStr.invoke(null, (Object) null));
        assertEquals("''", jsStr.invoke(null, ""));
        assertEquals("'a1b2|Pad  K  x    '", jsStr.invoke(null, "a1b2|Pad \"K\" x'\\\n\r"));
    }
}
