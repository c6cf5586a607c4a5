/*
 * Checks the speech plugin's status calls and its system dictation, run against Robolectric's
 * package manager and SpeechRecognizer shadows. start() registers a recognition service so the
 * system engine counts as available, then subscribes to speechEvent. Status tests read isAvailable
 * and diag, including the crash and life logs; dictation tests drive the latest recognizer's
 * callbacks and count how often listening began through the diag detail 系统识别已启动, which is how
 * restarts are observed.
 */
package com.dalvabex.tici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 12 (speech status) and job 13 (system dictation). */
@RunWith(RobolectricTestRunner.class)
public class SpeechStatusAndSystemTest {
    private AppHost app;
    private String listener;

    private void start(String... granted) {
        app = AppHost.start(granted);
        // A service answering the RecognitionService intent is what lets isAvailable report system
        // recognition here.
        ComponentName service = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
        shadowOf(app.activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        listener = app.send("SpeechRecognition", "addListener", "{\"eventName\":\"speechEvent\"}");
    }

    private List<String> seen(String type, String key) {
        List<String> out = new ArrayList<>();
        // Runs posted main-thread work first so events still queued are counted.
        app.idle();
        for (JSONObject e : app.events(listener)) if (type.equals(e.optString("type"))) out.add(e.optString(key));
        return out;
    }

    /**
     * One candidate under RESULTS_RECOGNITION, the shape the recognizer's result callbacks
     * deliver.
     */
    private static Bundle said(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return b;
    }

    /**
     * Always the most recently created recognizer.
     */
    private ShadowSpeechRecognizer recognizer() { return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()); }

    private long listens() { return seen("diag", "detail").stream().filter("系统识别已启动"::equals).count(); }

    /** Starts system dictation; the plugin answers first, then starts listening on the main thread. */
    private void startSystem(String options) throws Exception {
        // Waiting for the count to pass its value before the call keeps an earlier session's diag
        // events from satisfying the wait.
        long before = listens();
        assertTrue(app.call("SpeechRecognition", "start", options).getBoolean("success"));
        app.await(() -> listens() > before, 5000, "system listening");
    }

    @Test
    public void statusReportsEnginesMemoryAndTheCrashAndLifeLogs() throws Exception {
        start();
        JSONObject avail = app.call("SpeechRecognition", "isAvailable", "{}").getJSONObject("data");
        assertTrue(avail.getBoolean("system"));
        assertTrue(avail.getBoolean("offline"));
        // With both engines available, the engine reported is system.
        assertEquals("system", avail.getString("engine"));

        // An uncaught exception on another thread; the diag call afterwards must show its message
        // in the crash log.
        Thread crashing = new Thread(() -> { throw new IllegalStateException("boom-in-worker"); }, "worker-x");
        crashing.start();
        crashing.join();
        JSONObject diag = app.call("SpeechRecognition", "diag", "{}").getJSONObject("data");
        assertEquals("idle", diag.getString("engine"));
        // An idle engine still reports memory, with a total.
        assertTrue(diag.getJSONObject("mem").has("total"));
        assertTrue(diag.getString("crash"), diag.getString("crash").contains("boom-in-worker"));
        assertTrue(diag.getString("life").contains("plugin load"));

        app.call("SpeechRecognition", "openSettings", "{}");
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // openSettings opens this app's details page, addressed by a package: URI.
        assertEquals("package:com.dalvabex.tici", settings.getDataString());
    }

    @Test
    public void crashLogKeepsTheLast300LinesAndLifeLogTheLast200() throws Exception {
        start();
        for (int i = 0; i < 230; i++) CrashReporter.log("line " + i);
        String[] life = CrashReporter.tailLife(1000).split("\n");
        assertEquals(200, life.length);
        assertTrue(life[199].endsWith("line 229"));
        // 80 uncaught crashes write more than 300 lines to the crash log, and exactly the last 300
        // remain.
        for (int i = 0; i < 80; i++) {
            Thread t = new Thread(() -> { throw new IllegalStateException("crash"); });
            t.start();
            t.join();
        }
        assertEquals(300, CrashReporter.tailCrash(1000).split("\n").length);
    }

    @Test
    public void requestPermissionResolvesWhenGrantedAndRejectsWhenRefused() throws Exception {
        start();
        // send does not wait: the request must be pending before the permission dialog is
        // answered, and its answer is awaited afterwards.
        String refused = app.send("SpeechRecognition", "requestPermission", "{}");
        app.answerPermissionDialog(new String[]{Manifest.permission.RECORD_AUDIO}, false);
        // A refusal rejects the call with this message; a grant resolves it.
        assertEquals("microphone permission denied",
                app.awaitAnswer(refused, a -> true, 5000).getJSONObject("error").getString("message"));
        String granted = app.send("SpeechRecognition", "requestPermission", "{}");
        app.answerPermissionDialog(new String[]{Manifest.permission.RECORD_AUDIO}, true);
        assertTrue(app.awaitAnswer(granted, a -> true, 5000).getBoolean("success"));
    }

    @Test
    public void systemDictationReportsResultsAndRestartsQuietlyUpToSixTimes() throws Exception {
        start(Manifest.permission.RECORD_AUDIO);
        startSystem("{\"engine\":\"system\",\"lang\":\"en-US\"}");
        Intent asked = recognizer().getLastRecognizerIntent();
        // The lang option reaches the recognizer as EXTRA_LANGUAGE, and partial results are
        // requested.
        assertEquals("en-US", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(asked.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));

        // Ready-for-speech yields a listening state; the partial and then the final are reported
        // in order with their final flags.
        recognizer().triggerOnReadyForSpeech(new Bundle());
        recognizer().triggerOnPartialResults(said("hello"));
        recognizer().triggerOnResults(said("hello world"));
        app.idle();
        assertTrue(seen("state", "state").contains("listening"));
        List<JSONObject> results = new ArrayList<>();
        for (JSONObject e : app.events(listener)) if ("result".equals(e.optString("type"))) results.add(e);
        assertEquals("hello", results.get(0).getString("text"));
        assertFalse(results.get(0).getBoolean("final"));
        assertEquals("hello world", results.get(1).getString("text"));
        assertTrue(results.get(1).getBoolean("final"));
        // 400 ms after a final the plugin has begun listening again: two starts in all.
        app.advance(400);
        assertEquals(2, listens());                       // listening again after a final result

        // Six no-match errors each restart listening without an error event: 2 + 6 = 8 starts.
        for (int i = 0; i < 6; i++) {
            recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
            app.advance(500);
        }
        assertEquals(8, listens());
        assertTrue(seen("error", "code").isEmpty());
        // The seventh in a row gives up with code failed and does not restart.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        app.advance(500);
        assertEquals(Arrays.asList("failed"), seen("error", "code"));
        assertEquals(8, listens());
    }

    @Test
    public void networkErrorsStopAtOnceStopEndsListeningAndNoMicrophoneIsNotAllowed() throws Exception {
        start(Manifest.permission.RECORD_AUDIO);
        startSystem("{\"engine\":\"system\"}");
        // A network error is reported at once as network, with no restart, so the count stays at
        // one.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        app.advance(500);
        assertEquals(Arrays.asList("network"), seen("error", "code"));
        assertEquals(1, listens());

        startSystem("{\"engine\":\"system\"}");
        // After stop, a result arriving late is still reported, but listening does not restart.
        app.call("SpeechRecognition", "stop", "{}");
        recognizer().triggerOnResults(said("last words"));
        app.advance(500);
        assertTrue(seen("result", "text").contains("last words"));
        assertEquals(2, listens());                       // no restart after stop

        startSystem("{\"engine\":\"system\"}");
        // A client error after cancel does not restart listening.
        app.call("SpeechRecognition", "cancel", "{}");
        recognizer().triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        app.advance(500);
        assertEquals(3, listens());

        // Once the permission is revoked, start rejects and an error event with code not-allowed
        // is also sent.
        shadowOf(app.activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        JSONObject r = app.call("SpeechRecognition", "start", "{\"engine\":\"system\"}");
        assertEquals("microphone permission not granted", r.getJSONObject("error").getString("message"));
        assertTrue(seen("error", "code").contains("not-allowed"));
    }
}
