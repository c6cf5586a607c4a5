/*
 * Stand-in for the cloud speech recognition service that CloudAsrClient talks to (the service
 * cannot be reached here). It speaks the duplex WebSocket protocol as the client uses it, on
 * 127.0.0.1, and recognises no words: it splits the 16 kHz s16le PCM it receives into speech and
 * silence by energy, and answers each sentence with a text computed from that sentence's audio,
 * its number and how long its speech lasted ("sentence#1 1.2s"). Partials go out while speech goes
 * on, a final after max_sentence_silence ms of silence or on finish-task.
 *
 * Run on its own: CloudAsrStandIn PORT KEY [NO_AUDIO_SECONDS [MAX_TASK_SECONDS]]; the app reaches
 * it with -Dtici.asr.url=ws://127.0.0.1:PORT/api-ws/v1/inference.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONObject;

public final class CloudAsrStandIn implements AutoCloseable {
    /** RMS of a 20 ms frame (s16le) above which it counts as speech: about -34 dBFS. */
    private static final double SPEECH_RMS = 655;
    private static final int FRAME_BYTES = 640;          // 20 ms at 16 kHz, 16 bit, mono
    private static final int PARTIAL_EVERY_MS = 200;

    private final String key;
    private final long noAudioMs;
    private final long maxTaskMs;
    private final MockWebServer server = new MockWebServer();
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
    private volatile int connections = 0;
    private volatile int closes = 0;

    /**
     * @param key       the API key accepted in "Authorization: Bearer KEY"
     * @param noAudioMs how long a task may go without speech before task-failed NO_VALID_AUDIO
     * @param maxTaskMs the longest task age before the service ends the task itself
     */
    public CloudAsrStandIn(String key, long noAudioMs, long maxTaskMs) {
        this.key = key;
        this.noAudioMs = noAudioMs;
        this.maxTaskMs = maxTaskMs;
    }

    /** Starts listening on 127.0.0.1 (port 0: any free port) and returns the WebSocket address. */
    public String start(int port) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                if (!("Bearer " + key).equals(request.getHeader("Authorization"))) {
                    return new MockResponse().setResponseCode(401).setBody("invalid api key");
                }
                connections++;
                return new MockResponse().withWebSocketUpgrade(new Session());
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return "ws://127.0.0.1:" + server.getPort() + "/api-ws/v1/inference";
    }

    /** Accepted WebSocket connections so far. */
    public int connections() { return connections; }

    /** Connections the client closed with a close frame so far. */
    public int closes() { return closes; }

    @Override public void close() throws IOException {
        timers.shutdownNow();
        server.shutdown();
    }

    /** One connection: at most one task at a time. */
    private final class Session extends WebSocketListener {
        private WebSocket socket;
        private String taskId;
        private long maxSilenceMs;
        private long audioMs;             // position in the received audio
        private int sentences;
        private long sentenceBegin = -1;  // -1: no sentence open
        private long sentenceEnd;
        private int speechMs;
        private int silenceMs;
        private long lastSpeechWall;
        private byte[] carry = new byte[0];
        private ScheduledFuture<?> watch;

        @Override public synchronized void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
        }

        @Override public synchronized void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject msg = new JSONObject(text);
                JSONObject header = msg.optJSONObject("header");
                String action = header != null ? header.optString("action") : "";
                String id = header != null ? header.optString("task_id") : "";
                if ("run-task".equals(action)) {
                    runTask(id, header, msg.optJSONObject("payload"));
                } else if ("finish-task".equals(action) && id.equals(taskId)) {
                    finishTask();
                } else {
                    fail(id, "InvalidParameter", "unknown action or task: " + action);
                }
            } catch (Exception e) {
                fail("", "InvalidParameter", "malformed message: " + e.getMessage());
            }
        }

        private void runTask(String id, JSONObject header, JSONObject payload) {
            JSONObject params = payload != null ? payload.optJSONObject("parameters") : null;
            if (id.isEmpty() || !"duplex".equals(header.optString("streaming"))
                    || payload.optString("model").isEmpty() || params == null
                    || !"pcm".equals(params.optString("format"))
                    || params.optInt("sample_rate") != 16000) {
                fail(id, "InvalidParameter", "run-task needs task_id, streaming duplex, model, pcm at 16000");
                return;
            }
            taskId = id;
            maxSilenceMs = params.optLong("max_sentence_silence", 800);
            audioMs = 0;
            sentenceBegin = -1;
            lastSpeechWall = System.currentTimeMillis();
            final long startedWall = lastSpeechWall;
            send(event("task-started"));
            watch = timers.scheduleAtFixedRate(() -> tick(id, startedWall), 50, 50, TimeUnit.MILLISECONDS);
        }

        private synchronized void tick(String id, long startedWall) {
            if (!id.equals(taskId)) return;
            long now = System.currentTimeMillis();
            if (now - startedWall >= maxTaskMs) {
                finishTask();
            } else if (sentenceBegin < 0 && now - lastSpeechWall >= noAudioMs) {
                fail(id, "ClientError.NO_VALID_AUDIO_ERROR", "no valid audio for " + noAudioMs + " ms");
            }
        }

        @Override public synchronized void onMessage(WebSocket webSocket, ByteString data) {
            if (taskId == null) {
                fail("", "InvalidState", "audio without a running task");
                return;
            }
            byte[] in = data.toByteArray();
            byte[] all = new byte[carry.length + in.length];
            System.arraycopy(carry, 0, all, 0, carry.length);
            System.arraycopy(in, 0, all, carry.length, in.length);
            int off = 0;
            for (; off + FRAME_BYTES <= all.length && taskId != null; off += FRAME_BYTES) frame(all, off);
            carry = java.util.Arrays.copyOfRange(all, off, all.length);
        }

        private void frame(byte[] pcm, int off) {
            double sum = 0;
            for (int i = off; i < off + FRAME_BYTES; i += 2) {
                int s = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
                sum += (double) s * s;
            }
            audioMs += 20;
            if (Math.sqrt(sum / (FRAME_BYTES / 2)) > SPEECH_RMS) {
                if (sentenceBegin < 0) { sentenceBegin = audioMs - 20; speechMs = 0; }
                speechMs += 20;
                silenceMs = 0;
                sentenceEnd = audioMs;
                lastSpeechWall = System.currentTimeMillis();
                if (speechMs % PARTIAL_EVERY_MS == 0) sendSentence(false);
            } else if (sentenceBegin >= 0) {
                silenceMs += 20;
                if (silenceMs >= maxSilenceMs) endSentence();
            }
        }

        private void endSentence() {
            sendSentence(true);
            sentences++;
            sentenceBegin = -1;
            lastSpeechWall = System.currentTimeMillis();
        }

        private void sendSentence(boolean fin) {
            JSONObject sentence = new JSONObject();
            try {
                sentence.put("text", String.format(Locale.US, "sentence#%d %.1fs", sentences + 1, speechMs / 1000f));
                sentence.put("begin_time", sentenceBegin);
                if (fin) sentence.put("end_time", sentenceEnd);
                JSONObject msg = event("result-generated");
                msg.put("payload", new JSONObject().put("output", new JSONObject().put("sentence", sentence)));
                send(msg);
            } catch (Exception ignore) {}
        }

        private void finishTask() {
            if (sentenceBegin >= 0) endSentence();
            send(event("task-finished"));
            endTask();
        }

        private void fail(String id, String code, String message) {
            try {
                JSONObject msg = event("task-failed");
                msg.getJSONObject("header").put("task_id", id).put("error_code", code).put("error_message", message);
                send(msg);
            } catch (Exception ignore) {}
            endTask();
        }

        private void endTask() {
            taskId = null;
            if (watch != null) watch.cancel(false);
        }

        private JSONObject event(String name) {
            try {
                return new JSONObject().put("header", new JSONObject().put("event", name).put("task_id", taskId))
                        .put("payload", new JSONObject());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private void send(JSONObject msg) { if (socket != null) socket.send(msg.toString()); }

        @Override public synchronized void onClosing(WebSocket webSocket, int code, String reason) {
            closes++;
            endTask();
            webSocket.close(1000, null);
        }

        @Override public synchronized void onFailure(WebSocket webSocket, Throwable t, Response response) {
            endTask();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: CloudAsrStandIn PORT KEY [NO_AUDIO_SECONDS [MAX_TASK_SECONDS]]");
            System.exit(2);
        }
        long noAudio = args.length > 2 ? Long.parseLong(args[2]) * 1000 : 10_000;
        long maxTask = args.length > 3 ? Long.parseLong(args[3]) * 1000 : 300_000;
        CloudAsrStandIn s = new CloudAsrStandIn(args[1], noAudio, maxTask);
        System.out.println("cloud recognition stand-in at " + s.start(Integer.parseInt(args[0])));
        Thread.currentThread().join();
    }
}
