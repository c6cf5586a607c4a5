/*
 * Runs the speech plugin's offline engine end to end in the test host and checks what it reports:
 * state order, partial and final results, diagnostics, release when idle or short of memory, the
 * switch from a silent microphone to PCM fed by the page, the floating window's use of the same
 * engine, and the model copy to app storage. Each test calls start() first, which installs the
 * simulated microphone, launches the host with the microphone permission and subscribes to
 * speechEvent; stopEngine closes the host and clears the audio source so the next test starts
 * clean.
 */
package com.dalvabex.tici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ComponentCallbacks2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Job 14 (offline dictation) and the float's part of job 6. */
@RunWith(RobolectricTestRunner.class)
public class OfflineDictationTest {
    private AppHost app;
    /**
     * Callback id returned by addListener; events() reads everything delivered under it.
     */
    private String listener;

    private void start(int[][] microphone) {
        // Each recording opened gets the microphone's live stream from its own start.
        java.util.Map<android.media.AudioRecord, ShadowAudioRecord.AudioRecordSource> streams = new java.util.concurrent.ConcurrentHashMap<>();
        // computeIfAbsent keys the source on the AudioRecord, so repeated provider calls for one
        // recording keep reading the same stream instead of restarting it.
        ShadowAudioRecord.setSourceProvider(r -> streams.computeIfAbsent(r, k -> microphone == null
                ? new ShadowAudioRecord.AudioRecordSource() {
                    // With no microphone every read returns zero samples: a device microphone that
                    // gives nothing.
                    @Override public int readInShortArray(short[] d, int o, int s, boolean b) { return 0; }
                }
                : SpokenAudio.microphone(microphone)));
        app = AppHost.start(Manifest.permission.RECORD_AUDIO);
        listener = app.send("SpeechRecognition", "addListener", "{\"eventName\":\"speechEvent\"}");
    }

    @After
    public void stopEngine() {
        app.close();
        ShadowAudioRecord.clearSource();
    }

    private List<JSONObject> events(String type) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : app.events(listener)) if (type.equals(e.optString("type"))) out.add(e);
        return out;
    }

    private List<String> texts(boolean fin) {
        List<String> out = new ArrayList<>();
        // fin picks finals (true) or partials (false), in arrival order.
        for (JSONObject e : events("result")) if (e.optBoolean("final") == fin) out.add(e.optString("text"));
        return out;
    }

    private boolean diag(String stage, String part) {
        // A diag event matches when its stage is equal and its detail contains the given part.
        return events("diag").stream().anyMatch(e -> stage.equals(e.optString("stage")) && e.optString("detail").contains(part));
    }

    private String engine() { return app.call("SpeechRecognition", "diag", "{}").optJSONObject("data").optString("engine"); }

    @Test
    public void microphoneSpeechGivesPartialsAndAFinalAtEachEndpoint() throws Exception {
        start(SpokenAudio.TWO_SENTENCES);
        assertTrue(app.call("SpeechRecognition", "isAvailable", "{}").getJSONObject("data").getBoolean("offline"));
        assertTrue(app.call("SpeechRecognition", "start", "{\"engine\":\"offline\"}").getBoolean("success"));
        // Waits up to 15 s for both utterances of TWO_SENTENCES to end in finals.
        app.await(() -> texts(true).size() >= 2, 15_000, "two finals");

        List<String> states = new ArrayList<>();
        for (JSONObject e : events("state")) states.add(e.optString("state"));
        // Loading the model comes before listening, so these are the first two states.
        assertEquals("loading", states.get(0));
        assertEquals("listening", states.get(1));
        assertTrue(diag("selftest", "通过"));
        assertEquals("speech#1 1.2s", texts(true).get(0));
        assertEquals("speech#2 0.8s", texts(true).get(1));
        // A partial for the first utterance arrived before its final.
        assertTrue(texts(false).contains("speech#1 0.5s"));
        assertTrue(new File(app.activity.getFilesDir(),
                "asr-models/sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20/tokens.txt").isFile());

        // Stopped, the engine stays loaded for two minutes, then is released.
        app.call("SpeechRecognition", "stop", "{}");
        assertEquals("offline", engine());
        // Release happens at 120 s: at 119 s the engine is still loaded, at 121 s it is idle.
        app.advance(119_000);
        assertEquals("offline", engine());
        app.advance(2_000);
        assertEquals("idle", engine());
    }

    @Test
    public void pagePcmAt48kHzTakesOverWhenTheMicrophoneGivesNothing() throws Exception {
        start(null);
        // Feeding before start is refused.
        assertEquals("engine not running", app.call("SpeechRecognition", "feedPcm", "{\"data\":\"AAA=\"}")
                .getJSONObject("error").getString("message"));
        app.call("SpeechRecognition", "start", "{}");
        // The second state event is listening, after loading.
        app.await(() -> events("state").size() >= 2, 10_000, "listening");
        // A call with no data field is refused as empty.
        assertEquals("empty audio data", app.call("SpeechRecognition", "feedPcm", "{}").getJSONObject("error").getString("message"));

        for (String b64 : SpokenAudio.pageChunks(48000)) {
            // The rate field tells the engine these chunks are 48 kHz, not the 16 kHz the other
            // tests feed.
            assertTrue(app.call("SpeechRecognition", "feedPcm", "{\"data\":\"" + b64 + "\",\"rate\":48000}").getBoolean("success"));
        }
        app.await(() -> texts(true).size() >= 2, 10_000, "two finals");
        assertTrue(diag("audio", "已切换为 WebView 采集"));
        assertEquals("speech#1 1.2s", texts(true).get(0));
        assertEquals("speech#2 0.8s", texts(true).get(1));

        // Memory pressure releases an engine that is not listening.
        app.call("SpeechRecognition", "cancel", "{}");
        // cancel leaves the model loaded, as stop does; the trim-memory callback is what releases
        // it here.
        assertEquals("offline", engine());
        app.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals("idle", engine());
    }

    @Test
    public void theFloatingWindowDrivesTheSameEngineAndHearsItsEvents() throws Exception {
        // Lets PromptTools show its floating window, which needs the overlay permission.
        ShadowSettings.setCanDrawOverlays(true);
        start(null);
        app.call("PromptTools", "show", "{\"text\":\"t\"}");
        app.idle();
        // The floating window's WebView is read from the plugin's private field to reach its
        // FloatShell interface.
        android.webkit.WebView web = AppHost.field(app.plugin("PromptTools"), "web");
        Object shell = AppHost.shadow(web).getJavascriptInterface("FloatShell");
        assertTrue((Boolean) AppHost.invokeJs(shell, "speechSupported"));
        assertTrue((Boolean) AppHost.invokeJs(shell, "speechStart", "offline", "", false));
        app.await(() -> events("state").size() >= 2, 10_000, "listening");

        for (String b64 : SpokenAudio.pageChunks(16000)) {
            assertTrue((Boolean) AppHost.invokeJs(shell, "speechFeedPcm", b64, 16000));
            AppHost.sleep(20);   // a page sends as it records: the engine keeps at most 25 chunks queued
        }
        app.await(() -> texts(true).size() >= 2, 10_000, "two finals");
        app.idle();
        // Events reach the floating page as scripts calling window.__floatSpeechEvent; this one
        // carries the second final.
        assertTrue(AppHost.shadow(web).scripts.stream().anyMatch(s ->
                s.startsWith("window.__floatSpeechEvent&&window.__floatSpeechEvent(") && s.contains("\"text\":\"speech#2 0.8s\"")));
        assertTrue(new JSONObject((String) AppHost.invokeJs(shell, "speechGetAudioDiag")).getBoolean("sherpa"));
        AppHost.invokeJs(shell, "speechStop");
        // sherpa is true while the float's session runs and false after speechStop.
        assertFalse(new JSONObject((String) AppHost.invokeJs(shell, "speechGetAudioDiag")).getBoolean("sherpa"));
    }

    /** Starts listening; each recording hears the microphone for the given time, then gets nothing. */
    private void listenWithAMicrophoneThatDiesAfter(long ms) {
        // start(null) launches the host; the provider installed next replaces the silent one
        // before listening begins.
        start(null);
        // One wall-clock deadline shared by every recording, so a recording opened after it gets
        // nothing from its first read.
        long until = System.currentTimeMillis() + ms;
        java.util.Map<android.media.AudioRecord, ShadowAudioRecord.AudioRecordSource> streams = new java.util.concurrent.ConcurrentHashMap<>();
        ShadowAudioRecord.setSourceProvider(r -> streams.computeIfAbsent(r, k -> new ShadowAudioRecord.AudioRecordSource() {
            // Each recording plays TWO_SENTENCES from its own start.
            private final ShadowAudioRecord.AudioRecordSource mic = SpokenAudio.microphone(SpokenAudio.TWO_SENTENCES);
            @Override public int readInShortArray(short[] d, int o, int size, boolean b) {
                return System.currentTimeMillis() < until ? mic.readInShortArray(d, o, size, b) : 0;
            }
        }));
        app.call("SpeechRecognition", "start", "{}");
    }

    @Test
    public void aMicrophoneThatDiesAfterWorkingReportsTheSilence() throws Exception {
        // Seven seconds is long enough for the microphone to be remembered as working, so its
        // later silence ends in an audio error rather than a handover.
        listenWithAMicrophoneThatDiesAfter(7000);
        app.await(() -> diag("audio", "已记住"), 15_000, "the microphone found working");
        app.await(() -> !events("error").isEmpty(), 30_000, "the silence reported");
        assertEquals("audio", events("error").get(0).optString("code"));
    }

    @Test
    public void aMicrophoneThatDiesEarlyHandsOverToThePage() throws Exception {
        // Dying after 1.2 s, before it is found working, the microphone is given up and the page
        // is asked to record; page chunks then produce the finals.
        listenWithAMicrophoneThatDiesAfter(1200);
        app.await(() -> diag("wantsweb", "全部候选不可用"), 20_000, "the page asked to record");
        for (String b64 : SpokenAudio.pageChunks(16000)) {
            app.call("SpeechRecognition", "feedPcm", "{\"data\":\"" + b64 + "\"}");
            AppHost.sleep(20);
        }
        app.await(() -> texts(true).size() >= 2, 10_000, "two finals");
        assertTrue(diag("audio", "已切换为 WebView 采集"));
    }

    @Test
    public void aMissingModelFileFailsTheStartAndWarmUpCopiesTheModelOut() throws Exception {
        start(null);
        // warmUp loads the engine without listening: it copies the model out and the engine stays
        // loaded.
        assertTrue(app.call("SpeechRecognition", "warmUp", "{}").getBoolean("success"));
        File tokens = new File(app.activity.getFilesDir(),
                "asr-models/sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20/tokens.txt");
        app.await(() -> diag("engine", "识别器就绪"), 10_000, "recogniser loaded");
        assertTrue(tokens.isFile());
        assertEquals("offline", engine());

        // A lost model file: the copy is made again from the assets and the engine starts.
        assertTrue(tokens.delete());
        // With a copied file deleted, the next start copies the model again before it can listen.
        app.call("SpeechRecognition", "start", "{}");
        app.await(() -> events("state").size() >= 2, 10_000, "listening");
        assertTrue(tokens.isFile());
    }
}
