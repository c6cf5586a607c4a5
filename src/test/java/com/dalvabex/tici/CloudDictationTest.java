package com.dalvabex.tici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

import standin.CloudAsrStandIn;

/** Job 15 (cloud dictation) against the stand-in service on 127.0.0.1, and the float's part of job 6. */
@RunWith(RobolectricTestRunner.class)
public class CloudDictationTest {
    private static final String KEY = "sk-test-key";
    private CloudAsrStandIn server;
    private AppHost app;
    private String listener;

    private void start(long noAudioMs, long maxTaskMs, String... granted) throws Exception {
        server = new CloudAsrStandIn(KEY, noAudioMs, maxTaskMs);
        System.setProperty("tici.asr.url", server.start(0));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] d, int o, int s, boolean b) { return 0; }
        });
        app = AppHost.start(granted);
        listener = app.send("SpeechRecognition", "addListener", "{\"eventName\":\"speechEvent\"}");
    }

    @After
    public void stop() throws Exception {
        app.close();
        server.close();
        ShadowAudioRecord.clearSource();
    }

    private List<JSONObject> events(String type) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : app.events(listener)) if (type.equals(e.optString("type"))) out.add(e);
        return out;
    }

    private List<String> finals() {
        List<String> out = new ArrayList<>();
        for (JSONObject e : events("result")) if (e.optBoolean("final")) out.add(e.optString("text"));
        return out;
    }

    private long diags(String part) {
        return events("diag").stream().filter(e -> e.optString("detail").contains(part)).count();
    }

    private void listening(int times) {
        app.await(() -> events("state").stream().filter(e -> "listening".equals(e.optString("state"))).count() >= times,
                10_000, "listening");
    }

    /** Sends the two sentences' 100 ms chunks {@code from} to {@code to}; paced: one answer at a time. */
    private void speak(String plugin, String method, int from, int to, boolean paced) {
        List<String> chunks = SpokenAudio.pageChunks(16000);
        for (String b64 : chunks.subList(from, Math.min(to, chunks.size()))) {
            String options = "{\"data\":\"" + b64 + "\"}";
            if (paced) app.call(plugin, method, options); else app.send(plugin, method, options);
            AppHost.sleep(3);   // a page sends as it records, not all at once
        }
    }

    private JSONObject audioMs() { return app.call("SpeechRecognition", "getAudioMs", "{}").optJSONObject("data"); }

    @Test
    public void speechSentToTheServiceComesBackAsPartialsAndFinals() throws Exception {
        start(10_000, 300_000, Manifest.permission.RECORD_AUDIO);
        assertEquals("cloud api key missing", app.call("SpeechRecognition", "cloudStart", "{\"apiKey\":\"  \"}")
                .getJSONObject("error").getString("message"));
        assertTrue(app.call("SpeechRecognition", "cloudStart", "{\"apiKey\":\"" + KEY + "\"}").getBoolean("success"));
        speak("SpeechRecognition", "cloudFeedPcm", 0, 10, false);   // held until task-started
        listening(1);
        speak("SpeechRecognition", "cloudFeedPcm", 10, 99, false);
        app.await(() -> finals().size() >= 2, 10_000, "two finals");
        assertEquals("loading", events("state").get(0).getString("state"));
        assertEquals("sentence#1 1.2s", finals().get(0));
        assertEquals("sentence#2 0.8s", finals().get(1));
        assertTrue(events("result").stream().anyMatch(e -> !e.optBoolean("final") && e.optLong("audioMs") > 0));

        app.await(() -> audioMs().optLong("ms") == 5100, 5000, "all audio counted");
        JSONObject ms = audioMs();
        assertTrue(ms.getBoolean("cloud") && ms.getBoolean("started"));
        assertEquals(0, ms.getInt("dropped"));
        assertFalse(app.call("SpeechRecognition", "getAudioDiag", "{}").getJSONObject("data").getBoolean("fellBack"));

        app.call("SpeechRecognition", "cloudStop", "{}");
        ms = audioMs();
        assertFalse(ms.getBoolean("cloud"));
        assertEquals(5100, ms.getLong("ms"));
    }

    @Test
    public void cloudStopClosesTheConnectionOfATaskTheServiceReclaimedWhilePaused() throws Exception {
        start(1000, 300_000, Manifest.permission.RECORD_AUDIO);
        app.call("SpeechRecognition", "cloudStart", "{\"apiKey\":\"" + KEY + "\"}");
        listening(1);
        app.call("SpeechRecognition", "stop", "{}");        // paused: the cloud session stays open
        app.await(() -> diags("闲置任务被服务端回收") == 1, 5000, "idle task reclaimed");
        app.call("SpeechRecognition", "cloudStop", "{}");
        app.await(() -> server.closes() == 1, 5000, "the connection closed");
    }

    @Test
    public void preRollIsCappedAtThreeSecondsAndABackedUpSendQueueDropsFrames() throws Exception {
        start(10_000, 300_000);
        java.util.concurrent.atomic.AtomicBoolean ready = new java.util.concurrent.atomic.AtomicBoolean();
        CloudAsrClient client = new CloudAsrClient(KEY, new CloudAsrClient.Callback() {
            @Override public void onReady() { ready.set(true); }
            @Override public void onPartial(String text) {}
            @Override public void onFinal(String text) {}
            @Override public void onError(String kind, String msg) {}
            @Override public void onDiag(String stage, String msg) {}
            @Override public boolean isRecording() { return true; }
        });
        client.start();
        for (int i = 0; i < 40; i++) assertTrue(client.sendAudio(new byte[3200]));   // 4 s before task-started
        app.await(ready::get, 5000, "task-started");
        assertEquals(3000, client.getAudioMs());                                     // only the last 3 s went out
        for (int i = 0; i < 400; i++) client.sendAudio(new byte[3200]);
        assertTrue(client.getDroppedFrames() > 0);
        assertEquals(3000 + (400 - client.getDroppedFrames()) * 100, client.getAudioMs());
        client.close();
    }

    @Test
    public void aWrongKeyFallsBackToOfflineOnceAndNoMicrophoneIsNotAllowed() throws Exception {
        start(10_000, 300_000, Manifest.permission.RECORD_AUDIO);
        app.call("SpeechRecognition", "cloudStart", "{\"apiKey\":\"sk-wrong\"}");
        app.await(() -> diags("云端识别不可用（no-key），已降级离线识别") == 1, 10_000, "fallback");
        listening(1);
        assertTrue(app.call("SpeechRecognition", "getAudioDiag", "{}").getJSONObject("data").getBoolean("fellBack"));
        speak("SpeechRecognition", "feedPcm", 0, 99, true);
        app.await(() -> finals().size() >= 2, 10_000, "offline finals");
        assertEquals("speech#1 1.2s", finals().get(0));

        shadowOfApp().denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("microphone permission not granted", app.call("SpeechRecognition", "cloudStart",
                "{\"apiKey\":\"" + KEY + "\"}").getJSONObject("error").getString("message"));
        app.idle();
        assertTrue(events("error").stream().anyMatch(e -> "not-allowed".equals(e.optString("code"))));
    }

    private org.robolectric.shadows.ShadowApplication shadowOfApp() {
        return org.robolectric.Shadows.shadowOf(app.activity.getApplication());
    }

    @Test
    public void noSpeechRebuildsTheTaskEightTimesThenFallsBackAndASecondErrorIsReported() throws Exception {
        start(150, 300_000, Manifest.permission.RECORD_AUDIO);
        app.call("SpeechRecognition", "cloudStart", "{\"apiKey\":\"" + KEY + "\"}");
        app.await(() -> diags("云端识别不可用（failed），已降级离线识别") == 1, 15_000, "fallback after the rebuilds");
        assertEquals(8, diags("自动重建识别任务继续监听"));
        assertEquals(9, server.connections());
        assertTrue(events("error").isEmpty());

        app.call("SpeechRecognition", "cloudFeedPcm", "{\"data\":\"AAAAAA==\"}");   // the service refuses it
        app.await(() -> !events("error").isEmpty(), 5000, "second error");
        assertEquals("failed", events("error").get(0).getString("code"));
    }

    @Test
    public void tasksTheServiceEndsAreRebuiltFourTimesAMinuteAndAWarmConnectionTakesOver() throws Exception {
        start(10_000, 400, Manifest.permission.RECORD_AUDIO);
        app.call("SpeechRecognition", "cloudStart", "{\"apiKey\":\"" + KEY + "\"}");
        app.await(() -> diags("云端识别不可用（closed），已降级离线识别") == 1, 15_000, "fallback after four rebuilds");
        assertEquals(4, diags("任务被服务端回收，静默重建"));
        assertEquals(5, server.connections());
    }

    @Test
    public void anAgedTaskOpensAWarmConnectionThatTakesOverWhenTheTaskEnds() throws Exception {
        start(10_000, 2500, Manifest.permission.RECORD_AUDIO);
        app.call("SpeechRecognition", "cloudStart", "{\"apiKey\":\"" + KEY + "\"}");
        listening(1);
        app.pageAlive();
        app.advance(41_000);                                // the task is now older than WARM_AFTER_MS
        speak("SpeechRecognition", "cloudFeedPcm", 0, 99, false);
        app.await(() -> diags("热备连接就绪") == 1, 5000, "warm standby");
        app.await(() -> diags("热备接管") == 1, 5000, "takeover");
        assertEquals(2, server.connections());
        assertEquals(0, diags("静默重建"));
    }

    @Test
    public void theFloatingWindowWarmsUpStartsFeedsAndStopsTheCloudClient() throws Exception {
        start(300, 300_000, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        app.call("PromptTools", "show", "{\"text\":\"t\"}");
        app.idle();
        android.webkit.WebView web = AppHost.field(app.plugin("PromptTools"), "web");
        Object shell = AppHost.shadow(web).getJavascriptInterface("FloatShell");
        AppHost.invokeJs(shell, "speechWarmUp", KEY);        // a prewarmed idle task is closed quietly
        app.await(() -> diags("闲置任务被服务端回收") == 1, 5000, "idle task closed");
        assertTrue(events("error").isEmpty());

        assertTrue((Boolean) AppHost.invokeJs(shell, "speechStart", "cloud", KEY, false));
        listening(2);
        for (String b64 : SpokenAudio.pageChunks(16000)) {
            assertTrue((Boolean) AppHost.invokeJs(shell, "speechFeedPcm", b64, 16000));
            AppHost.sleep(3);
        }
        app.await(() -> finals().size() >= 2, 10_000, "two finals");
        app.idle();
        app.await(() -> AppHost.shadow(web).scripts.stream().anyMatch(s -> s.contains("\"text\":\"sentence#2 0.8s\"")),
                5000, "the float page hears the results");
        assertTrue(new JSONObject((String) AppHost.invokeJs(shell, "speechGetAudioDiag")).getBoolean("cloud"));
        AppHost.invokeJs(shell, "speechStop");
        assertEquals(5100L, AppHost.invokeJs(shell, "speechGetAudioMs"));
        assertFalse(new JSONObject((String) AppHost.invokeJs(shell, "speechGetAudioDiag")).getBoolean("cloud"));
    }
}
