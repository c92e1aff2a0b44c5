/*
 * Stand-in for TensorFlow Lite's GPU delegate: there is no GPU here, so construction throws and
 * the callers fall back to the CPU, as they do on a device without GPU support.
 */
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

public class GpuDelegate implements Delegate {
    public GpuDelegate() {
        throw new UnsupportedOperationException("GPU delegate is not available on this machine");
    }

    @Override
    public void close() {}
}
