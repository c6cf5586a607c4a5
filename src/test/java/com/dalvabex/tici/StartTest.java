package com.dalvabex.tici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsWithBridgePluginsAndSplash() throws Exception {
        AppHost app = AppHost.start();
        assertEquals("splashBg", app.activity.getResources().getResourceEntryName(R.color.splashBg));
        assertTrue(app.activity.getBridge().getPlugin("SpeechRecognition") != null);
        assertTrue(app.activity.getBridge().getPlugin("PromptTools") != null);
        assertTrue(app.activity.getBridge().getPlugin("Alipay") != null);
        ColorDrawable bg = (ColorDrawable) app.activity.getWindow().getDecorView().getBackground();
        assertEquals(app.activity.getColor(R.color.splashBg), bg.getColor());
        JSONObject r = app.call("PromptTools", "openExternal", "{\"url\":\"ftp://x\"}");
        assertEquals("bad-scheme", r.getJSONObject("error").getString("message"));
    }
}
