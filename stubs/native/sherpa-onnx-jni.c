/* Stand-in for the offline recogniser's native library: empty, so System.loadLibrary finds it.
   The recogniser's work is done by the Java stand-in in stubs/java/com/k2fsa/sherpa/onnx. */
