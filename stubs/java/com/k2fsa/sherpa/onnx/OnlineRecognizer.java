/*
 * Stand-in for the sherpa-onnx streaming recogniser (the library, its native code and its neural
 * model cannot be had here): only the members SherpaOnnxEngine uses. It recognises no words. It
 * cuts the audio into 100 ms frames, tells speech from silence by each frame's energy, applies the
 * configured endpoint rules, and answers a text computed from the current utterance: its number
 * and how long its speech has lasted ("speech#2 1.3s"), empty while it holds no speech.
 */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;
import java.util.Locale;

public class OnlineRecognizer {
    /** RMS of a frame (samples in [-1, 1)) above which it counts as speech: about -34 dBFS. */
    private static final double SPEECH_RMS = 0.02;

    private final OnlineRecognizerConfig config;
    private int utterances = 0;   // utterances with speech that ended at an endpoint

    public OnlineRecognizer(AssetManager assetManager, OnlineRecognizerConfig config) {
        OnlineTransducerModelConfig t = config.modelConfig.transducer;
        for (String path : new String[]{t.encoder, t.decoder, t.joiner, config.modelConfig.tokens}) {
            if (path == null || !new File(path).isFile()) {
                throw new IllegalArgumentException("model file not found: " + path);
            }
        }
        this.config = config;
    }

    public OnlineStream createStream() { return new OnlineStream(); }

    private int frameSize(OnlineStream s) { return Math.max(1, s.sampleRate / 10); }

    public boolean isReady(OnlineStream s) { return s.pendingLen >= frameSize(s); }

    public void decode(OnlineStream s) {
        int n = frameSize(s);
        if (s.pendingLen < n) return;
        double sum = 0;
        for (int i = 0; i < n; i++) sum += s.pending[i] * s.pending[i];
        System.arraycopy(s.pending, n, s.pending, 0, s.pendingLen - n);
        s.pendingLen -= n;
        s.frames++;
        if (Math.sqrt(sum / n) > SPEECH_RMS) {
            s.speechFrames++;
            s.trailingSilence = 0;
        } else {
            s.trailingSilence++;
        }
    }

    public boolean isEndpoint(OnlineStream s) {
        if (!config.enableEndpoint) return false;
        EndpointConfig e = config.endpointConfig;
        boolean hit = applies(e.rule1, s) || applies(e.rule2, s) || applies(e.rule3, s);
        if (hit) s.endpointSeen = true;
        return hit;
    }

    private static boolean applies(EndpointRule r, OnlineStream s) {
        if (r == null) return false;
        if (r.mustContainNonSilence && s.speechFrames == 0) return false;
        return s.trailingSilence * 0.1f >= r.minTrailingSilence - 1e-4f
                && s.frames * 0.1f >= r.minUtteranceLength - 1e-4f;
    }

    public OnlineRecognizerResult getResult(OnlineStream s) {
        if (s.speechFrames == 0) return new OnlineRecognizerResult("");
        return new OnlineRecognizerResult(String.format(Locale.US, "speech#%d %.1fs",
                utterances + 1, s.speechFrames * 0.1f));
    }

    public void reset(OnlineStream s) {
        if (s.endpointSeen && s.speechFrames > 0) utterances++;
        s.frames = 0;
        s.speechFrames = 0;
        s.trailingSilence = 0;
        s.endpointSeen = false;
    }

    public void release() {}
}
