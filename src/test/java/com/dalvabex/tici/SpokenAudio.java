package com.dalvabex.tici;

import android.util.Base64;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Test audio: stretches of a voiced tone ("speech") and of silence, as 16-bit mono PCM, and the
 * device's microphone that delivers it at real-time pace (test code).
 */
final class SpokenAudio {
    /** 0.3 s silence, 1.2 s speech, 1.2 s silence, 0.8 s speech, 1.6 s silence. */
    static final int[][] TWO_SENTENCES = {{300, 0}, {1200, 1}, {1200, 0}, {800, 1}, {1600, 0}};

    static short[] pcm(int[][] plan, int rate) {
        int total = 0;
        for (int[] p : plan) total += p[0] * rate / 1000;
        short[] out = new short[total];
        int at = 0;
        for (int[] p : plan) {
            int n = p[0] * rate / 1000;
            for (int i = 0; i < n; i++, at++) {
                out[at] = p[1] == 1 ? (short) (9000 * Math.sin(2 * Math.PI * 220 * at / rate)) : 0;
            }
        }
        return out;
    }

    /** The two sentences as a page sends them: 100 ms chunks of base64 s16le at the given rate. */
    static List<String> pageChunks(int rate) {
        short[] pcm = pcm(TWO_SENTENCES, rate);
        List<String> out = new ArrayList<>();
        for (int at = 0; at < pcm.length; at += rate / 10) {
            ByteBuffer b = ByteBuffer.allocate(Math.min(rate / 10, pcm.length - at) * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = at; i < Math.min(pcm.length, at + rate / 10); i++) b.putShort(pcm[i]);
            out.add(Base64.encodeToString(b.array(), Base64.NO_WRAP));
        }
        return out;
    }

    /** A microphone that plays the plan once, in real time, then gives silence. */
    static ShadowAudioRecord.AudioRecordSource microphone(int[][] plan) {
        return new ShadowAudioRecord.AudioRecordSource() {
            private long startedAt = -1;
            private int delivered = 0;
            private short[] audio;
            private int rate;

            @Override public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                if (startedAt < 0) {
                    startedAt = System.nanoTime();
                    rate = 16000;
                    audio = pcm(plan, rate);
                }
                long due = (System.nanoTime() - startedAt) * rate / 1_000_000_000L;
                int n = (int) Math.max(0, Math.min(size, due - delivered));
                for (int i = 0; i < n; i++) data[offset + i] = delivered + i < audio.length ? audio[delivered + i] : 0;
                delivered += n;
                return n;
            }
        };
    }
}
