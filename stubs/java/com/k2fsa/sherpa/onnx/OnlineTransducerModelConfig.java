/* Stand-in for the sherpa-onnx Java API (the recogniser, its native library and its model cannot
 * be had here): only the members SherpaOnnxEngine uses. See OnlineRecognizer for what it computes. */
package com.k2fsa.sherpa.onnx;

public class OnlineTransducerModelConfig {
    public String encoder;
    public String decoder;
    public String joiner;
}
