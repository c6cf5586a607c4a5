/* Stand-in for the sherpa-onnx Java API (the recogniser, its native library and its model cannot
 * be had here): only the members SherpaOnnxEngine uses. See OnlineRecognizer for what it computes. */
package com.k2fsa.sherpa.onnx;

public class EndpointRule {
    public boolean mustContainNonSilence;
    public float minTrailingSilence;
    public float minUtteranceLength;

    public EndpointRule(boolean mustContainNonSilence, float minTrailingSilence, float minUtteranceLength) {
        this.mustContainNonSilence = mustContainNonSilence;
        this.minTrailingSilence = minTrailingSilence;
        this.minUtteranceLength = minUtteranceLength;
    }
}
