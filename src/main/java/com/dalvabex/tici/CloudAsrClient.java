/*
 * Streams 16 kHz 16-bit mono PCM to a cloud speech-recognition service over a duplex WebSocket and
 * passes partial and final sentences to a Callback. start() opens a socket, and its onOpen sends
 * run-task. Until task-started arrives, sendAudio queues frames in preBuf. flushPreBuf drains that
 * queue on task-started, on the next send, or when a warm standby is promoted. One shared listener
 * serves both the main socket and an optional warm standby socket; it tells them apart by the warm
 * role request header and by identity against curWs, so events from replaced sockets are dropped.
 * When the server ends or rejects a task while the callback still reports recording, the client
 * either promotes a ready standby or cancels the socket and calls start() again, with counters
 * capping these restarts; close() stops everything for good.
 */
package com.dalvabex.tici;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 云端实时识别客户端（DashScope paraformer-realtime-v2，WebSocket 双工）。
 *  - 用 WebSocket 协议 ping（pingInterval=20s）保活，run-task 同时请求 heartbeat。
 *  - task-started 之前的音频暂存在 preBuf，就绪后一次性发出。
 *  - 主任务运行超过 WARM_AFTER_MS 后预连一条热备连接（同样发 run-task）；主任务被服务端
 *    回收（task-finished）时若热备已就绪则直接接管，否则静默重建。
 */
public class CloudAsrClient {
    /**
     * The listener invokes these on OkHttp's WebSocket thread. diag also calls onDiag from caller
     * threads such as start(). isRecording is polled on task-finished and on NO_VALID_AUDIO to
     * choose between a quiet shutdown and a restart.
     */
    public interface Callback {
        void onReady();                 // task-started，可开始送音频
        void onPartial(String text);    // 中间结果（end_time<0）
        void onFinal(String text);      // 定稿句（end_time>=0）
        void onError(String kind, String msg);
        /** 诊断回调，stage 形如 "cloud" / "fatal"。 */
        void onDiag(String stage, String msg);
        /** 是否仍在录音，决定任务被回收时是否自动重建。 */
        boolean isRecording();
    }

    private static final String TAG = "CloudAsrClient";
    /**
     * This endpoint can be replaced with the tici.asr.url system property, which both start() and
     * maybeWarmStandby() read.
     */
    private static final String WS_URL = "wss://dashscope.aliyuncs.com/api-ws/v1/inference";
    private static final String MODEL = "paraformer-realtime-v2";

    private final String apiKey;
    private final Callback callback;

    /**
     * Switches sendAudio between buffering and direct sending. It is set on task-started or on
     * promotion, and cleared on quiet reclaim, restart, task-finished and close.
     */
    private volatile boolean taskStarted = false;
    /**
     * Set both by close() and by each restart path just before start(). start() tells the two
     * apart by whether curWs is still held.
     */
    private volatile boolean closed = false;
    private String taskId;              // 主任务 id
    /**
     * Only the send paths read ws; close() nulls it so sendAudio and finish return early.
     */
    private WebSocket ws;               // =curWs，供发送路径使用
    /**
     * The listener compares each event's socket against this reference to ignore sockets that were
     * replaced or cancelled.
     */
    private volatile WebSocket curWs;   // 当前实际承载语音的连接（主/接管）
    private int noAudioRestarts = 0;    // 无有效音频重建连续计数（成功出结果后清零）
    private int finishRestarts = 0;     // task-finished 非主动静默重建计数（60s 窗口，防无限循环）
    /**
     * Compared with elapsedRealtime: once more than 60 000 ms have passed since it, the window
     * restarts and finishRestarts drops to 0.
     */
    private long finishWinStart = 0;

    // —— 热备连接状态（见类注释）——
    private static final long WARM_AFTER_MS = 40_000;       // 主任务龄超过此值后开始预连热备
    private static final long WARM_RETRY_GAP_MS = 10_000;   // 热备冷却，避免抖动时风暴重试
    private volatile boolean warmReady = false;             // 热备 task-started 后置真
    private volatile boolean warmRequested = false;         // 已发起热备预连
    private volatile WebSocket warmWs;
    private String warmTaskId;
    /**
     * elapsedRealtime at the last task-started on the main path; a value of 0 or less means no
     * task has started yet, and maybeWarmStandby waits in that case.
     */
    private long taskStartedAt = 0;
    /**
     * Set both when a standby is opened and when one is discarded; maybeWarmStandby waits
     * WARM_RETRY_GAP_MS after either.
     */
    private long warmTriedAt = 0;

    // pre-roll：task-started 前先攒着，最多约 3 秒音频
    private static final int PRE_BUF_LIMIT = 96_000; // 16kHz 16bit 单声道 ≈ 3s
    /**
     * Compared with OkHttp's queueSize(), the bytes queued but not yet transmitted; above 65 536,
     * the new frame is dropped instead of sent.
     */
    private static final long MAX_SEND_QUEUE_BYTES = 64 * 1024;
    private final ArrayDeque<byte[]> preBuf = new ArrayDeque<>();
    private int preBufBytes = 0;
    private int droppedFrames = 0;

    // 真实音频计时（诊断用）：只对真正发出去的字节累计时长
    private static final long BYTES_PER_AUDIO_MS = 32; // 16kHz * 2B = 32 字节 = 1ms
    private volatile long audioMs = 0;
    /**
     * Uses integer division per frame: a 3200-byte frame adds 100 ms, and a 31-byte frame adds
     * nothing.
     */
    private void countAudio(byte[] pcm) {
        if (pcm == null || pcm.length <= 0) return;
        audioMs += pcm.length / BYTES_PER_AUDIO_MS;
    }
    public long getAudioMs() { return audioMs; }
    public boolean isTaskStarted() { return taskStarted; }
    public int getDroppedFrames() { return droppedFrames; }

    /**
     * A lazy singleton shared by all instances and by both the main and standby sockets; volatile
     * lets the double-checked read see the fully built client.
     */
    private static volatile OkHttpClient sharedClient;

    private static OkHttpClient client() {
        if (sharedClient == null) {
            synchronized (CloudAsrClient.class) {
                if (sharedClient == null) {
                    // readTimeout 0 turns off the read timeout so a quiet stream is not dropped,
                    // while pingInterval sends protocol pings every 20 s and fails the socket if a
                    // pong is missed.
                    sharedClient = new OkHttpClient.Builder()
                            .connectTimeout(6, TimeUnit.SECONDS)
                            .readTimeout(0, TimeUnit.MILLISECONDS)
                            .pingInterval(20, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(true)
                            .build();
                }
            }
        }
        return sharedClient;
    }

    public CloudAsrClient(String apiKey, Callback cb) {
        this.apiKey = apiKey;
        this.callback = cb;
    }

    /**
     * Exceptions thrown by the callback are swallowed so a diagnostic cannot break the listener or
     * the send path.
     */
    private void diag(String stage, String msg) {
        Log.i(TAG, "[" + stage + "] " + msg);
        if (callback != null) {
            try { callback.onDiag(stage, msg); } catch (Throwable ignore) {}
        }
    }

    /**
     * A single listener instance for every socket this client opens; all routing depends on socket
     * identity and the role header.
     */
    private final WebSocketListener listener = new WebSocketListener() {
        @Override public void onOpen(WebSocket webSocket, Response response) {
            // Runs for main and standby sockets alike. The role header on the originating request
            // picks which task id goes into run-task, so warmTaskId must be set before the standby
            // socket is created.
            try {
                JSONObject parameters = new JSONObject();
                parameters.put("format", "pcm");
                // format pcm and sample_rate 16000 must match the frames sendAudio forwards
                // unchanged.
                parameters.put("sample_rate", 16000);
                parameters.put("language_hints", new JSONArray(Arrays.asList("zh", "en")));
                parameters.put("disfluency_removal_enabled", true);
                parameters.put("max_sentence_silence", 500);
                parameters.put("inverse_text_normalization_enabled", false);
                parameters.put("speech_noise_threshold", 0.2);
                parameters.put("punctuation_prediction_enabled", true);
                parameters.put("heartbeat", true);   // 请求保活心跳

                JSONObject payload = new JSONObject();
                payload.put("task_group", "audio");
                payload.put("task", "asr");
                payload.put("function", "recognition");
                payload.put("model", MODEL);
                payload.put("parameters", parameters);
                payload.put("input", new JSONObject());

                JSONObject header = new JSONObject();
                header.put("action", "run-task");
                header.put("task_id",
                        "warm".equals(response.request().header("X-GeekTip-Role"))
                                ? warmTaskId : taskId);
                header.put("streaming", "duplex");

                JSONObject msg = new JSONObject();
                msg.put("header", header);
                msg.put("payload", payload);

                webSocket.send(msg.toString());
                diag("cloud", "已发送 run-task，等待 task-started");
            } catch (Throwable t) {
                diag("fatal", "run-task 构造失败: " + t);
                if (callback != null) callback.onError("failed", String.valueOf(t));
            }
        }

        @Override public void onMessage(WebSocket webSocket, String text) {
            // 已接管为主连接的热备按主连接处理
            boolean isWarm = webSocket != curWs
                    && "warm".equals(webSocket.request().header("X-GeekTip-Role"));
            if (isWarm) {
                // 热备连接：task-started 置就绪；task-failed / task-finished 丢弃热备
                try {
                    JSONObject msg = new JSONObject(text);
                    JSONObject h = msg.optJSONObject("header");
                    String ev = h != null ? h.optString("event", "") : "";
                    if ("task-started".equals(ev)) {
                        warmReady = true;
                        diag("cloud", "热备连接就绪（待命，任务回收时 0 等待接管）");
                    } else if ("task-failed".equals(ev) || "task-finished".equals(ev)) {
                        // A standby whose task ends or fails is closed and put in cooldown, so
                        // maybeWarmStandby can try again later.
                        discardWarm();
                    }
                } catch (Throwable ignore) { }
                return;
            }
            if (webSocket != curWs) return; // 已被接管/关闭的旧连接，忽略
            try {
                JSONObject msg = new JSONObject(text);
                JSONObject header = msg.optJSONObject("header");
                String event = header != null ? header.optString("event", "") : "";
                if ("task-started".equals(event)) {
                    taskStarted = true;
                    taskStartedAt = SystemClock.elapsedRealtime();
                    diag("cloud", "云端识别就绪（task-started），开始送音频");
                    // Pre-roll is sent before onReady so that buffered audio goes out ahead of
                    // anything the caller sends in response.
                    flushPreBuf();
                    if (callback != null) callback.onReady();
                } else if ("result-generated".equals(event)) {
                    noAudioRestarts = 0; // 有识别产出，清零无音频重建计数
                    maybeWarmStandby();   // 主任务到龄后预连热备（自限）
                    JSONObject payload = msg.optJSONObject("payload");
                    JSONObject out = payload != null ? payload.optJSONObject("output") : null;
                    JSONObject sentence = out != null ? out.optJSONObject("sentence") : null;
                    if (sentence == null) return;
                    String t = sentence.optString("text", "").trim();
                    if (t.isEmpty()) return;
                    // A missing end_time defaults to -1 and counts as partial; end_time 0 or 1530
                    // gives onFinal.
                    boolean sentenceEnd = sentence.optLong("end_time", -1) >= 0;
                    if (callback != null) {
                        if (sentenceEnd) callback.onFinal(t);
                        else callback.onPartial(t);
                    }
                } else if ("task-failed".equals(event)) {
                    String errMsg = header.optString("error_message", "task-failed");
                    String errCode = header.optString("error_code", "failed");
                    if (errCode != null && errCode.contains("NO_VALID_AUDIO") && !closed) {
                        // 未在录音：闲置任务被回收，安静关闭
                        if (callback == null || !callback.isRecording()) {
                            diag("cloud", "闲置任务被服务端回收（预热/暂停期，正常）");
                            closed = true;
                            taskStarted = false;
                            return;
                        }
                        // 录音中：超过 8 次连续重建则报错停止，否则静默重建
                        if (++noAudioRestarts > 8) {
                            diag("fatal", "云端识别连续无有效音频（" + noAudioRestarts + " 次），停止自动重建");
                            if (callback != null) callback.onError("failed", errCode + ": " + errMsg);
                            return;
                        }
                        taskStarted = false;
                        diag("cloud", "长时间未检测到有效语音，自动重建识别任务继续监听（第 " + noAudioRestarts + " 次）");
                        // Setting closed before cancelling, and then replacing curWs in start(),
                        // keeps the cancelled socket's failure callback from reporting an error.
                        WebSocket old = curWs;
                        closed = true;
                        if (old != null) try { old.cancel(); } catch (Throwable ignore) {}
                        // preBuf is cleared under the client lock because sendAudio, which holds
                        // the same lock, may be appending from another thread.
                        synchronized (CloudAsrClient.this) {
                            preBufBytes = 0;
                            preBuf.clear();
                        }
                        start();
                        return;
                    }
                    diag("fatal", "云端识别失败（" + errCode + "）：" + errMsg);
                    if (callback != null) callback.onError("failed", errCode + ": " + errMsg);
                } else if ("task-finished".equals(event)) {
                    diag("cloud", "任务结束（task-finished）");
                    taskStarted = false;
                    if (!closed) {
                        if (callback == null || !callback.isRecording()) {
                            closed = true;
                            return;
                        }
                        // 60s 内 >4 次任务回收则停止重建并报 closed，避免无限循环
                        final long now = SystemClock.elapsedRealtime();
                        // Example: task-finished at 0, 10, 20, 30 and 40 s counts 1 to 5, and the
                        // fifth stops. One arriving more than 60 s after the window start resets
                        // the count to 1.
                        if (now - finishWinStart > 60_000) { finishWinStart = now; finishRestarts = 0; }
                        if (++finishRestarts > 4) {
                            closed = true;
                            diag("fatal", "task-finished 60s 内超 4 次，停止自动重建");
                            if (callback != null) callback.onError("closed", "task-finished");
                            return;
                        }
                        // 热备已就绪则接管，否则静默重建
                        if (warmReady && promoteWarm()) return;
                        diag("cloud", "任务被服务端回收，静默重建（" + finishRestarts + "/4）");
                        WebSocket old = curWs;
                        closed = true;
                        if (old != null) try { old.cancel(); } catch (Throwable ignore) {}
                        start();
                    }
                }
            } catch (Throwable t) {
                diag("fatal", "解析云端消息失败: " + t);
            }
        }

        // Binary frames from the server are ignored.
        @Override public void onMessage(WebSocket webSocket, ByteString bytes) { }

        @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // Failures on the warm socket, or after closed is set, produce no error callback. The
            // lock lets a start() that is still storing this socket as curWs finish first.
            synchronized (CloudAsrClient.this) {
                if (closed || webSocket != curWs) return;
            }
            // response is null when the failure had no HTTP reply, such as a dropped socket; code
            // 0 then maps to kind network.
            int code = response != null ? response.code() : 0;
            String hint = (code == 401 || code == 403) ? "（API Key 无效或未开通）" : "";
            diag("fatal", "云端连接失败" + hint + "：" + t);
            if (callback != null) {
                if (code == 401 || code == 403) callback.onError("no-key", "http-" + code + ": " + t);
                else callback.onError("network", String.valueOf(t));
            }
        }

        @Override public void onClosed(WebSocket webSocket, int code, String reason) {
            // A server close of curWs while not closed is reported as onError closed, with no
            // automatic restart, unlike task-finished.
            if (webSocket != curWs) return;
            diag("cloud", "连接关闭（" + code + "）");
            if (!closed) {
                closed = true;
                taskStarted = false;
                if (callback != null) callback.onError("closed", "连接被服务端关闭（" + code + "）");
            }
        }
    };

    /** 建立连接；连接打开后发送 run-task。 */
    public synchronized void start() {
        // Each call makes a fresh taskId for the next run-task, resets audioMs and droppedFrames,
        // and replaces ws and curWs. It does not close an earlier socket, so the restart paths
        // cancel the old one first.
        if (closed && curWs == null) return; // close() 之后不复活
        closed = false; // 重建路径：closed 但仍持有 curWs 时允许重新启动
        droppedFrames = 0;
        audioMs = 0;
        // A UUID with its hyphens removed, leaving 32 hex characters.
        taskId = UUID.randomUUID().toString().replace("-", "");
        OkHttpClient c = client();
        Request req = new Request.Builder()
                .url(System.getProperty("tici.asr.url", WS_URL))
                .header("Authorization", "Bearer " + apiKey)
                .build();
        diag("cloud", "正在连接云端识别服务…");
        // newWebSocket returns at once; onOpen later reads taskId, which is already set by then.
        WebSocket w = c.newWebSocket(req, listener);
        // Both are assigned while holding the lock that onFailure takes before checking curWs.
        ws = w;
        curWs = w;
    }

    /**
     * 发送一帧 16kHz 16bit 单声道 PCM。
     * task-started 前先进 pre-roll 缓冲；发送队列积压过多时丢弃本帧。
     * 返回 false 表示本帧未能发送。
     */
    public synchronized boolean sendAudio(byte[] pcm) {
        // Returns true when a frame is buffered, sent, or dropped for backlog. It returns false
        // when closed, when there is no socket, when the input is empty, or when OkHttp refuses
        // the send.
        if (closed || ws == null || pcm == null || pcm.length == 0) return false;
        if (!taskStarted) {
            // Example with 3200-byte frames: 30 frames fill 96 000 bytes; the 31st would make 99
            // 200, so the oldest is dropped first and the total stays 96 000.
            if (preBufBytes + pcm.length > PRE_BUF_LIMIT) {
                byte[] drop = preBuf.pollFirst();
                if (drop != null) preBufBytes -= drop.length;
            }
            preBuf.addLast(pcm);
            preBufBytes += pcm.length;
            return true;
        }

        // Drains any leftover pre-roll first so buffered frames still go out ahead of this one.
        flushPreBuf();
        WebSocket w = ws;
        if (w != null) {
            long q = w.queueSize();
            if (q > MAX_SEND_QUEUE_BYTES) {
                // 保实时，丢弃本帧
                droppedFrames++;
                if (droppedFrames == 1 || droppedFrames % 200 == 0) {
                    diag("cloud", "发送积压 " + q / 1024 + "KB，丢帧保实时（累计 " + droppedFrames + " 块）");
                }
                // A dropped frame still returns true, so the caller can only tell it from a sent
                // one through getDroppedFrames().
                return true;
            }
        }
        // OkHttp's send returns false when the socket is closing or cancelled, or when its own
        // buffer is full; only accepted bytes add to audioMs.
        boolean sent = ws.send(ByteString.of(pcm));
        if (sent) countAudio(pcm);
        return sent;
    }

    // Synchronized: the reader thread flushes on task-started or a promotion while sendAudio adds.
    private synchronized void flushPreBuf() {
        // Sends on ws, which must already hold the started socket. If a send throws, that polled
        // frame is gone, the rest stay queued, and preBufBytes still matches them.
        while (!preBuf.isEmpty()) {
            byte[] b = preBuf.pollFirst();
            preBufBytes -= b.length;
            try {
                ws.send(ByteString.of(b));
                countAudio(b);
            } catch (Throwable t) {
                return;
            }
        }
        preBufBytes = 0;
    }

    /**
     * 热备预连：主任务运行超过 WARM_AFTER_MS 后，另开一条连接（header 标 X-GeekTip-Role=warm），
     * 同样发 run-task 待命。未关闭、无热备、未发起且不在冷却期内才触发。
     */
    private void maybeWarmStandby() {
        // Example: task-started at 0 s, and a result at 45 s passes the 40 s age check. If the
        // last standby attempt or discard was at 38 s, the 7 s gap is under 10 s, so the standby
        // waits for a result at 48 s or later.
        if (closed || warmWs != null || warmRequested) return;
        long now = SystemClock.elapsedRealtime();
        if (taskStartedAt <= 0 || now - taskStartedAt < WARM_AFTER_MS) return; // 主任务未到龄
        if (now - warmTriedAt < WARM_RETRY_GAP_MS) return; // 冷却，防风暴
        // warmRequested and warmWs together allow one standby at a time; only discardWarm,
        // promoteWarm and close clear them.
        warmRequested = true;
        warmTriedAt = now;
        warmReady = false;
        warmTaskId = UUID.randomUUID().toString().replace("-", "");
        Request req = new Request.Builder()
                .url(System.getProperty("tici.asr.url", WS_URL))
                .header("Authorization", "Bearer " + apiKey)
                .header("X-GeekTip-Role", "warm")
                .build();
        diag("cloud", "主任务龄 " + (now - taskStartedAt) / 1000 + "s，开热备连接预连");
        // Uses the shared listener; its onOpen picks warmTaskId through the role header, which is
        // why the id is set above first.
        warmWs = client().newWebSocket(req, listener);
    }

    /** 丢弃热备连接并进入冷却，之后可重新预连。 */
    private void discardWarm() {
        // Closes gracefully with code 1000; setting warmTriedAt starts the WARM_RETRY_GAP_MS
        // cooldown from now.
        WebSocket w = warmWs;
        warmWs = null;
        warmReady = false;
        warmTaskId = null;
        warmTriedAt = SystemClock.elapsedRealtime();
        warmRequested = false;
        if (w != null) try { w.close(1000, "warm-standby-discard"); } catch (Throwable ignore) {}
    }

    /**
     * 热备接管：取消原主连接，热备连接成为主连接并沿用其任务 id。
     * 返回 false 表示没有可用的热备，由调用方重建。
     */
    private boolean promoteWarm() {
        // Runs on the listener thread when the main socket reports task-finished. OkHttp's cancel
        // drops the old socket's queued frames. After the swap, taskId is the standby's id, so
        // finish() targets it, and taskStarted is true because the standby already saw
        // task-started.
        WebSocket w = warmWs;
        String tid = warmTaskId;
        if (w == null || tid == null) return false;
        WebSocket old = curWs;
        if (old != null) try { old.cancel(); } catch (Throwable ignore) {}
        warmWs = null; warmReady = false; warmTaskId = null; warmRequested = false;
        ws = w; curWs = w; taskId = tid; taskStarted = true;
        diag("cloud", "热备接管：任务回收后 0 等待续识别");
        flushPreBuf(); // 接管后把 pre-roll 缓冲一次性发出
        return true;
    }

    /** 通知云端结束当前任务（finish-task）。 */
    public synchronized void finish() {
        // Only sends finish-task. The server's task-finished then arrives in onMessage, where a
        // callback that still reports recording leads to a restart or promotion rather than a
        // shutdown.
        if (closed || ws == null) return;
        try {
            JSONObject header = new JSONObject();
            header.put("action", "finish-task");
            header.put("task_id", taskId);
            header.put("streaming", "duplex");
            JSONObject p = new JSONObject();
            p.put("input", new JSONObject());
            JSONObject msg = new JSONObject();
            msg.put("header", header);
            msg.put("payload", p);
            ws.send(msg.toString());
        } catch (Throwable ignore) { }
    }

    public synchronized void close() {
        // After close(), curWs is null, so later start() calls do nothing. A quiet reclaim sets
        // closed but keeps curWs, which is closed here.
        if (closed && curWs == null) return; // 幂等
        closed = true;
        taskStarted = false;
        preBuf.clear();
        preBufBytes = 0;
        // Closes gracefully. Because curWs is nulled below, later onClosed and onFailure events
        // for these sockets fail the identity check or see closed, and are ignored.
        try { if (ws != null) ws.close(1000, "bye"); } catch (Throwable ignore) { }
        ws = null;
        try { if (warmWs != null) warmWs.close(1000, "bye"); } catch (Throwable ignore) { }
        warmWs = null; warmReady = false; warmTaskId = null; warmRequested = false;
        curWs = null;
        Log.i(TAG, "closed");
    }
}
