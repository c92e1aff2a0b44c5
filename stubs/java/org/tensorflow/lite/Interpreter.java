/*
 * Stand-in for TensorFlow Lite's Interpreter (org.tensorflow:tensorflow-lite's native engine loads
 * only on Android). It reads the model buffer that the app maps from its assets and computes every
 * output value from every input value: a fixed random projection (+1/-1 weights) of the centred
 * input, seeded by the model's bytes, so the same input gives the same output, different inputs
 * give different outputs, and inputs that look alike give outputs that point alike.
 *
 * The model file of this stand-in: bytes 4-7 "TFL3" (the file identifier TensorFlow Lite models
 * carry), bytes 8-11 the input size in floats and bytes 12-15 the output size (little-endian
 * ints), then the bytes that seed the weights. Anything else is refused, as a broken model is.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class Interpreter implements AutoCloseable {
    private final int inputSize;
    private final int outputSize;
    private final long seed;
    private boolean closed;

    public Interpreter(ByteBuffer model, Options options) {
        ByteBuffer m = model.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        m.clear();
        if (m.capacity() < 16 || m.get(4) != 'T' || m.get(5) != 'F' || m.get(6) != 'L' || m.get(7) != '3') {
            throw new IllegalArgumentException("The model is not a valid Flatbuffer buffer");
        }
        inputSize = m.getInt(8);
        outputSize = m.getInt(12);
        if (inputSize <= 0 || outputSize <= 0) throw new IllegalArgumentException("The model has no tensors");
        long h = 0xcbf29ce484222325L;
        for (int i = 0; i < m.capacity(); i++) {
            h ^= m.get(i) & 0xFF;
            h *= 0x100000001b3L;
        }
        seed = h;
    }

    public void run(Object input, Object output) {
        if (closed) throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        float[] x = readInput(input);
        if (x.length != inputSize) {
            throw new IllegalArgumentException("Cannot copy to a TensorFlowLite tensor with " + (inputSize * 4)
                    + " bytes from a Java Buffer with " + (x.length * 4) + " bytes.");
        }
        double mean = 0;
        for (float v : x) mean += v;
        mean /= x.length;
        float[] y = new float[outputSize];
        double scale = 1.0 / Math.sqrt(x.length);
        for (int j = 0; j < outputSize; j++) {
            long s = seed ^ (0x9E3779B97F4A7C15L * (j + 1));
            double acc = 0;
            for (int i = 0; i < x.length; i++) {
                s ^= s << 13; s ^= s >>> 7; s ^= s << 17;
                double centred = x[i] - mean;
                acc += (s < 0) ? -centred : centred;
            }
            y[j] = (float) (acc * scale);
        }
        writeOutput(y, output);
    }

    private static float[] readInput(Object input) {
        if (input instanceof ByteBuffer) {
            // The whole buffer is the tensor, whatever its position, as with the native engine.
            ByteBuffer b = ((ByteBuffer) input).duplicate().order(((ByteBuffer) input).order());
            b.clear();
            float[] x = new float[b.capacity() / 4];
            b.asFloatBuffer().get(x);
            return x;
        }
        List<Float> values = new ArrayList<>();
        flatten(input, values);
        float[] x = new float[values.size()];
        for (int i = 0; i < x.length; i++) x[i] = values.get(i);
        return x;
    }

    private static void flatten(Object o, List<Float> out) {
        if (o instanceof float[]) {
            for (float v : (float[]) o) out.add(v);
        } else if (o instanceof Object[]) {
            for (Object e : (Object[]) o) flatten(e, out);
        } else {
            throw new IllegalArgumentException("DataType error: cannot resolve DataType of " + (o == null ? "null" : o.getClass().getName()));
        }
    }

    private void writeOutput(float[] y, Object output) {
        if (output instanceof ByteBuffer) {
            ByteBuffer b = (ByteBuffer) output;
            if (b.capacity() != outputSize * 4) {
                throw new IllegalArgumentException("Cannot copy from a TensorFlowLite tensor with " + (outputSize * 4)
                        + " bytes to a Java Buffer with " + b.capacity() + " bytes.");
            }
            for (int j = 0; j < outputSize; j++) b.putFloat(j * 4, y[j]);
        } else if (output instanceof float[][] && ((float[][]) output).length == 1 && ((float[][]) output)[0].length == outputSize) {
            System.arraycopy(y, 0, ((float[][]) output)[0], 0, outputSize);
        } else {
            throw new IllegalArgumentException("Cannot copy from a TensorFlowLite tensor of shape [1, " + outputSize + "] to the given output");
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    public static class Options {
        private final List<Delegate> delegates = new ArrayList<>();
        private int numThreads = -1;

        public Options addDelegate(Delegate delegate) {
            if (delegate != null) delegates.add(delegate);
            return this;
        }

        public int getNumThreads() {
            return numThreads;
        }

        public void setNumThreads(int numThreads) {
            this.numThreads = numThreads;
        }
    }
}
