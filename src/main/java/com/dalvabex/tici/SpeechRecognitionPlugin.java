/*
 * Provides speech recognition to a Capacitor web layer and to a floating-window caller through
 * three engines: Android's SpeechRecognizer, the bundled SherpaOnnxEngine and CloudAsrClient. The
 * volatile wantRunning flag ties them together. Start paths set it, stop paths clear it, and
 * restarts, engine callbacks and feed methods check it before acting. Every outcome becomes a
 * "speechEvent" JSON object that is posted to the main thread, delivered to web listeners and
 * mirrored to an optional float sink. The offline engine survives a stop and is released by a
 * two-minute idle timer, by memory pressure or on destroy. The static float* entry points reach
 * the instance through activeInstance, which load sets and handleOnDestroy clears.
 */
package com.dalvabex.tici;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.List;

/**
 * 原生语音识别插件。
 *   方法：isAvailable / start / stop / cancel / requestPermission / openSettings / feedPcm / cloudStart 等
 *   事件：notifyListeners("speechEvent", { type: 'state'|'result'|'error'|'diag', ... })
 *
 * 三种引擎：
 *  - 系统引擎：android.speech.SpeechRecognizer
 *  - 离线引擎：sherpa-onnx（见 SherpaOnnxEngine）
 *  - 云端引擎：CloudAsrClient，出错时本次会话降级离线一次
 *
 * start 未指定引擎或为 auto 时使用离线引擎。enginePref 为 auto 时，系统识别若 9 秒内无任何回调则切换离线引擎。
 * 系统识别的 no-speech/no-match 等可恢复错误静默重启，连续超过 6 次后上报 failed。
 */
@CapacitorPlugin(
        name = "SpeechRecognition",
        permissions = {
                @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
        }
)
public class SpeechRecognitionPlugin extends Plugin implements RecognitionListener {

    // Every notifyListeners call uses this single channel; listeners tell events apart by the
    // "type" field.
    private static final String EVENT = "speechEvent";
    /** 系统引擎超过该时长无任何回调，视为卡死，自动切换离线识别。 */
    private static final long SYSTEM_WATCHDOG_MS = 9000L;
    /** 可恢复错误（no-speech/no-match 等）静默重启的上限。 */
    private static final int MAX_SILENT_RETRIES = 6;

    // Bound to the main looper, so the watchdog, idle release, system restarts and all event
    // emission run on the UI thread even when engine callbacks arrive on worker threads.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Created lazily in startListening and reused across restart rounds; destroyRecognizer nulls
    // it so the next round builds a fresh one.
    private SpeechRecognizer recognizer;
    // Shared by the warm-up, start, feed, stop and release paths; null means the next warm-up or
    // startSherpa creates a new instance through buildSherpaEngine.
    private SherpaOnnxEngine sherpaEngine;
    // Non-null while a cloud session is open, whether recording or prewarm; floatFeedPcm sends
    // audio to the cloud whenever this is set.
    private CloudAsrClient cloudClient;
    private volatile long lastAudioMs = 0;        // 上次云端会话累计送帧时长（会话结束后仍可读）
    /** 期望处于「运行/重启监听」状态。 */
    private volatile boolean wantRunning = false;
    /** true 表示当前云端会话仅用于预热连接。 */
    private volatile boolean prewarmOnly = false;
    /** 系统引擎已收到过真实回调（就绪/开始说话/结果/部分结果）。收到过则之后再出错不自动切离线。 */
    private boolean sysGotSignal = false;
    /** 空闲释放延迟：停止后空闲满 2min 才释放离线引擎（预热云端会话一并关闭）。 */
    private static final long IDLE_RELEASE_MS = 120_000L;
    /** 当前活动语言。 */
    private String lang = "zh-CN";
    /** 引擎选择（如 auto / system / offline）。 */
    private String enginePref = "auto";
    /** 本次会话是否已从云端降级过（云端错误时回退离线，仅一次）。 */
    private boolean cloudFellBack = false;
    /** 连续静默重启计数，达上限后上报失败。 */
    private int silentRetries = 0;

    // Runs on the main handler SYSTEM_WATCHDOG_MS after being posted, and does nothing if the user
    // stopped, the system engine has given any signal, or the recognizer is already gone.
    private final Runnable systemWatchdog = () -> {
        if (!wantRunning || sysGotSignal || recognizer == null) return;
        emitDiag("switch", "系统识别 9s 无响应，切换到离线引擎");
        destroyRecognizer();
        wantRunning = false;
        startSherpa();
    };


    /** 空闲满 2min 后释放离线引擎；若当前只是预热云端会话，一并关闭。 */
    private void releaseIdleEngine() {
        if (wantRunning) return;  // 再次开麦了：不释放，复用引擎
        // The prewarm cloud session is closed here because closePrewarmCloud also removes this
        // task, so only one of the two ends it.
        if (prewarmOnly) closePrewarmCloud();
        // Any Throwable from the native release is swallowed; if release throws, the field keeps
        // its old value.
        try {
            if (sherpaEngine != null) {
                sherpaEngine.release();
                sherpaEngine = null;
                Log.i("SpeechRecognition", "idle engine released (2min)");
                CrashReporter.log("idle-release 空闲引擎已释放");
            }
        } catch (Throwable ignore) {}
    }

    // Removing before posting restarts the timer instead of stacking it: a stop at 0s and another
    // at 30s release at 150s, not at 120s.
    private void scheduleIdleRelease() {
        mainHandler.removeCallbacks(idleReleaseTask);
        mainHandler.postDelayed(idleReleaseTask, IDLE_RELEASE_MS);
    }
    private void cancelIdleRelease() { mainHandler.removeCallbacks(idleReleaseTask); }
    // Kept as one Runnable instance so that removeCallbacks can find and cancel the pending post.
    private final Runnable idleReleaseTask = this::releaseIdleEngine;

    /**
     * 预热离线模型（后台线程加载），完成后开始空闲释放计时。
     */
    @PluginMethod
    public void warmUp(PluginCall call) {
        // Without a bundled model there is nothing to load, so the call resolves immediately.
        if (!SherpaOnnxEngine.isBundled(getContext())) { call.resolve(); return; }
        if (sherpaEngine == null) sherpaEngine = buildSherpaEngine();
        // A local reference keeps the loader thread working on this instance even if the field is
        // later nulled by an idle release or an engine error.
        final SherpaOnnxEngine engine = sherpaEngine;
        // Resolves before loading, so the JS promise never waits for the model; failures show up
        // only in the log.
        call.resolve();
        CrashReporter.log("warmUp 预热开始");
        new Thread(() -> {
            try {
                engine.prepare();
                // The idle timer starts only after prepare succeeds, and it is posted so that
                // timer changes stay on the main thread.
                mainHandler.post(() -> scheduleIdleRelease());
                CrashReporter.log("warmUp 预热完成（模型已载入内存）");
            } catch (Throwable t) {
                Log.i("SpeechRecognitionPlugin", "warmUp failed: " + t);
                CrashReporter.log("warmUp 预热失败: " + t);
            }
        }, "sherpa-warmup").start();
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        // The reported engine prefers system when both exist; for example, system false and
        // offline true gives available true and engine "offline".
        boolean sysAvail = SpeechRecognizer.isRecognitionAvailable(getContext());
        boolean offlineAvail = SherpaOnnxEngine.isBundled(getContext());
        ret.put("available", sysAvail || offlineAvail);
        ret.put("engine", sysAvail ? "system" : (offlineAvail ? "offline" : "none"));
        ret.put("offline", offlineAvail);
        ret.put("system", sysAvail);
        call.resolve(ret);
    }

    /** 诊断：当前引擎/内存/最近崩溃与生命周期日志/渲染进程丢失次数。 */
    @PluginMethod
    public void diag(PluginCall call) {
        JSObject ret = new JSObject();
        // Reports "offline" whenever an instance exists, including one that is stopped and only
        // waiting for idle release.
        ret.put("engine", sherpaEngine != null ? "offline" : (recognizer != null ? "system" : "idle"));
        ret.put("snapshot", sherpaEngine != null ? sherpaEngine.snapshot() : "");
        try {
            android.app.ActivityManager am = (android.app.ActivityManager)
                    getContext().getSystemService(Context.ACTIVITY_SERVICE);
            android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
            if (am != null) {
                am.getMemoryInfo(mi);
                JSObject mem = new JSObject();
                // Byte counts become whole MiB by integer division; for example, 3221225472 bytes
                // becomes 3072.
                mem.put("avail", mi.availMem / (1024 * 1024));
                mem.put("total", mi.totalMem / (1024 * 1024));
                mem.put("threshold", mi.threshold / (1024 * 1024));
                mem.put("low", mi.lowMemory);
                ret.put("mem", mem);
            }
        } catch (Throwable ignore) {}
        ret.put("crash", CrashReporter.tailCrash(12));
        ret.put("life", CrashReporter.tailLife(16));
        // Guarded on its own so that a failure reading the MainActivity counter still returns the
        // rest of the result.
        try { ret.put("rendererGone", MainActivity.rendererGoneCount); } catch (Throwable ignore) {}
        call.resolve(ret);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // If permission is already granted, this resolves without a prompt; otherwise Capacitor
        // shows the request and routes the outcome by name to microphonePermsCallback.
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            call.resolve();
            return;
        }
        requestPermissionForAlias("microphone", call, "microphonePermsCallback");
    }

    /** 打开本应用系统设置页（用户拒绝麦克风后引导去这里开权限）。 */
    @PluginMethod
    public void openSettings(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package:" URI opens this app's own details page; NEW_TASK lets the launch
            // succeed from a non-Activity context.
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("无法打开系统设置: " + e.getMessage());
        }
    }

    @PermissionCallback
    private void microphonePermsCallback(PluginCall call) {
        // Re-reads the permission state after the dialog rather than relying on the request result
        // itself.
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            call.resolve();
        } else {
            call.reject("microphone permission denied");
        }
    }

    @PluginMethod
    public void start(PluginCall call) {
        // A missing or empty lang keeps the previous value, so the language persists across start
        // calls and also feeds buildIntent.
        String l = call.getString("lang");
        if (l != null && !l.isEmpty()) lang = l;
        String pref = call.getString("engine");
        // A missing, empty or "auto" engine becomes "offline", so only an explicit other value
        // such as "system" reaches the system path below.
        if (pref == null || pref.isEmpty() || "auto".equals(pref)) enginePref = "offline"; else enginePref = pref;
        Boolean far = call.getBoolean("far");
        // The far-mic flag is a static setting on SherpaOnnxEngine and is applied before any
        // engine starts.
        SherpaOnnxEngine.setFarMic(far != null && far);

        // 启动诊断：回传版本与机型。
        String verName = "?";
        int verCode = 0;
        try {
            android.content.pm.PackageInfo pi = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            verName = pi.versionName;
            // On API 28+ the long version code is cast to int; if the package lookup throws, the
            // diag shows "?" and 0.
            verCode = Build.VERSION.SDK_INT >= 28 ? (int) pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception ignore) {}
        emitDiag("app", "AI提词器 v" + verName + "（code " + verCode + "）");
        emitDiag("app", "设备 " + Build.MANUFACTURER + " " + Build.MODEL
                + " · Android " + Build.VERSION.RELEASE + " · SDK " + Build.VERSION.SDK_INT);

        // Permission is checked after the diagnostics, so the version and device diag events are
        // sent even when recording is refused.
        PermissionState perm = getPermissionState("microphone");
        if (perm != PermissionState.GRANTED) {
            emitError("not-allowed");
            call.reject("microphone permission not granted");
            return;
        }

        if ("offline".equals(enginePref)) {
            // Resolves before startSherpa, so offline start-up failures reach the caller only as
            // error events.
            call.resolve();
            startSherpa();
            return;
        }

        boolean sysAvail = SpeechRecognizer.isRecognitionAvailable(getContext());
        // With no system recognizer, the offline engine is used if bundled; otherwise the call
        // both emits unsupported and rejects.
        if (!sysAvail) {
            if (!SherpaOnnxEngine.isBundled(getContext())) {
                emitError("unsupported");
                call.reject("no speech engine available");
                return;
            }
            call.resolve();
            startSherpa();
            return;
        }

        // 系统识别
        wantRunning = true;
        silentRetries = 0;
        sysGotSignal = false;
        call.resolve();
        // Posted rather than called, so SpeechRecognizer is created and started on the main
        // thread.
        mainHandler.post(this::startListening);
        // Clears any watchdog left from an earlier start; a new one is armed only when enginePref
        // equals "auto".
        mainHandler.removeCallbacks(systemWatchdog);
        if ("auto".equals(enginePref)) mainHandler.postDelayed(systemWatchdog, SYSTEM_WATCHDOG_MS);
    }

    /** 构建离线引擎实例，回调统一转为插件事件。 */
    private SherpaOnnxEngine buildSherpaEngine() {
        // These callbacks may fire on engine threads; each one forwards to an emit method that
        // posts to the main thread.
        return new SherpaOnnxEngine(getContext(), new SherpaOnnxEngine.Callback() {
            @Override public void onPartial(String text) { emitResult(text, false); }
            @Override public void onFinal(String text) { emitResult(text, true); }
            @Override public void onError(String code) {
                // 引擎卡死 → 弃用实例，下次 start 重建；错误照常上报。
                if ("engine".equals(code)) {
                    sherpaEngine = null;
                    CrashReporter.log("引擎卡死 → 弃用实例，下次 start 重建");
                }
                emitError(code);
            }
            @Override public void onDiag(String stage, String detail) { emitDiag(stage, detail); }
        });
    }

    private void startSherpa() {
        // Cancels the system watchdog and any pending idle release, so neither can act on the
        // session that is starting.
        mainHandler.removeCallbacks(systemWatchdog);
        cancelIdleRelease();  // 开麦：取消空闲释放，复用当前引擎
        // Reports unsupported without touching wantRunning or any engine.
        if (!SherpaOnnxEngine.isBundled(getContext())) {
            emitError("unsupported");
            return;
        }
        if (sherpaEngine == null) sherpaEngine = buildSherpaEngine();
        emitState("loading");
        // Set before the worker thread starts, so a stop issued in between is seen by the check at
        // the start of the thread.
        wantRunning = true;
        // engine.start() 可能较慢，放到工作线程执行。
        final SherpaOnnxEngine engine = sherpaEngine;
        CrashReporter.log("start 离线引擎启动（wantRunning=true）");
        new Thread(() -> {
            // The flag is checked before and after engine.start(), so a stop during a slow start
            // means no listening state is emitted.
            if (!wantRunning) return;  // 加载前用户已 stop，放弃
            try {
                engine.start();
                if (wantRunning) {
                    emitState("listening");
                    emitDiag("engine", "离线识别运行中");
                    CrashReporter.log("start 离线引擎 listening");
                }
            } catch (SecurityException e) {
                wantRunning = false;
                CrashReporter.log("start 失败: 无麦克风权限");
                emitError("not-allowed");
            } catch (Throwable e) {
                Log.e("SpeechRecognition", "sherpa start failed", e);
                wantRunning = false;
                CrashReporter.log("start 失败: " + e);
                emitDiag("fatal", "离线引擎启动失败: " + e);
                emitError("unsupported");
            }
        }, "sherpa-init").start();
    }

    /** 接收前端推来的 16-bit PCM（Base64，s16le 单声道）喂给离线引擎，经回调发结果。
     *  data=base64(s16le 单声道)，rate=采样率(默认 16000)。 */
    @PluginMethod
    public void feedPcm(PluginCall call) {
        String b64 = call.getString("data");
        Integer rate = call.getInt("rate", 16000);
        // Empty input rejects here, unlike cloudFeedPcm, which resolves on empty data.
        if (b64 == null || b64.isEmpty()) { call.reject("empty audio data"); return; }
        // Needs both an engine and an active session: during the idle window after stop the engine
        // still exists, but wantRunning is false, so frames are rejected.
        if (sherpaEngine == null || !wantRunning) {
            call.reject("engine not running");
            return;
        }
        try {
            byte[] bytes = android.util.Base64.decode(b64, android.util.Base64.NO_WRAP);
            // Two bytes make one sample and a trailing odd byte is ignored; for example, 5 bytes
            // give 2 samples, and 1 byte resolves with nothing fed.
            int n = bytes.length / 2;
            if (n == 0) { call.resolve(); return; }
            short[] pcm = new short[n];
            for (int i = 0; i < n; i++) {
                // The low byte is masked to unsigned and the high byte keeps its sign, so bytes
                // 0x34,0x12 give 4660 and bytes 0xFF,0xFF give -1.
                pcm[i] = (short) ((bytes[i * 2] & 0xFF) | (bytes[i * 2 + 1] << 8)); // little-endian
            }
            int sr = rate != null ? rate : 16000;
            sherpaEngine.feedPcm(pcm, sr);
            call.resolve();
        } catch (Throwable t) {
            call.reject("feed failed: " + t);
        }
    }

    // ===== 云端识别 =====

    /** 云端开始：校验 apiKey 与麦克风权限后启动云端会话。 */
    @PluginMethod
    public void cloudStart(PluginCall call) {
        String apiKey = call.getString("apiKey");
        // A whitespace-only key counts as missing and emits no-key; cloudStartCore trims the key
        // again before building the client.
        if (apiKey == null || apiKey.trim().isEmpty()) { emitError("no-key"); call.reject("cloud api key missing"); return; }
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            emitError("not-allowed");
            call.reject("microphone permission not granted");
            return;
        }
        // Resolves once the client is started, before it is ready; readiness arrives later as the
        // listening state from onReady.
        cloudStartCore(apiKey, false);
        call.resolve();
    }

    /** 云端开始内核：prewarm=true 仅预热连接（不开始录音），=false 即开始录音。
     *  若离线引擎正在运行则先停下（不释放）。 */
    private void cloudStartCore(String apiKey, boolean prewarm) {
        // In prewarm mode wantRunning stays false, so isRecording reports false for that session
        // and releaseIdleEngine is allowed to close it.
        prewarmOnly = prewarm;
        wantRunning = !prewarm;
        // Each new session gets one fallback to offline.
        cloudFellBack = false;
        // The offline engine is stopped but not released, so a fallback or a later offline start
        // can reuse the loaded model.
        if (sherpaEngine != null && sherpaEngine.isRunning()) { try { sherpaEngine.stop(); } catch (Throwable ignore) {} }
        // Saves the previous client's audio total before closing it, so getAudioMs keeps a value
        // between sessions; with no previous client the total resets to 0.
        if (cloudClient != null) { lastAudioMs = cloudClient.getAudioMs(); cloudClient.close(); } else { lastAudioMs = 0; }
        emitState("loading");
        cloudClient = new CloudAsrClient(apiKey.trim(), new CloudAsrClient.Callback() {
            @Override public void onPartial(String text) { emitResult(text, false); }
            @Override public void onFinal(String text) { emitResult(text, true); }
            // Clears wantRunning first, and startSherpa sets it again if the fallback is taken.
            // The first error falls back when the model is bundled and permission is held; a
            // second error, or a missing model or permission, emits the code.
            @Override public void onError(String code, String message) {
                wantRunning = false;
                // 云端失败：本次会话降级到离线识别（仅一次），否则上报错误。
                if (!cloudFellBack && SherpaOnnxEngine.isBundled(getContext())
                        && getPermissionState("microphone") == PermissionState.GRANTED) {
                    cloudFellBack = true;
                    emitDiag("engine", "云端识别不可用（" + code + "），已降级离线识别");
                    startSherpa();
                } else {
                    emitError(code);
                }
            }
            @Override public void onDiag(String stage, String detail) { emitDiag(stage, detail); }
            @Override public void onReady() { emitState("listening"); }
            @Override public boolean isRecording() { return wantRunning; }
        });
        // Started only after the field is assigned, so feed calls made during start-up already
        // reach the new client.
        cloudClient.start();
    }

    /** 云端送一帧 16-bit(s16le) PCM（Base64）；发送失败时 300ms 后补发一次。 */
    @PluginMethod
    public void cloudFeedPcm(PluginCall call) {
        String b64 = call.getString("data");
        if (b64 == null || b64.isEmpty()) { call.resolve(); return; }  // 空数据：忽略
        if (cloudClient == null) { call.reject("cloud engine not running"); return; }
        try {
            byte[] bytes = android.util.Base64.decode(b64, android.util.Base64.NO_WRAP);
            if (bytes.length == 0) { call.resolve(); return; }
            boolean ok = cloudClient.sendAudio(bytes);
            // If the send fails, one retry is posted after 300ms; it re-reads cloudClient when it
            // runs and skips if the client has been cleared. The call resolves whether or not the
            // first send succeeded.
            if (!ok) mainHandler.postDelayed(() -> { try { if (cloudClient != null) cloudClient.sendAudio(bytes); } catch (Throwable t) {} }, 300);   // 单次补发
            call.resolve();
        } catch (Throwable t) { call.reject("cloud feed failed: " + t); }
    }

    /** 云端已送音频时长(ms)及各引擎状态。 */
    @PluginMethod
    public void getAudioMs(PluginCall call) {
        JSObject ret = new JSObject();
        boolean cloud = cloudClient != null;
        // Falls back to lastAudioMs when no session is open; dropped is reported only for the
        // cloud.
        ret.put("ms", cloud ? cloudClient.getAudioMs() : lastAudioMs);
        ret.put("cloud", cloud);
        ret.put("started", cloud && cloudClient.isTaskStarted());
        ret.put("fellBack", cloudFellBack);
        ret.put("sherpa", sherpaEngine != null && sherpaEngine.isRunning());
        ret.put("dropped", cloud ? cloudClient.getDroppedFrames() : 0);   // 被丢弃的帧数
        call.resolve(ret);
    }

    /** 音频处理调试信息：时长、云端 task-started 标记、是否已降级、离线引擎状态。 */
    @PluginMethod
    public void getAudioDiag(PluginCall call) {
        JSObject ret = new JSObject();
        // Returns the same fields as getAudioMs without the dropped-frame count.
        ret.put("ms", cloudClient != null ? cloudClient.getAudioMs() : lastAudioMs);
        ret.put("cloud", cloudClient != null);
        ret.put("started", cloudClient != null && cloudClient.isTaskStarted());
        ret.put("fellBack", cloudFellBack);
        ret.put("sherpa", sherpaEngine != null && sherpaEngine.isRunning());
        call.resolve(ret);
    }

    @PluginMethod
    public void cloudStop(PluginCall call) {
        // Captures the audio total before finish and close; the offline engine and the idle timer
        // are left untouched.
        wantRunning = false;
        if (cloudClient != null) {
            lastAudioMs = cloudClient.getAudioMs();
            cloudClient.finish();
            cloudClient.close();
            cloudClient = null;
        }
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        wantRunning = false;
        mainHandler.removeCallbacks(systemWatchdog);
        if (recognizer != null) {
            // stopListening lets the system deliver a final result; onResults then emits it, and
            // restartIfWanted returns because wantRunning is already false.
            try { recognizer.stopListening(); } catch (Exception e) {  }
        }
        // Stops the offline engine without releasing it; an open cloud session is not ended by
        // this method.
        if (sherpaEngine != null) sherpaEngine.stop();
        // 停止后空闲满 2min 再释放离线引擎；期间再次 start 可复用。
        scheduleIdleRelease();
        CrashReporter.log("stop 停止识别 → 2min 后空闲释放");
        call.resolve();
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        wantRunning = false;
        mainHandler.removeCallbacks(systemWatchdog);
        if (recognizer != null) {
            // Unlike stop, cancel discards any pending system result and also ends the cloud
            // session.
            try { recognizer.cancel(); } catch (Exception e) {  }
        }
        if (sherpaEngine != null) sherpaEngine.stop();
        // 同样空闲满 2min 再释放离线引擎。
        scheduleIdleRelease();
        CrashReporter.log("cancel 断麦 → 2min 后空闲释放");
        // 云端会话直接结束并关闭。
        if (cloudClient != null) { cloudClient.finish(); cloudClient.close(); cloudClient = null; }
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // Cleared first, so static float calls return early while teardown is in progress.
        activeInstance = null;
        wantRunning = false;
        CrashReporter.log("handleOnDestroy 插件销毁");
        mainHandler.removeCallbacks(systemWatchdog);
        // Both pending tasks are removed so neither can run against the released engines.
        mainHandler.removeCallbacks(idleReleaseTask);
        destroyRecognizer();
        if (sherpaEngine != null) { sherpaEngine.release(); sherpaEngine = null; }
        if (cloudClient != null) { cloudClient.close(); cloudClient = null; }
        super.handleOnDestroy();
    }

    /** 登记单例 + 安装崩溃/生命周期记录 + 回读上次退出原因。 */
    @Override
    public void load() {
        super.load();
        // Static entry points work only after this assignment; before load they see null and
        // return early or return defaults.
        activeInstance = this;
        CrashReporter.install(getContext());
        CrashReporter.log("plugin load（识别插件就绪）");
        reportLastExitReason();
    }

    /** 回读系统记录的本进程最近几次退出原因并记日志（API 30+）。 */
    private void reportLastExitReason() {
        try {
            // Exit history needs API 30; the query asks for all pids (0) and at most the 3 newest
            // entries.
            if (Build.VERSION.SDK_INT < 30) return;
            android.app.ActivityManager am = (android.app.ActivityManager) getContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return;
            List<android.app.ApplicationExitInfo> list =
                    am.getHistoricalProcessExitReasons(getContext().getPackageName(), 0, 3);
            if (list == null || list.isEmpty()) return;
            for (android.app.ApplicationExitInfo e : list) {
                String reason;
                switch (e.getReason()) {
                    case android.app.ApplicationExitInfo.REASON_SIGNALED:            reason = "SIGNALED(被信号杀死!)"; break;
                    case android.app.ApplicationExitInfo.REASON_LOW_MEMORY:          reason = "LOW_MEMORY(内存不足!)"; break;
                    case android.app.ApplicationExitInfo.REASON_CRASH:               reason = "CRASH(Java异常)"; break;
                    case android.app.ApplicationExitInfo.REASON_CRASH_NATIVE:        reason = "CRASH_NATIVE(原生崩溃!)"; break;
                    case android.app.ApplicationExitInfo.REASON_ANR:                 reason = "ANR"; break;
                    case android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: reason = "EXCESSIVE_RESOURCE(资源滥用被杀!)"; break;
                    case android.app.ApplicationExitInfo.REASON_USER_REQUESTED:      reason = "用户主动杀"; break;
                    // Reasons not listed above are logged as their numeric code.
                    default: reason = "reason=" + e.getReason();
                }
                String desc = "(无描述)";
                try { desc = e.getDescription(); } catch (Throwable ignore) {}
                String ts = new java.text.SimpleDateFormat("MM-dd HH:mm:ss", java.util.Locale.US)
                        .format(new java.util.Date(e.getTimestamp()));
                CrashReporter.log("上次退出: " + reason + " status=" + e.getStatus() + " desc=" + desc + " 时间=" + ts);
            }
        } catch (Throwable t) {
            CrashReporter.log("exit-info 查询失败: " + t.getClass().getSimpleName());
        }
    }

    /** 当前存活的插件实例（供静态入口使用）。 */
    private static volatile SpeechRecognitionPlugin activeInstance;

    /** 渲染进程丢失时强制放掉原生识别资源：系统识别销毁、离线引擎停止、云端连接关闭。 */
    public static void stopForRendererGone() {
        // Reads the static field once into a local, so a concurrent destroy that clears it cannot
        // break the steps below.
        SpeechRecognitionPlugin p = activeInstance;
        if (p == null) return;
        // Cancels and destroys the recognizer, stops the offline engine without release and closes
        // the cloud session without finish. No idle timer is scheduled, so the model stays loaded
        // until memory trim, a later idle release or destroy.
        p.wantRunning = false;
        CrashReporter.log("stopForRendererGone 渲染进程已死，原生识别强制放掉");
        try { p.mainHandler.removeCallbacks(p.systemWatchdog); } catch (Throwable ignore) {}
        try {
            if (p.recognizer != null) {
                try { p.recognizer.cancel(); } catch (Throwable ignore) {}
                p.recognizer.destroy();
            }
        } catch (Throwable ignore) {}
        p.recognizer = null;
        try { if (p.sherpaEngine != null) p.sherpaEngine.stop(); } catch (Throwable ignore) {}
        // 离线引擎只停止不释放；云端连接立即关闭。
        try { if (p.cloudClient != null) p.cloudClient.close(); } catch (Throwable ignore) {}
        p.cloudClient = null;
    }

    /** 内存吃紧时：仅当空闲（未在识别）才释放离线模型；下次 start 时重建。 */
    public static void releaseIdleEngineForMemory() {
        SpeechRecognitionPlugin p = activeInstance;
        // Skips while a session is wanted, so a model in use is never freed here.
        if (p == null || p.wantRunning) return;
        try {
            if (p.sherpaEngine != null) {
                p.sherpaEngine.release();
                p.sherpaEngine = null;
                CrashReporter.log("onTrimMemory 内存吃紧 → 空闲模型已释放");
            }
        } catch (Throwable ignore) {}
    }

    // ============ 内部：系统引擎 监听循环 ============

    private void startListening() {
        // Queued rounds re-check the flag because a stop can arrive between posting and running.
        if (!wantRunning) return;
        try {
            // One recognizer serves every round, with this plugin as its listener.
            if (recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
                recognizer.setRecognitionListener(this);
            }
            recognizer.startListening(buildIntent());
            emitDiag("system", "系统识别已启动");
        } catch (Exception e) {
            // 系统引擎启动失败：auto 模式兜底切离线，否则报错
            destroyRecognizer();
            if ("auto".equals(enginePref) && SherpaOnnxEngine.isBundled(getContext())) {
                emitDiag("switch", "系统识别启动异常，切换到离线引擎");
                startSherpa();
                return;
            }
            wantRunning = false;
            emitState("idle");
            emitError("failed");
        }
    }

    private Intent buildIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // Requests a single result; firstTranscript reads only index 0 anyway.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        intent.putExtra("calling_package", getContext().getPackageName());
        return intent;
    }

    /** 延迟后重新开始一轮系统识别（仅当仍期望运行）。 */
    private void restartIfWanted(long delayMs) {
        if (!wantRunning) return;
        // The delay lets the previous round finish; startListening checks wantRunning again when
        // it runs, so a stop during the delay cancels the round.
        mainHandler.postDelayed(this::startListening, delayMs);
    }

    private void destroyRecognizer() {
        if (recognizer != null) {
            try { recognizer.destroy(); } catch (Exception e) {  }
            recognizer = null;
        }
    }

    // ============ RecognitionListener ============

    @Override
    public void onReadyForSpeech(Bundle params) {
        silentRetries = 0;  // 系统确实开始听了 → 静默计数清零
        sysGotSignal = true;  // 已收到回调，看门狗不再切离线
        emitState("listening");
    }

    @Override public void onBeginningOfSpeech() { sysGotSignal = true; }
    @Override public void onRmsChanged(float rmsdB) {  }
    @Override public void onBufferReceived(byte[] buffer) {  }

    /** 说话结束 → 切回空闲态；下一轮 onReadyForSpeech 再切回 listening。 */
    @Override
    public void onEndOfSpeech() { emitState("idle"); }

    // Busy, client, speech-timeout, no-match and unknown codes are retried silently; network,
    // audio and permission errors end the session.
    @Override
    public void onError(int error) {
        String code;
        boolean fatal;   // 不可恢复的错误：不静默重启
        switch (error) {
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: code = "busy"; fatal = false; break;
            case SpeechRecognizer.ERROR_CLIENT: code = "failed"; fatal = false; break;
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: code = "network"; fatal = true; break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
            case SpeechRecognizer.ERROR_NO_MATCH: code = "no-speech"; fatal = false; break;
            case SpeechRecognizer.ERROR_AUDIO: code = "audio"; fatal = true; break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: code = "not-allowed"; fatal = true; break;
            default: code = "failed"; fatal = false;
        }

        // For example, consecutive no-speech errors restart six times, 400ms apart, and the
        // seventh reports failed; onReadyForSpeech and onResults reset the count.
        if (wantRunning && !fatal) {
            // 可恢复：静默重启（不弹窗）。
            if (++silentRetries > MAX_SILENT_RETRIES) {
                // 连续多次仍无结果 → 如实上报失败。
                wantRunning = false;
                destroyRecognizer();
                emitState("idle");
                emitError("failed");
            } else {
                // 退避 400ms 再重启，让旧会话收尾。
                restartIfWanted(400);
            }
            return;
        }

        // 不可恢复/不期望运行 → 停。
        wantRunning = false;
        destroyRecognizer();
        emitState("idle");
        // auto 模式下从未收到过系统回调且带离线模型 → 自动切离线，否则上报错误。
        boolean silentDead = "auto".equals(enginePref) && !sysGotSignal
                && SherpaOnnxEngine.isBundled(getContext());
        if (silentDead) {
            emitDiag("switch", "系统识别错误(" + code + ")，切换到离线引擎");
            startSherpa();  // 内部 emitState('loading')
        } else {
            emitError(code);
        }
    }

    @Override
    public void onResults(Bundle results) {
        // A final result resets the retry count and starts the next round 300ms later, which keeps
        // dictation continuous.
        silentRetries = 0;
        sysGotSignal = true;
        String text = firstTranscript(results);
        if (text != null && !text.isEmpty()) emitResult(text, true);
        restartIfWanted(300);
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        sysGotSignal = true;
        String text = firstTranscript(partialResults);
        if (text != null && !text.isEmpty()) emitResult(text, false);
    }

    @Override public void onEvent(int eventType, Bundle params) {  }

    // A null bundle, a missing list or an empty list gives null, and callers then skip emitting.
    private String firstTranscript(Bundle bundle) {
        if (bundle == null) return null;
        List<String> texts = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return (texts == null || texts.isEmpty()) ? null : texts.get(0);
    }

    // ============ 事件发射 ============

    /** 转写结果（partial/final）。引擎回调可能来自非主线程，统一切到主线程发事件。 */
    private void emitResult(String text, boolean isFinal) {
        // The payload, including audioMs, is built when the post runs on the main thread, not when
        // emitResult is called.
        mainHandler.post(() -> {
            JSObject data = new JSObject();
            data.put("type", "result");
            data.put("text", text);
            data.put("final", isFinal);
            data.put("audioMs", cloudClient != null ? cloudClient.getAudioMs() : lastAudioMs);  // 当前音频时长随每次结果下发
            notifyListeners(EVENT, data);
            forwardToFloat(data);
        });
    }

    private void emitState(String state) {
        mainHandler.post(() -> {
            JSObject data = new JSObject();
            data.put("type", "state");
            data.put("state", state);
            notifyListeners(EVENT, data);
            forwardToFloat(data);
        });
    }

    private void emitError(String code) {
        mainHandler.post(() -> {
            JSObject data = new JSObject();
            data.put("type", "error");
            data.put("code", code);
            notifyListeners(EVENT, data);
            forwardToFloat(data);
        });
    }

    /** 悬浮窗事件转发口：各 emit 方法把事件镜像一份给已注册的 sink；null 表示未注册。 */
    public interface FloatEventSink { void onSpeechEvent(String json); }
    // Written from any thread; forwardToFloat reads it once into a local before use.
    private static volatile FloatEventSink sFloatSink;
    public static void setFloatEventSink(FloatEventSink s) { sFloatSink = s; }
    private static void forwardToFloat(JSObject data) {
        FloatEventSink s = sFloatSink;
        if (s == null) return;
        // Exceptions from the sink are swallowed; the web listeners have already been notified by
        // then.
        try { s.onSpeechEvent(data.toString()); } catch (Throwable ignore) {}
    }

    /** 启动/切换阶段的进度提示（不影响麦克风按钮状态，仅供排错判断卡点）。 */
    private void emitDiag(String stage, String detail) {
        mainHandler.post(() -> {
            JSObject data = new JSObject();
            data.put("type", "diag");
            data.put("stage", stage);
            data.put("detail", detail);
            notifyListeners(EVENT, data);
            forwardToFloat(data);
        });
    }

    // ===== 悬浮窗专用：直接操作本单例的引擎 =====
    /** 悬浮窗是否可用（插件已 load）。 */
    public static boolean floatAvailable() { return activeInstance != null; }

    /** 悬浮窗直启云端/离线。返回 false = 插件未就绪、权限缺失或无 key（已 emitError 告知）。 */
    public static boolean floatStart(String engine, String apiKey, boolean far) {
        // Chooses an engine: a null, empty or "cloud" engine, or no bundled model, selects the
        // cloud and needs a key. Any other engine value with a bundled model selects offline.
        // Neither enginePref nor lang is changed.
        SpeechRecognitionPlugin p = activeInstance;
        if (p == null) return false;
        if (p.getPermissionState("microphone") != PermissionState.GRANTED) { p.emitError("not-allowed"); return false; }
        SherpaOnnxEngine.setFarMic(far);
        // engine 为空、为 cloud 或离线模型未打包 → 云端（无 key 报 no-key）；否则离线。
        boolean useCloud = (engine == null || engine.isEmpty() || "cloud".equals(engine)
                || !SherpaOnnxEngine.isBundled(p.getContext()));
        if (useCloud) {
            if (apiKey == null || apiKey.trim().isEmpty()) { p.emitError("no-key"); return false; }
            p.cloudStartCore(apiKey, false);
            return true;
        }
        p.startSherpa();
        return true;
    }

    /** 关闭仅用于预热的云端会话，并取消挂起的空闲释放。 */
    public static void closePrewarmCloud() {
        SpeechRecognitionPlugin p = activeInstance;
        if (p == null) return;
        try {
            // Removes the pending idle task even when there is no prewarm session, which also
            // cancels a pending offline-engine release.
            p.mainHandler.removeCallbacks(p.idleReleaseTask);
            // Only a prewarm session is closed; a recording session is left open.
            if (p.prewarmOnly && p.cloudClient != null) {
                p.cloudClient.close();
                p.cloudClient = null;
                p.prewarmOnly = false;
                CrashReporter.log("预热云任务已随关窗/空闲释放关闭");
            }
        } catch (Throwable ignore) {}
    }

    /** 音频时长（ms）。 */
    public static long floatGetAudioMs() {
        SpeechRecognitionPlugin p = activeInstance;
        if (p == null) return 0;
        return p.cloudClient != null ? p.cloudClient.getAudioMs() : p.lastAudioMs;
    }

    /** 音频处理调试信息（JSON 字符串）。 */
    public static String floatGetAudioDiag() {
        SpeechRecognitionPlugin p = activeInstance;
        // Returns the same JSON shape filled with zeros when the plugin is not loaded; the string
        // is built by concatenation and holds only numbers and booleans.
        if (p == null) return "{\"ms\":0,\"cloud\":false,\"started\":false,\"fellBack\":false,\"sherpa\":false,\"dropped\":0}";
        long ms = p.cloudClient != null ? p.cloudClient.getAudioMs() : p.lastAudioMs;
        boolean cloud = p.cloudClient != null;
        boolean started = cloud && p.cloudClient.isTaskStarted();
        int dropped = cloud ? p.cloudClient.getDroppedFrames() : 0;
        boolean sherpa = p.sherpaEngine != null && p.sherpaEngine.isRunning();
        return "{\"ms\":" + ms + ",\"cloud\":" + cloud + ",\"started\":" + started
                + ",\"fellBack\":" + p.cloudFellBack + ",\"sherpa\":" + sherpa + ",\"dropped\":" + dropped + "}";
    }

    /** 悬浮窗停录：结束云端会话、停止离线引擎，并开始空闲释放计时。 */
    public static void floatStop() {
        // Combines cloudStop and stop: it finishes the cloud session, stops the offline engine and
        // starts the idle timer.
        SpeechRecognitionPlugin p = activeInstance;
        if (p == null) return;
        p.wantRunning = false;
        p.mainHandler.removeCallbacks(p.systemWatchdog);
        if (p.cloudClient != null) {
            p.lastAudioMs = p.cloudClient.getAudioMs();
            p.cloudClient.finish();
            p.cloudClient.close();
            p.cloudClient = null;
            CrashReporter.log("floatStop 悬浮云端会话停止");
        }
        if (p.sherpaEngine != null) p.sherpaEngine.stop();
        // 停止后空闲满 2min 再释放离线引擎。
        p.scheduleIdleRelease();
        CrashReporter.log("floatStop 悬浮停止 → 2min 后空闲释放");
    }

    /** 悬浮窗喂帧：Base64(s16le) 优先送云端，否则喂给运行中的离线引擎。 */
    public static boolean floatFeedPcm(String b64, int rate) {
        SpeechRecognitionPlugin p = activeInstance;
        if (p == null || b64 == null || b64.isEmpty()) return false;
        // Cloud sessions take the raw bytes, while offline takes decoded samples; a single byte
        // counts as success but is not sent.
        if (p.cloudClient != null) {
            try {
                byte[] bytes = android.util.Base64.decode(b64, android.util.Base64.NO_WRAP);
                if (bytes.length == 0) return true;
                int n = bytes.length / 2;
                if (n == 0) return true;
                boolean ok = p.cloudClient.sendAudio(bytes);
                // A failed send gets one retry after 300ms, which re-reads cloudClient when it
                // runs and skips if it has been cleared.
                if (!ok) p.mainHandler.postDelayed(() -> { try { if (p.cloudClient != null) p.cloudClient.sendAudio(bytes); } catch (Throwable ignore) {} }, 300);
                return true;
            } catch (Throwable t) { return false; }
        }
        // The offline route is used only while a session is wanted and no cloud session is open.
        if (p.sherpaEngine != null && p.wantRunning) {
            try {
                byte[] bytes = android.util.Base64.decode(b64, android.util.Base64.NO_WRAP);
                int n = bytes.length / 2;
                if (n == 0) return true;
                short[] pcm = new short[n];
                for (int i = 0; i < n; i++) pcm[i] = (short) ((bytes[i * 2] & 0xFF) | (bytes[i * 2 + 1] << 8));
                // A non-positive rate is replaced with 16000.
                p.sherpaEngine.feedPcm(pcm, rate > 0 ? rate : 16000);
                return true;
            } catch (Throwable t) { return false; }
        }
        // Returns false when neither route is open.
        return false;
    }

    /** 悬浮窗预热：有 key → 预热云端连接并开始空闲释放计时；
     *  无 key 且离线模型已打包 → 后台预热离线引擎。 */
    public static void floatWarmUp(String apiKey) {
        SpeechRecognitionPlugin p = activeInstance;
        if (p == null) return;
        // For example, a warm-up at 0s followed by a cloud floatStart at 30s sets wantRunning
        // true, so the timer firing at 120s returns early in releaseIdleEngine and the new session
        // survives.
        if (apiKey != null && !apiKey.trim().isEmpty()) {
            CrashReporter.log("floatWarmUp 悬浮云端预热开始");
            // A prewarm session also stops a running offline engine, because cloudStartCore stops
            // it whatever the mode.
            p.cloudStartCore(apiKey, true);
            // 预热后即开始空闲释放计时，由 closePrewarmCloud/releaseIdleEngine 收尾。
            p.mainHandler.post(() -> p.scheduleIdleRelease());
        } else {
            if (!SherpaOnnxEngine.isBundled(p.getContext())) {
                CrashReporter.log("floatWarmUp 跳过：无 key 且离线模型不在包内");
                return;
            }
            // Builds the engine on the calling thread and loads the model on a worker thread, as
            // warmUp does, so the caller does not block on loading.
            if (p.sherpaEngine == null) p.sherpaEngine = p.buildSherpaEngine();
            final SherpaOnnxEngine engine = p.sherpaEngine;
            CrashReporter.log("floatWarmUp 悬浮预热开始");
            new Thread(() -> {
                try {
                    engine.prepare();
                    p.mainHandler.post(() -> p.scheduleIdleRelease());  // 开始离线引擎空闲释放计时
                    CrashReporter.log("floatWarmUp 悬浮预热完成");
                } catch (Throwable t) {
                    Log.i("SpeechRecognitionPlugin", "floatWarmUp failed: " + t);
                    CrashReporter.log("floatWarmUp 失败: " + t);
                }
            }, "sherpa-float-warmup").start();
        }
    }
}
