/* Stand-in for the sherpa-onnx Java API (the recogniser, its native library and its model cannot
 * be had here): only the members SherpaOnnxEngine uses. See OnlineRecognizer for what it computes. */
package com.k2fsa.sherpa.onnx;

public class EndpointConfig {
    public EndpointRule rule1 = new EndpointRule(false, 2.4f, 0.0f);
    public EndpointRule rule2 = new EndpointRule(true, 1.2f, 0.0f);
    public EndpointRule rule3 = new EndpointRule(false, 0.0f, 20.0f);
}
