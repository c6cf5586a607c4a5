/* Stand-in for the sherpa-onnx Java API (the recogniser, its native library and its model cannot
 * be had here): only the members SherpaOnnxEngine uses. See OnlineRecognizer for what it computes. */
package com.k2fsa.sherpa.onnx;

/** Queued audio and the state of the utterance being decoded. */
public class OnlineStream {
    float[] pending = new float[0];
    int pendingLen = 0;
    int sampleRate = 16000;
    int frames = 0;            // frames decoded in the current utterance
    int speechFrames = 0;      // of those, frames with speech energy
    int trailingSilence = 0;   // silent frames since the last speech frame
    boolean endpointSeen = false;

    public void acceptWaveform(float[] samples, int sampleRate) {
        this.sampleRate = sampleRate;
        if (pendingLen + samples.length > pending.length) {
            float[] grown = new float[Math.max(pending.length * 2, pendingLen + samples.length)];
            System.arraycopy(pending, 0, grown, 0, pendingLen);
            pending = grown;
        }
        System.arraycopy(samples, 0, pending, pendingLen, samples.length);
        pendingLen += samples.length;
    }

    public void release() {
        pending = new float[0];
        pendingLen = 0;
    }
}
