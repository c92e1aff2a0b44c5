/*
 * Stand-in for TensorFlow Lite's Interpreter (org.tensorflow:tensorflow-lite's native engine loads
 * only on Android). It reads the model buffer that the app maps from its assets and computes every
 * output value from the input values, so that its output behaves like a face-embedding model's:
 * - an input of side x side x 3 floats is a square RGB picture. The face is the largest
 *   4-connected region whose brightness stands out from the picture's border (by more than three
 *   times the border's spread and a tenth of the picture's range), as the face-detection stand-in
 *   finds it; a picture with no such region is taken whole. Only the middle of that region's box
 *   is read, 30 % of its width and 84 % of its height, the part of an oval face that holds face
 *   pixels alone, so the background and the face's outline do not count;
 * - that part is sampled on a fixed 16 x 16 grid (bilinear, every channel); per channel its
 *   best-fit plane (mean and even slope of light) is removed, and the whole is scaled to unit
 *   length, so the face's place, size, brightness and light from one side drop out. Any other
 *   input is only centred and scaled;
 * - the result is a fixed random projection (+1/-1 weights, seeded by the model's bytes), so the
 *   same face gives outputs that point alike and different faces give outputs that point apart.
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
import standin.image.Regions;

public class Interpreter implements AutoCloseable {
    private static final int GRID = 16;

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
        float[] f = features(x);
        float[] y = new float[outputSize];
        for (int j = 0; j < outputSize; j++) {
            long s = seed ^ (0x9E3779B97F4A7C15L * (j + 1));
            double acc = 0;
            for (float v : f) {
                s ^= s << 13; s ^= s >>> 7; s ^= s << 17;
                acc += (s < 0) ? -v : v;
            }
            y[j] = (float) (acc / Math.sqrt(f.length));
        }
        writeOutput(y, output);
    }

    /** The face part of a square RGB picture on a fixed grid, less its lighting plane, unit length. */
    private static float[] features(float[] x) {
        int side = (int) Math.round(Math.sqrt(x.length / 3.0));
        if (side * side * 3 != x.length || side < GRID) {
            float[] f = x.clone();
            double mean = 0;
            for (float v : f) mean += v;
            for (int i = 0; i < f.length; i++) f[i] -= (float) (mean / f.length);
            return unitLength(f);
        }
        int[] box = faceBox(x, side);
        double width = box[2] - box[0], height = box[3] - box[1];
        float[] f = new float[GRID * GRID * 3];
        for (int gy = 0; gy < GRID; gy++) {
            for (int gx = 0; gx < GRID; gx++) {
                double px = box[0] + (0.35 + (gx + 0.5) * 0.30 / GRID) * width - 0.5;
                double py = box[1] + (0.08 + (gy + 0.5) * 0.84 / GRID) * height - 0.5;
                for (int c = 0; c < 3; c++) f[(gy * GRID + gx) * 3 + c] = sample(x, side, px, py, c);
            }
        }
        // Per channel, the best-fit plane a + b*gx + d*gy is removed: the face's mean and light
        // that changes evenly across it. The grid coordinates are centred, so a, b and d fit apart.
        double centre = (GRID - 1) / 2.0, spread = 0;
        for (int g = 0; g < GRID; g++) spread += (g - centre) * (g - centre) * GRID;
        for (int c = 0; c < 3; c++) {
            double a = 0, b = 0, d = 0;
            for (int i = c; i < f.length; i += 3) {
                a += f[i];
                b += f[i] * ((i / 3) % GRID - centre);
                d += f[i] * ((i / 3) / GRID - centre);
            }
            a /= GRID * GRID;
            b /= spread;
            d /= spread;
            for (int i = c; i < f.length; i += 3) {
                f[i] -= (float) (a + b * ((i / 3) % GRID - centre) + d * ((i / 3) / GRID - centre));
            }
        }
        return unitLength(f);
    }

    private static float[] unitLength(float[] f) {
        double norm = 0;
        for (float v : f) norm += v * v;
        norm = Math.sqrt(norm);
        if (norm > 0) for (int i = 0; i < f.length; i++) f[i] /= (float) norm;
        return f;
    }

    /** Box {left, top, right, bottom} (pixels, right and bottom exclusive) of the largest region standing out. */
    private static int[] faceBox(float[] x, int side) {
        double[] lum = new double[side * side];
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int p = 0; p < lum.length; p++) {
            lum[p] = 0.299f * x[3 * p] + 0.587f * x[3 * p + 1] + 0.114f * x[3 * p + 2];
            min = Math.min(min, lum[p]);
            max = Math.max(max, lum[p]);
        }
        double[] background = Regions.border(lum, side, side);
        double threshold = Math.max(3 * background[1], 0.1 * (max - min));
        List<int[]> regions = Regions.standingOut(lum, side, side, background[0], threshold);
        if (regions.isEmpty()) return new int[] {0, 0, side, side};
        int[] box = {side, side, 0, 0};
        for (int c : regions.get(0)) {
            box[0] = Math.min(box[0], c % side); box[1] = Math.min(box[1], c / side);
            box[2] = Math.max(box[2], c % side + 1); box[3] = Math.max(box[3], c / side + 1);
        }
        return box;
    }

    /** Channel c of the picture at (px, py), interpolated between the four nearest pixels. */
    private static float sample(float[] x, int side, double px, double py, int c) {
        px = Math.max(0, Math.min(side - 1, px));
        py = Math.max(0, Math.min(side - 1, py));
        int ix = Math.min((int) px, side - 2), iy = Math.min((int) py, side - 2);
        double fx = px - ix, fy = py - iy;
        double top = x[(iy * side + ix) * 3 + c] * (1 - fx) + x[(iy * side + ix + 1) * 3 + c] * fx;
        double bottom = x[((iy + 1) * side + ix) * 3 + c] * (1 - fx) + x[((iy + 1) * side + ix + 1) * 3 + c] * fx;
        return (float) (top * (1 - fy) + bottom * fy);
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
