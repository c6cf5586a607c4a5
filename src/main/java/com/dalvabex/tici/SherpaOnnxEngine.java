/*
 * Runs offline streaming speech recognition with sherpa-onnx: it copies the bundled model files to
 * private storage, builds an OnlineRecognizer, and runs worker threads for each session. A capture
 * thread tries AudioRecord candidates in order and puts PCM chunks into a shared queue, and
 * feedPcm lets the front end put WebView-captured PCM into the same queue instead. A decode thread
 * drains the queue, resamples each chunk to 16 kHz, decodes it and reports partial and final text
 * through the Callback. start() first queues a synthetic tone as a self-test, and a self-test
 * thread and a watchdog mark the instance stalled if decoding does not progress. Volatile fields
 * such as running, captureMode, nativeSec and processingSince coordinate the threads, and a
 * stalled instance refuses any further start.
 */
package com.dalvabex.tici;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.util.Log;

import com.k2fsa.sherpa.onnx.EndpointRule;
import com.k2fsa.sherpa.onnx.FeatureConfig;
import com.k2fsa.sherpa.onnx.OnlineModelConfig;
import com.k2fsa.sherpa.onnx.OnlineRecognizer;
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OnlineStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 本地离线中文 ASR（sherpa-onnx + zipformer 流式模型）。
 * 模型（encoder/decoder/joiner/tokens）随 APK 打进 assets/models/，首次 prepare 时复制到私有目录。
 *
 * 音频源策略：
 *  1. Java AudioRecord 按启动序（记住的 preferred 优先）穷举候选，
 *     覆盖 VOICE_RECOGNITION / MIC / VOICE_COMMUNICATION / DEFAULT × 16k / 48k（非 16k 线性重采样）；
 *     单候选连续 1.8s 无数据，或 5s 后实际吞吐 < 墙钟 20%，即换下一个；通过复核即记住。
 *  2. 全部候选不可用 → 请求前端启动 WebView 采集，PCM 经 feedPcm 进队列。
 *  3. WebView 采集 4s 无音频，或原生 14s 无音频 → 报错。
 */
public class SherpaOnnxEngine {

    /**
     * Callback methods are invoked on the engine's worker threads (decode, capture, self-test,
     * watchdog), not on the thread that called start; only onDiag calls are wrapped by diag so
     * that a throw there is swallowed.
     */
    public interface Callback {
        /**
         * Stage tags include "model", "audio", "engine", "feed", "text", "selftest", "fatal" and
         * "wantsweb"; "wantsweb" is the signal for the front end to start WebView capture and call
         * feedPcm.
         */
        void onDiag(String stage, String detail);
        void onPartial(String text);
        void onFinal(String text);
        /** "audio" | "engine"——致命错误 */
        void onError(String source);
    }

    /**
     * Passed to System.loadLibrary, which resolves it to libsherpa-onnx-jni.so.
     */
    private static final String LIB_NAME = "sherpa-onnx-jni";
    private static final String MODEL_DIR = "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20";
    private static final String MODEL_SUBDIR = "asr-models/" + MODEL_DIR;     // getFilesDir 下
    /**
     * Order matters: indices 0, 1 and 2 feed the encoder, decoder and joiner constants below, and
     * ensureModelFiles copies all four entries.
     */
    private static final String[] MODEL_FILES = {
        "encoder-epoch-99-avg-1-chunk-16-left-128.int8.onnx",
        "decoder-epoch-99-avg-1-chunk-16-left-128.onnx",
        "joiner-epoch-99-avg-1-chunk-16-left-128.int8.onnx",
        "tokens.txt"
    };
    private static final String ENCODER_FILE = MODEL_FILES[0];
    private static final String DECODER_FILE = MODEL_FILES[1];
    private static final String JOINER_FILE = MODEL_FILES[2];

    /**
     * Sample rate the recognizer's features are configured for; every queued chunk is resampled to
     * it before acceptWaveform.
     */
    private static final int TARGET_RATE = 16000;
    private static final int FEATURE_DIM = 80;
    /**
     * One chunk is 1600 samples at 16 kHz or 4800 at 48 kHz; the self-test tone is 10 such chunks,
     * which is 1 s of audio.
     */
    private static final int CHUNK_MS = 100;

    private static final long WEB_SILENCE_TIMEOUT_MS = 4000;
    /**
     * Compared against a streak of empty non-blocking reads in captureLoop; any successful read
     * restarts the streak.
     */
    private static final int NO_DATA_SWITCH_MS = 1800;              // 单候选持续无数据 → 换下一个
    private static final int THROUGHPUT_EVAL_MS = 5000;             // 多久后评估实际喂入率
    /**
     * Example: 6 s after a candidate opened, it must have produced at least 1.2 s of decoded
     * native audio to stay in use.
     */
    private static final float THROUGHPUT_MIN_RATIO = 0.20f;        // 低于墙钟 20% 视为吞吐不足
    /**
     * Index into CANDIDATES, or -1 for none; being static, it carries over to later engine
     * instances in the same process.
     */
    private static volatile int preferredCandidate = -1;            // 全局记住的可用候选（跨会话复用）
    /**
     * Read by openCandidate when a recorder opens, so a change takes effect on the next candidate
     * that is opened.
     */
    private static volatile boolean farMic = false;                 // 远场档：录音源挂 AGC

    /**
     * One AudioRecord configuration to try: source constant, capture rate in Hz and a label used
     * in diagnostics and audioDesc.
     */
    private static final class CaptureCandidate {
        final int source;
        final int rate;
        final String desc;
        CaptureCandidate(int source, int rate, String desc) {
            this.source = source; this.rate = rate; this.desc = desc;
        }
    }
    /**
     * 音频采集候选，按启动优先序排列。
     * 候选持续无数据（{@link #NO_DATA_SWITCH_MS}）或 {@link #THROUGHPUT_EVAL_MS} 后吞吐复核不过即切下一个；
     * 复核通过的候选记为 preferred，下次优先尝试。
     */
    private static final CaptureCandidate[] CANDIDATES = {
        new CaptureCandidate(MediaRecorder.AudioSource.VOICE_RECOGNITION, 16000, "VOICE_RECOGNITION@16k"),
        new CaptureCandidate(MediaRecorder.AudioSource.MIC, 16000, "MIC@16k"),
        new CaptureCandidate(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000, "VOICE_COMMUNICATION@16k"),
        new CaptureCandidate(MediaRecorder.AudioSource.MIC, 48000, "MIC@48k"),
        new CaptureCandidate(MediaRecorder.AudioSource.VOICE_RECOGNITION, 48000, "VOICE_RECOGNITION@48k"),
        new CaptureCandidate(MediaRecorder.AudioSource.DEFAULT, 48000, "DEFAULT@48k")
    };

    /**
     * Three states: null means not yet tried, after which the true or false result is cached and
     * loading is never retried.
     */
    private static volatile Boolean libLoaded = null;

    private final Context appContext;
    /**
     * May be null; every call site checks it first.
     */
    private final Callback callback;
    /**
     * Created by prepare and freed by destroyRecognizer; the decode thread uses it without a lock,
     * so start waits for the old decode thread to exit before replacing it.
     */
    private OnlineRecognizer recognizer;

    private volatile boolean running = false;
    /** "native"=AudioRecord 采集；"web"=WebView 采集（兜底）。 */
    private volatile String captureMode = "native";
    /**
     * Set by captureLoop when a candidate passes the throughput check and cleared when that
     * candidate is dropped; decodeLoop uses it to gate the 14 s no-audio error, and feedPcm uses
     * it to ignore web chunks. captureMode is "native" or "web" and only moves from native to web
     * within a session.
     */
    private volatile boolean nativeHealthy = false;   // 当前候选已通过吞吐复核
    /**
     * Counts only seconds decoded while in native mode; captureLoop compares how much it grew
     * against wall-clock time.
     */
    private volatile float nativeSec = 0f;            // 解码线程写、采集线程读
    /**
     * Incremented after every decoded chunk, self-test chunks included; the self-test thread waits
     * for it to reach 10.
     */
    private volatile int decodeChunks = 0;                          // 已解码块数（自检验收）
    private volatile boolean selfTesting = false;                   // 启动即送 1s 合成音验通路，不计入真实听写
    /**
     * Twelve slots, of which the self-test fills at most the first ten in order; a zero marks a
     * slot not yet filled.
     */
    private final long[] chunkDoneAt = new long[12];                // 自检期间各块完成时间戳（自检诊断）
    /**
     * Stays 0 until feedPcm is first called; the WebView silence timeout only applies once it is
     * non-zero.
     */
    private volatile long webLastChunkWall = 0;
    /**
     * Last time the decode thread dequeued a chunk; start seeds it with the current time so the 14
     * s native-silence timer counts from session start.
     */
    private volatile long lastChunkWall = 0;
    /**
     * Unbounded queue shared by the self-test seeding in start, the capture thread and feedPcm;
     * only feedPcm trims it, and only before adding its own chunk.
     */
    private final LinkedBlockingQueue<PcmChunk> queue = new LinkedBlockingQueue<>();

    /**
     * Set by captureLoop when a candidate opens and swapped to null by releaseNativeRecorder;
     * feedPcm treats non-null as an open native recorder.
     */
    private volatile AudioRecord audioRecord;
    private volatile AutomaticGainControl agcEffect;   // 远场档挂在当前录音上的 AGC，随录音释放
    private Thread captureThread;
    private Thread decodeThread;
    /**
     * Kept so destroyRecognizer can free the stream; decodeLoop also frees its own stream and
     * clears this field when it exits.
     */
    private volatile OnlineStream stream;

    // 看门狗：单次 acceptWaveform+decode 持续超时视为引擎挂死。
    private volatile long processingSince = 0;   // 非 0 = 正在处理音频块（进入时间）
    /**
     * processingSince above is written by the decode thread around each chunk and read by the
     * watchdog. Once stalled is true, start always throws, so the instance must be replaced.
     */
    public volatile boolean stalled = false;     // 置真后本实例永久废弃

    // 本会话累计已喂音频秒数 + 累计断句数
    private volatile float fedSec = 0f;
    /**
     * fedSec counts both native and web audio; all these counters are reset by start and the
     * self-test clears them again once it passes.
     */
    private volatile int partialCount = 0;
    private volatile int finalCount = 0;
    private volatile String lastText = "";
    /**
     * Used to suppress repeated identical partials; cleared on each final so the next utterance's
     * first partial is always sent.
     */
    private volatile String lastEmitted = "";
    /**
     * Updated by openCandidate each time a recorder opens, so it names the latest opened candidate
     * even if that one was later dropped.
     */
    private volatile String audioDesc = "-";   // 最终生效的音频源描述

    public SherpaOnnxEngine(Context ctx, Callback cb) {
        // Keeps the application context, not the one passed in, so the engine does not hold on to
        // an Activity.
        this.appContext = ctx.getApplicationContext();
        this.callback = cb;
    }

    /**
     * Static, so it affects every instance, and only recorders opened after the call.
     */
    public static void setFarMic(boolean far) { farMic = far; }

    private void diag(String stage, String detail) {
        Log.i("SherpaOnnxEngine", "[" + stage + "] " + detail);
        if (callback != null) {
            // Exceptions from the listener are swallowed so that logging cannot end a worker
            // thread.
            try { callback.onDiag(stage, detail); } catch (Throwable ignored) {}
        }
    }

    /** 自检块时间戳转诊断串："轨迹[80,140,...]ms"（相对自检开始） */
    private String selfTrace(long t0) {
        // Builds times relative to t0; for example, slots holding t0+80 and t0+140 followed by
        // zeros give " 轨迹[80,140]ms".
        StringBuilder sb = new StringBuilder(" 轨迹[");
        for (int i = 0; i < chunkDoneAt.length; i++) {
            // Slots are filled in order, so the first zero ends the recorded sequence.
            if (chunkDoneAt[i] == 0) { break; }
            if (i > 0) { sb.append(','); }
            sb.append(chunkDoneAt[i] - t0);
        }
        return sb.append("]ms").toString();
    }

    /** 自检失败归因：任一相邻块间隔 >500ms = 本机推理过慢（匀速）；否则 = 解码中途停摆（并发/状态异常） */
    private String selfKind(String trace) {
        // Looks only at gaps between consecutive completions (prev starts at 0, so the first slot
        // is not compared with anything); completions at t0+300 and t0+900 give a gap of 600 ms,
        // which counts as uniformly slow. The trace is attached only to the stall verdict.
        boolean uniformSlow = false;
        long prev = 0;
        for (long t : chunkDoneAt) {
            if (t == 0) { break; }
            if (prev > 0 && t - prev > 500) { uniformSlow = true; break; }
            prev = t;
        }
        return uniformSlow ? "——本机推理过慢（匀速）"
                : "——解码中途停摆（并发/状态异常）" + trace;
    }

    /** 引擎实例出生时刻墙钟：自检日志带"实例龄" */
    private final long engineBornAt = System.currentTimeMillis();

    /* ================= 引擎可用性 / 模型准备 ================= */

    /** 加载 libsherpa-onnx-jni.so（仅首次尝试），返回是否加载成功。 */
    public static synchronized boolean isLibLoaded() {
        // Synchronized together with the null check, so the library load is attempted at most once
        // per process.
        if (libLoaded == null) {
            try {
                System.loadLibrary(LIB_NAME);
                libLoaded = true;
            } catch (Throwable t) {
                Log.e("SherpaOnnxEngine", "loadLibrary " + LIB_NAME + " failed: " + t);
                libLoaded = false;
            }
        }
        return libLoaded;
    }

    /** assets/models/ 下是否有 <MODEL_DIR> 目录。 */
    public static boolean isModelBundled(Context ctx) {
        try {
            // Only checks that the model directory name appears directly under assets/models; the
            // files inside it are not checked here.
            String[] dirs = ctx.getAssets().list("models");
            if (dirs == null) { return false; }
            for (String d : dirs) {
                if (d.equals(MODEL_DIR)) { return true; }
            }
        } catch (IOException e) {
            Log.e("SherpaOnnxEngine", "list assets/models failed: " + e);
        }
        return false;
    }

    /** 综合可用性：lib 已加载 且 模型目录就位。 */
    public static boolean isBundled(Context ctx) {
        // Short-circuits: the asset listing is skipped when the library failed to load.
        return isLibLoaded() && isModelBundled(ctx);
    }

    public boolean isRunning() { return running; }

    /**
     * 把 assets/models/<MODEL_DIR>/ 下的模型文件复制到 filesDir/asr-models/<MODEL_DIR>/，
     * 返回该目录绝对路径（sherpa-onnx 按本地文件路径读取）。
     * 幂等：目标文件存在且大小匹配 assets 则跳过。
     */
    private String ensureModelFiles() throws IOException {
        AssetManager am = appContext.getAssets();
        File outDir = new File(appContext.getFilesDir(), MODEL_SUBDIR);
        // mkdirs failing is an error only when the directory still does not exist afterwards.
        if (!outDir.isDirectory() && !outDir.mkdirs()) {
            throw new IOException("创建模型目录失败: " + outDir);
        }
        for (String f : MODEL_FILES) {
            String assetPath = "models/" + MODEL_DIR + "/" + f;
            File out = new File(outDir, f);
            // -1 means size unknown; AssetManager.openFd throws for assets stored compressed in
            // the APK, in which case the size check below is skipped.
            long expect = -1;
            try {
                AssetFileDescriptor afd = am.openFd(assetPath);
                expect = afd.getLength();
                afd.close();
            } catch (IOException ignored) {}
            // An existing non-empty file is kept when the size is unknown or matches exactly; a
            // file of the wrong size is copied again.
            if (out.isFile() && out.length() > 0 && (expect < 0 || out.length() == expect)) {
                continue;   // 已在位
            }
            diag("model", "复制 " + f + " → 本地存储（"
                    + (expect > 0 ? (expect / (1024 * 1024)) + "MB" : "大小未知") + "）…");
            long t1 = System.currentTimeMillis();
            // Copies into a .tmp file and renames it at the end, so an interrupted copy never sits
            // under the final name and is simply overwritten on the next run.
            File tmp = new File(outDir, f + ".tmp");
            long total = 0;
            try (InputStream in = am.open(assetPath, AssetManager.ACCESS_BUFFER);
                 OutputStream os = new FileOutputStream(tmp)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                // read returns -1 at end of stream; the loop also ends on 0.
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n);
                    total += n;
                }
                os.flush();
            }
            // A byte-count check is possible only when the asset length was known.
            if (expect > 0 && total != expect) {
                tmp.delete();
                throw new IOException("复制校验失败 " + f + ": " + total + " != " + expect);
            }
            // Removes the stale or wrong-size file before the rename takes its name.
            out.delete();
            if (!tmp.renameTo(out)) {
                tmp.delete();
                throw new IOException("重命名失败: " + tmp + " → " + out);
            }
            diag("model", "复制完成 " + f + "（" + (total / (1024 * 1024)) + "MB，"
                    + (System.currentTimeMillis() - t1) + "ms）");
        }
        // The trailing separator lets prepare build paths by plain concatenation, as in base +
        // ENCODER_FILE.
        return outDir.getAbsolutePath() + File.separator;
    }

    /** 加载模型，已就绪直接返回。 */
    public synchronized void prepare() {
        // Idempotent and synchronized: a second call returns at once while a recognizer exists.
        if (recognizer != null) { return; }
        long t0 = System.currentTimeMillis();
        // Failures surface as IllegalStateException, and recognizer stays null so a later call
        // tries again.
        if (!isLibLoaded()) { throw new IllegalStateException("native lib not loaded"); }
        diag("lib", "libsherpa-onnx-jni.so 已加载");
        if (!isModelBundled(appContext)) {
            throw new IllegalStateException("model dir missing: " + MODEL_DIR);
        }
        diag("model", "模型目录就位");
        String base;
        try {
            base = ensureModelFiles();
        } catch (IOException e) {
            diag("fatal", "模型落盘失败: " + e);
            CrashReporter.log("模型落盘失败: " + e);
            throw new IllegalStateException("model copy failed", e);
        }
        File encFile = new File(base, ENCODER_FILE);
        diag("model", "模型文件就位（本地存储，encoder " + (encFile.length() / (1024 * 1024)) + "MB）");
        CrashReporter.log("模型落盘就位（4 文件，encoder " + (encFile.length() / (1024 * 1024)) + "MB）");

        OnlineRecognizerConfig cfg = new OnlineRecognizerConfig();
        // 80-dimensional features at 16 kHz, matching what the decode loop feeds.
        cfg.featConfig = new FeatureConfig(TARGET_RATE, FEATURE_DIM);
        OnlineModelConfig mc = cfg.modelConfig;
        mc.transducer.encoder = base + ENCODER_FILE;
        mc.transducer.decoder = base + DECODER_FILE;
        mc.transducer.joiner = base + JOINER_FILE;
        mc.tokens = base + "tokens.txt";
        mc.numThreads = 2;
        mc.modelType = "zipformer";
        cfg.decodingMethod = "greedy_search";
        cfg.enableEndpoint = true;
        // sherpa-onnx EndpointRule arguments are (must contain non-silence, min trailing silence
        // s, min utterance length s): 2.0 s of silence ends an utterance even with no text, 0.8 s
        // ends it once text was decoded, and 20 s caps an utterance's length.
        cfg.endpointConfig.rule1 = new EndpointRule(false, 2.0f, 0.0f);
        cfg.endpointConfig.rule2 = new EndpointRule(true, 0.8f, 0.0f);
        cfg.endpointConfig.rule3 = new EndpointRule(false, 0.0f, 20.0f);

        diag("engine", "正在加载模型（本地文件直读）…");
        CrashReporter.log("engine init begin: native init from local files");
        try {
            // A null AssetManager makes sherpa-onnx read the model paths from the file system,
            // which is why the files were copied out of the APK first.
            recognizer = new OnlineRecognizer(null, cfg);
        } catch (Throwable t) {
            diag("fatal", "识别器初始化失败: " + t);
            CrashReporter.log("识别器初始化失败: " + t);
            // Rethrows as is; recognizer stays null.
            throw t;
        }
        diag("engine", "识别器就绪（" + (System.currentTimeMillis() - t0) + "ms）");
    }

    /** 启动音频采集 + 解码线程；每次会话都重建识别器。 */
    public synchronized void start() {
        // 看门狗判死的实例：再调 start 无意义，抛错让上层处理
        if (stalled) { throw new IllegalStateException("engine stalled (decode watchdog fired)"); }
        // 残留线程未退出 → 等它退完再起新线程，绝不两套并发操作同一 recognizer。
        Thread oldD = decodeThread, oldC = captureThread;
        // Waits up to 3 s for the previous decode thread and up to 1.5 s for the capture thread
        // before anything shared is touched.
        if (oldD != null && oldD.isAlive()) {
            try { oldD.join(3000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        if (oldC != null && oldC.isAlive()) {
            try { oldC.join(1500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        // Only a surviving decode thread is fatal, since it may still be inside native code using
        // the current recognizer; a lingering capture thread is tolerated.
        if (oldD != null && oldD.isAlive()) {
            // 旧线程 3s 仍未退出（原生 decode 挂死）：判废本实例，上报错误
            stalled = true;
            diag("fatal", "上一轮解码线程 3s 未退出（原生 decode 挂死），弃用本实例，由降级链路接管");
            CrashReporter.log("start 等待旧解码线程超时 → 实例判废");
            if (callback != null) { callback.onError("engine"); }
            throw new IllegalStateException("engine stalled (old decode thread stuck)");
        }
        // A session still flagged as running is left as it is.
        if (running) { return; }
        if (recognizer != null) {
            // 预热或上一轮留下的识别器不复用，本次会话全新重建
            diag("engine", "丢弃预热/上轮识别器，本次会话全新重建（防复用挂死）");
            // Safe to free here because the check above showed the old decode thread has exited.
            destroyRecognizer();
        }
        prepare();
        // Counters are reset before the new threads start so they never see the previous session's
        // values.
        fedSec = 0f; nativeSec = 0f; partialCount = 0; finalCount = 0;
        decodeChunks = 0;
        Arrays.fill(chunkDoneAt, 0L);
        lastText = ""; lastEmitted = "";
        captureMode = "native"; nativeHealthy = false;
        webLastChunkWall = 0L;
        lastChunkWall = System.currentTimeMillis();
        queue.clear();
        // 启动自检：1s 440Hz 合成正弦波排进队列（不触麦克风）；解码线程先跑完这 10 块再 reset——验通路不验识别
        for (int i = 0; i < 10; i++) {
            // 1600 samples per chunk; the sample index i * 1600 + j continues across chunks, so
            // the ten chunks form one unbroken 440 Hz sine with peak 8000.
            short[] tone = new short[TARGET_RATE * CHUNK_MS / 1000];
            for (int j = 0; j < tone.length; j++) {
                tone[j] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (i * tone.length + j) / TARGET_RATE));
            }
            queue.offer(new PcmChunk(tone, TARGET_RATE));
        }
        // running and selfTesting are set before the threads start, because both loops exit at
        // once when running is false and decodeLoop must treat the first ten chunks as the
        // self-test.
        running = true;
        selfTesting = true;
        decodeThread = new Thread(this::decodeLoop, "sherpa-asr-decode");
        decodeThread.start();
        captureThread = new Thread(this::captureLoop, "sherpa-asr-capture");
        captureThread.start();
        // 启动自检：4s 内解码满 10 块 = 通过，否则判废本实例
        Thread selftest = new Thread(() -> {
            // Polls every 100 ms for up to 4 s; the real-time ratio is 1 s of audio over the
            // elapsed time, so 500 ms shows as 10000/500 = 20.0x.
            long t0 = System.currentTimeMillis();
            while (running && System.currentTimeMillis() - t0 < 4000) {
                if (decodeChunks >= 10) {
                    long ms = System.currentTimeMillis() - t0;
                    diag("selftest", "通过：1s 合成音频解码 " + ms + "ms（实时率 "
                            + String.format(Locale.US, "%.1f", 10000f / Math.max(ms, 1)) + "x）" + selfTrace(t0));
                    CrashReporter.log("自检通过: 10块/" + ms + "ms（实例龄 " + ((t0 - engineBornAt) / 1000) + "s）");
                    return;
                }
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
            // If running already went false (stop or another error), no verdict is given.
            if (running && decodeChunks < 10) {
                stalled = true;
                diag("fatal", "启动自检失败：4s 内只解码 " + decodeChunks + "/10 块" + selfKind(selfTrace(t0)));
                CrashReporter.log("自检失败: " + decodeChunks + "/10 块/4s（实例龄 " + ((t0 - engineBornAt) / 1000) + "s）");
                if (callback != null) { callback.onError("engine"); }
                // Clearing running makes the decode and capture loops leave at their next check.
                running = false;
            }
        }, "sherpa-selftest");
        // Daemon threads, so neither the self-test nor the watchdog keeps the process alive.
        selftest.setDaemon(true);
        selftest.start();
        // 解码看门狗：单次 acceptWaveform+decode 持续 >12s 无进展 = 原生推理卡死 →
        // 上报错误并判废本实例。原生 decode 不可中断，只能弃。
        Thread watchdog = new Thread(() -> {
            // Checks every 2 s, so a stuck chunk is reported between 12 s and about 14 s after it
            // entered native code.
            while (running) {
                try { Thread.sleep(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
                // A non-zero value older than 12 s means one acceptWaveform plus decode call has
                // not returned; the stuck thread cannot be interrupted, so the instance is only
                // flagged stalled and start will refuse it.
                long since = processingSince;
                if (since > 0 && System.currentTimeMillis() - since > 12000) {
                    stalled = true;
                    diag("fatal", "本地推理卡死（单块音频>12s 无进展）已听=" + fmt(fedSec) + "s partial=" + partialCount + " 断句=" + finalCount + "——该机型推理过慢");
                    CrashReporter.log("decode 看门狗触发: 已听=" + fmt(fedSec) + "s partial=" + partialCount + " 断句=" + finalCount);
                    if (callback != null) { callback.onError("engine"); }
                    running = false;
                    break;
                }
            }
        }, "sherpa-watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
    }

    /** 前端 WebView 采集块入队；原生采集尚未出数据时切换到 web 模式。 */
    public void feedPcm(short[] samples, int rate) {
        // Ignored outside a session and for null or empty arrays.
        if (!running || samples == null || samples.length == 0) { return; }
        // 任何喂入都算 WebView 数据流活跃：WebView 无数据超时的依据
        webLastChunkWall = System.currentTimeMillis();
        if ("native".equals(captureMode)) {
            // 原生录音仍开着且拿到过原生数据（healthy 或已喂入 >0.5s）就忽略 web 块
            if (audioRecord != null && (nativeHealthy || nativeSec > 0.5f)) {
                // The first web chunk decides: an open recorder that is healthy or has already fed
                // more than 0.5 s keeps native mode and the web chunk is dropped.
                diag("webnotneeded", "原生采集正常，无需 WebView 采集");
                return;
            }
            // Otherwise the session switches to web for good; captureLoop sees the new mode and
            // returns, and the recorder is released here.
            captureMode = "web";
            diag("audio", "已切换为 WebView 采集（Chromium 音频栈）");
            releaseNativeRecorder();
        }
        // Example: with 30 chunks queued, the 6 oldest are dropped to reach 24 and the new chunk
        // makes 25, so a slow decoder loses old audio instead of blocking the WebView thread.
        while (queue.size() > 24) { queue.poll(); }   // 背压：积压超 24 块丢最旧块，不阻塞调用线程
        queue.offer(new PcmChunk(samples, rate));
    }

    /** 停止采集 + 解码，短暂等待线程退出。 */
    public synchronized void stop() {
        // running is cleared first so both loops stop; the joins are short and do not guarantee
        // the threads have exited, which is why start and release wait longer.
        running = false;
        releaseNativeRecorder();
        // Also drops any self-test tone that was never decoded.
        queue.clear();
        Thread d = decodeThread, c = captureThread;
        if (c != null) { try { c.join(250); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
        if (d != null) { try { d.join(350); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
        Log.i("SherpaOnnxEngine", "stopped");
    }

    /** 停止并释放识别器；解码线程卡死时放弃识别器而不调原生 release。 */
    public synchronized void release() {
        stop();
        // 给解码线程更多时间退出；仍不退出则不释放原生资源
        Thread d = decodeThread;
        // Gives the decode thread a further 2 s beyond stop's 350 ms.
        if (d != null && d.isAlive()) {
            try { d.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        if (d != null && d.isAlive()) {
            Log.i("SherpaOnnxEngine", "release: decode thread stuck, abandon recognizer (no release)");
            // Dropping the references without releasing avoids freeing native objects that the
            // stuck thread may still be using.
            recognizer = null;   // 只置空引用，不调原生 release
            stream = null;
            return;
        }
        destroyRecognizer();
    }

    /** 释放 native 识别器与流（调用点已保证解码线程退出）。 */
    private void destroyRecognizer() {
        // The stream is freed before the recognizer that created it; exceptions are swallowed so
        // both references are always cleared.
        if (stream != null) {
            try { stream.release(); } catch (Throwable ignored) {}
            stream = null;
        }
        if (recognizer != null) {
            try { recognizer.release(); } catch (Throwable ignored) {}
            recognizer = null;
        }
    }

    /** 状态行：音频源、已听秒数、断句数、partial 数与最近文本。 */
    public String snapshot() {
        // Reads volatile fields one by one without a lock, so the values can come from slightly
        // different moments.
        return "src=" + audioDesc + "(" + captureMode + ")"
                + " 已听=" + fmt(fedSec) + "s"
                + " 断句=" + finalCount
                + " partial=" + partialCount
                + (lastText.isEmpty() ? "" : " 文本=" + lastText);
    }

    /**
     * Swaps the fields to null before releasing so feedPcm sees no recorder at once; synchronized
     * so the capture thread and stop cannot release the same objects twice, and the AGC is freed
     * before the recorder whose session it is attached to.
     */
    private synchronized void releaseNativeRecorder() {
        AudioRecord rec = audioRecord;
        audioRecord = null;
        AutomaticGainControl agc = agcEffect;
        agcEffect = null;
        if (agc != null) { try { agc.release(); } catch (Exception ignored) {} }
        if (rec != null) {
            try { rec.stop(); } catch (Exception ignored) {}
            try { rec.release(); } catch (Exception ignored) {}
        }
    }

    /* ================= 音频解码线程 ================= */

    private void decodeLoop() {
        // Owns the session's stream from creation to release: it dequeues chunks, feeds and
        // decodes them, runs the self-test, reports text and enforces the audio-silence timeouts;
        // it needs a recognizer already built by prepare.
        long lastHeartbeat = 0;
        OnlineStream s = null;
        try {
            // Published to the field so destroyRecognizer can reach the stream from another
            // thread.
            s = recognizer.createStream();
            stream = s;
            while (running) {
                PcmChunk chunk;
                try {
                    // The 250 ms timeout lets the loop notice running going false and check the
                    // silence timeouts while no audio arrives.
                    chunk = queue.poll(250, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                long now = System.currentTimeMillis();
                if (chunk == null) {
                    // 长时间无音频：发心跳证明线程活着
                    if (now - lastHeartbeat > 2000) {
                        // Heartbeat at most once every 2 s while idle.
                        lastHeartbeat = now;
                        diag("feed", "已听 " + fmt(fedSec) + "s（来源 " + captureMode + "），partial " + partialCount
                                + "，断句 " + finalCount + "，等待音频…");
                    }
                    // web 模式 4s 无喂入，或原生未健康且 14s 无任何音频块 → 报音频错误
                    if ("web".equals(captureMode) && (webLastChunkWall > 0 && now - webLastChunkWall > WEB_SILENCE_TIMEOUT_MS)) {
                        // Fires only after at least one web chunk has arrived and then none for 4
                        // s.
                        diag("fatal", "WebView 采集 4s 无音频");
                        if (callback != null) { callback.onError("audio"); }
                        running = false;
                    } else if ("native".equals(captureMode) && !nativeHealthy && now - lastChunkWall > 14000) {
                        // Applies only while no candidate is healthy, counting from session start
                        // or the last chunk; a healthy recorder that goes silent does not trigger
                        // it.
                        diag("fatal", "两个采集通道均无音频（已等待 14s）");
                        if (callback != null) { callback.onError("audio"); }
                        running = false;
                    }
                    continue;
                }
                lastChunkWall = now;
                // Marks the start of native work for the watchdog.
                processingSince = now;
                float[] samples = resample(chunk.data, chunk.data.length, chunk.rate);
                s.acceptWaveform(samples, TARGET_RATE);
                // For example, 1600 resampled samples add 0.1 s.
                float sec = samples.length / (float) TARGET_RATE;
                fedSec += sec;
                // Native-mode seconds are what captureLoop's throughput check measures, so a slow
                // decoder also lowers a candidate's measured throughput.
                if ("native".equals(captureMode)) { nativeSec += sec; }
                // Decodes until the stream has no more complete frames pending.
                while (recognizer.isReady(s)) {
                    recognizer.decode(s);
                }
                decodeChunks++;
                if (selfTesting && decodeChunks <= chunkDoneAt.length) {
                    // Records each chunk's completion time so a failed self-test can show which
                    // chunks were slow.
                    chunkDoneAt[decodeChunks - 1] = System.currentTimeMillis();   // 每块完成时点，自检失败时诊断哪几块慢
                }
                if (selfTesting) {
                    if (decodeChunks >= 10) {
                        selfTesting = false;
                        // Resetting the stream discards the tone's decoder state and result before
                        // real audio is decoded.
                        recognizer.reset(s);
                        partialCount = 0; finalCount = 0; lastText = ""; lastEmitted = "";
                        // 自检的 1s 合成音不计入已听秒数
                        fedSec = Math.max(0f, fedSec - 1f);
                        // Ten 0.1 s tone chunks make exactly 1 s, removed from both totals and
                        // clamped at zero.
                        nativeSec = Math.max(0f, nativeSec - 1f);
                    }
                    // Self-test chunks skip endpoint and text handling, and the watchdog mark is
                    // cleared here because the code below is not reached.
                    processingSince = 0; continue;
                }
                // Endpoint is decided by the rules set in prepare.
                boolean endpoint = recognizer.isEndpoint(s);
                String text = recognizer.getResult(s).text;
                text = text == null ? "" : text.trim();
                if (!text.isEmpty()) { lastText = text; }
                processingSince = 0;   // 解码完成，解除看门狗计时
                if (endpoint) {
                    // Reset after every endpoint so the next utterance starts empty; a final is
                    // reported only for non-empty text.
                    recognizer.reset(s);
                    if (!text.isEmpty()) {
                        finalCount++;
                        lastEmitted = "";
                        diag("text", "断句#" + finalCount + "：「" + text + "」");
                        if (callback != null) { callback.onFinal(text); }
                    }
                } else if (!text.isEmpty() && !text.equals(lastEmitted)) {
                    // Partials are sent only when the text changed since the last one sent.
                    lastEmitted = text;
                    partialCount++;
                    if (callback != null) { callback.onPartial(text); }
                }
                if (now - lastHeartbeat > 2000) {
                    lastHeartbeat = now;
                    diag("feed", "已听 " + fmt(fedSec) + "s（来源 " + captureMode + "），partial " + partialCount
                            + "，断句 " + finalCount
                            + (lastText.isEmpty() ? "" : "，当前「" + lastText + "」"));
                }
            }
        } catch (Throwable t) {
            // Any throwable from the recognizer or a callback ends the session as an engine error.
            diag("fatal", "解码线程异常退出: " + t);
            if (callback != null) { callback.onError("engine"); }
            processingSince = 0;
            running = false;
        } finally {
            if (s != null) {
                // The stream is owned by this thread and freed on every exit path.
                try { s.release(); } catch (Throwable ignored) {}
            }
            stream = null;
        }
        Log.i("SherpaOnnxEngine", "decode loop exit");
    }

    /** 秒数格式化为一位小数 */
    private static String fmt(float v) {
        // One decimal place in Locale.US, so 3.14 gives "3.1" whatever the device locale.
        return String.format(Locale.US, "%.1f", v);
    }

    /* ================= 音频采集线程（候选穷举 + 吞吐复核）================= */

    private AudioRecord openCandidate(CaptureCandidate cand) {
        // Returns a recording AudioRecord, or null after freeing whatever was created, so the
        // caller can move on to the next candidate.
        try {
            int minBuf = AudioRecord.getMinBufferSize(cand.rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code for an unsupported configuration; 0
            // is treated as invalid too.
            if (minBuf <= 0) {
                diag("audio", cand.desc + "：minBufferSize 无效（" + minBuf + "），跳过");
                return null;
            }
            // At least four times the minimum or four 100 ms chunks of 16-bit samples: 1600 * 2 *
            // 4 = 12800 bytes at 16 kHz, 38400 at 48 kHz.
            int bufBytes = Math.max(minBuf * 4, cand.rate * CHUNK_MS / 1000 * 2 * 4);
            AudioRecord rec = new AudioRecord(cand.source, cand.rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufBytes);
            // The constructor can leave the recorder uninitialized instead of throwing, so the
            // state is checked explicitly.
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                diag("audio", cand.desc + "：初始化失败，跳过");
                rec.release();
                return null;
            }
            try {
                rec.startRecording();
            } catch (Throwable t) {
                diag("audio", cand.desc + "：startRecording 失败 " + t);
                rec.release();
                return null;
            }
            // startRecording can return without the recorder actually recording, hence this second
            // check.
            if (rec.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                diag("audio", cand.desc + "：录音状态未激活，跳过");
                rec.release();
                return null;
            }
            // 远场档给录音会话挂 AGC
            if (farMic) {
                // An AGC failure is logged and capture continues without it.
                try {
                    AutomaticGainControl agc = AutomaticGainControl.create(rec.getAudioSessionId());
                    if (agc != null) {
                        agcEffect = agc;
                        agc.setEnabled(true);
                        diag("audio", cand.desc + "：AGC 已挂载（户外自动增益）");
                    } else {
                        diag("audio", cand.desc + "：AGC 不可用（机型不支持），按原样采集");
                    }
                } catch (Throwable t) {
                    diag("audio", "AGC 挂载失败（不影响采集）：" + t);
                }
            }
            audioDesc = cand.desc;
            diag("audio", "音频源=" + cand.desc + "，minBuf=" + minBuf);
            return rec;
        } catch (Throwable t) {
            diag("audio", cand.desc + "：创建异常 " + t);
            return null;
        }
    }

    /** 本会话候选尝试次序：记住的 preferred 优先，其余静态序随后 */
    private static int[] startOrder() {
        // Example: preferredCandidate 3 with six candidates gives [3, 0, 1, 2, 4, 5]; -1 or an
        // out-of-range value gives [0, 1, 2, 3, 4, 5].
        int n = CANDIDATES.length;
        int[] order = new int[n];
        int k = 0;
        int pref = preferredCandidate;
        if (pref >= 0 && pref < n) { order[k++] = pref; }
        for (int i = 0; i < n; i++) {
            if (i != pref) { order[k++] = i; }
        }
        return order;
    }

    /**
     * Walks the start order once per session: it opens a candidate, streams its audio into the
     * queue, drops it on a read error, a no-data streak or low throughput, and moves on; it
     * returns when running ends or web mode takes over.
     */
    private void captureLoop() {
        int[] order = startOrder();
        int pos = 0;
        try {
            while (running) {
                if (pos >= order.length) {
                    // 全部候选不可用：请求前端启动 WebView 采集
                    if (running && "native".equals(captureMode)) {
                        // Native capture has no further fallback; audio must now arrive through
                        // feedPcm.
                        diag("wantsweb", "Java AudioRecord 全部候选不可用，请前端启动 WebView 采集");
                    }
                    break;
                }
                // Checked before each candidate is opened so a web switch stops the search.
                if ("web".equals(captureMode)) { return; }   // 已切到 WebView 采集
                int candIdx = order[pos];
                AudioRecord rec = openCandidate(CANDIDATES[candIdx]);
                if (rec == null) { pos++; continue; }
                // Published so feedPcm can see that a native recorder is open.
                audioRecord = rec;
                long candStartWall = System.currentTimeMillis();
                // Throughput is measured from these per-candidate baselines, not from session
                // totals.
                float candStartNativeSec = nativeSec;
                long noDataSince = 0;
                diag("audio", "录音已启动，等待音频数据…");
                int captureRate = CANDIDATES[candIdx].rate;
                int chunkSamples = captureRate * CHUNK_MS / 1000;
                short[] buf = new short[chunkSamples];
                boolean candidateDead = false;
                while (running && "native".equals(captureMode) && !candidateDead) {
                    int n;
                    try {
                        // A non-blocking read returns 0 at once when nothing is buffered, so the
                        // loop sleeps 20 ms between empty reads while timing the no-data streak.
                        n = rec.read(buf, 0, buf.length, AudioRecord.READ_NON_BLOCKING);
                    } catch (Throwable t) {
                        diag("audio", CANDIDATES[candIdx].desc + " 读取异常: " + t);
                        break;
                    }
                    long now = System.currentTimeMillis();
                    if (n <= 0) {
                        // 持续无数据：换下一个候选
                        if (noDataSince == 0) { noDataSince = now; }
                        else if (now - noDataSince > NO_DATA_SWITCH_MS) {
                            // The first empty read starts the streak; once it passes 1.8 s the
                            // candidate is dropped.
                            diag("audio", CANDIDATES[candIdx].desc + " 连续 " + (NO_DATA_SWITCH_MS / 1000f) + "s 无任何数据，换下一候选");
                            break;
                        }
                        try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
                        continue;
                    }
                    noDataSince = 0;
                    // The read buffer is reused, so each queued chunk gets its own copy of exactly
                    // n samples.
                    short[] copy = new short[n];
                    System.arraycopy(buf, 0, copy, 0, n);
                    queue.offer(new PcmChunk(copy, captureRate));
                    // 实际吞吐复核：看已解码的原生秒数与墙钟的比例，低于阈值视为吞吐不足
                    if (now - candStartWall > THROUGHPUT_EVAL_MS) {
                        // Evaluated on every successful read after 5 s; for example, at 5.5 s wall
                        // time 0.9 s captured is below 1.1 s and drops the candidate, while 3 s
                        // passes.
                        float captured = nativeSec - candStartNativeSec;
                        float wallSec = (now - candStartWall) / 1000f;
                        if (captured < THROUGHPUT_MIN_RATIO * wallSec) {
                            diag("audio", CANDIDATES[candIdx].desc + " 吞吐过低（" + fmt(captured) + "s/"
                                    + fmt(wallSec) + "s），判定该音源不可用");
                            break;
                        }
                        // The first pass marks the session healthy and stores the index globally
                        // for later sessions.
                        if (!nativeHealthy) {
                            nativeHealthy = true;
                            preferredCandidate = candIdx;
                            diag("audio", "候选 " + CANDIDATES[candIdx].desc + " 工作正常，已记住");
                        }
                    }
                }
                // Reached on stop, web switch, read error, no-data streak or low throughput; the
                // recorder is always released before the next candidate is tried.
                releaseNativeRecorder();
                if (running && !"web".equals(captureMode)) {
                    nativeHealthy = false;   // the healthy mark was this candidate's
                    pos++;   // 不可用，换下一个候选
                } else {
                    return;
                }
            }
        } catch (Throwable t) {
            // An unexpected error still asks the front end for WebView capture when the session is
            // live in native mode.
            diag("fatal", "采集线程异常退出: " + t);
            if (running && "native".equals(captureMode)) {
                nativeHealthy = false;
                diag("wantsweb", "采集线程异常，请前端启动 WebView 采集");
            }
        }
        Log.i("SherpaOnnxEngine", "capture loop exit");
    }

    /** 短 buffer 线性插值重采样到 16kHz。captureRate==16k 时直接转 float。 */
    private static float[] resample(short[] in, int n, int captureRate) {
        // Uses long arithmetic to avoid overflow; 4800 samples at 48 kHz give 1600, and the length
        // is at least 1.
        int outLen = (int) ((long) n * TARGET_RATE / captureRate);
        if (outLen < 1) { outLen = 1; }
        float[] out = new float[outLen];
        // At 16 kHz the samples are only scaled by 1/32768 into the range -1 to just under 1.
        if (captureRate == TARGET_RATE) {
            for (int i = 0; i < outLen; i++) {
                out[i] = in[i] / 32768.0f;
            }
            return out;
        }
        for (int i = 0; i < outLen; i++) {
            // Position in the input: at 48 kHz p = 3i with zero fraction, so every third sample is
            // taken; at 44100 Hz, i = 1 gives p = 2.75625, which blends in[2] and in[3].
            double p = i * (double) captureRate / TARGET_RATE;
            int i0 = (int) p;
            // Clamped so the last output never reads past the input.
            int i1 = Math.min(i0 + 1, n - 1);
            double frac = p - i0;
            out[i] = (float) ((in[i0] * (1 - frac) + in[i1] * frac) / 32768.0);
        }
        return out;
    }

    /**
     * Raw 16-bit samples with their own capture rate, so native chunks at 16 or 48 kHz and web
     * chunks at any rate can share one queue and be resampled per chunk.
     */
    private static final class PcmChunk {
        final short[] data;
        final int rate;
        PcmChunk(short[] data, int rate) { this.data = data; this.rate = rate; }
    }
}
