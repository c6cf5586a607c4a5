/* Stand-in for the sherpa-onnx Java API (the recogniser, its native library and its model cannot
 * be had here): only the members SherpaOnnxEngine uses. See OnlineRecognizer for what it computes. */
package com.k2fsa.sherpa.onnx;

public class OnlineRecognizerConfig {
    public FeatureConfig featConfig;
    public OnlineModelConfig modelConfig = new OnlineModelConfig();
    public EndpointConfig endpointConfig = new EndpointConfig();
    public boolean enableEndpoint;
    public String decodingMethod;
}
