/*
 * Stand-in for the camera (a device; under Robolectric CameraX binds to nothing and no frames
 * come). It draws a synthetic picture of a face and hands it on as CameraX would: an ImageProxy
 * whose android.media.Image holds YUV_420_888 planes (a padded luma row stride and interleaved
 * chroma with pixel stride 2, as many devices deliver) and a rotation.
 *
 * A picture is a plain background with one lit oval "face" per call to drawFace: its place and
 * width are fractions of the frame, its horizontal bands and tone depend on the person, and its
 * shading leans left (turn < 0) or right (turn > 0), as a head turning in light does.
 */
package standin.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class CameraFrames {
    public static final int BACKGROUND = 0xFF283C5A;

    private CameraFrames() {}

    /** An empty frame of the background colour. */
    public static int[] blank(int width, int height) {
        int[] argb = new int[width * height];
        Arrays.fill(argb, BACKGROUND);
        return argb;
    }

    /** Draws a face oval centred at (centreX, centreY), faceWidth wide (fractions of the frame). */
    public static int[] drawFace(int[] argb, int width, int height, float centreX, float centreY,
                                 float faceWidth, float turn, int person) {
        double rx = faceWidth * width / 2.0;
        double ry = rx * 1.3;
        double cx = centreX * width, cy = centreY * height;
        int tone = 150 + (person * 37) % 60;
        double bands = 2 + person % 5;
        double phase = person * 1.7;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double dx = (x - cx) / rx, dy = (y - cy) / ry;
                if (dx * dx + dy * dy > 1) continue;
                double light = (1 + 0.15 * turn * dx) * (1 + 0.2 * Math.sin(Math.PI * bands * (dy + 1) + phase));
                int r = clamp(tone * light + 40), g = clamp(tone * 0.8 * light), b = clamp(tone * 0.6 * light);
                argb[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    /** The picture as a bitmap, for the embedding service and tests. */
    public static Bitmap bitmap(int[] argb, int width, int height) {
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    /** The picture as a camera frame: YUV_420_888 planes with strides, reporting rotationDegrees. */
    public static ImageProxy frame(int[] argb, int width, int height, int rotationDegrees) {
        int yStride = width + 16;
        int cw = (width + 1) / 2, ch = (height + 1) / 2;
        int cStride = cw * 2 + 8;
        ByteBuffer y = ByteBuffer.allocateDirect(yStride * height);
        // U and V share one interleaved buffer (U first), each plane a view with pixel stride 2.
        ByteBuffer uv = ByteBuffer.allocateDirect(cStride * ch);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = argb[row * width + col];
                int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                y.put(row * yStride + col, (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b));
                if (row % 2 == 0 && col % 2 == 0) {
                    int at = (row / 2) * cStride + (col / 2) * 2;
                    uv.put(at, (byte) clamp(128 - 0.168736 * r - 0.331264 * g + 0.5 * b));
                    uv.put(at + 1, (byte) clamp(128 + 0.5 * r - 0.418688 * g - 0.081312 * b));
                }
            }
        }
        ByteBuffer u = uv.duplicate();
        ByteBuffer v = uv.duplicate();
        v.position(1);
        v = v.slice();
        YuvPlane[] planes = {new YuvPlane(y, yStride, 1), new YuvPlane(u, cStride, 2), new YuvPlane(v, cStride, 2)};
        return new Proxy(new MediaImage(width, height, planes), rotationDegrees);
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    static final class YuvPlane extends Image.Plane implements ImageProxy.PlaneProxy {
        private final ByteBuffer buffer;
        private final int rowStride, pixelStride;

        YuvPlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }

    static final class MediaImage extends Image {
        private final int width, height;
        private final YuvPlane[] planes;
        private final long timestamp = System.nanoTime();

        MediaImage(int width, int height, YuvPlane[] planes) {
            this.width = width;
            this.height = height;
            this.planes = planes;
            mIsImageValid = true;
        }

        @Override public int getFormat() { return android.graphics.ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Image.Plane[] getPlanes() { return planes; }
        @Override public void close() { mIsImageValid = false; }
    }

    /** The ImageProxy that CameraX's analysis use case would hand to an analyzer. */
    public static final class Proxy implements ImageProxy {
        private final MediaImage image;
        private final int rotationDegrees;
        private Rect cropRect;
        private boolean closed;

        Proxy(MediaImage image, int rotationDegrees) {
            this.image = image;
            this.rotationDegrees = rotationDegrees;
            this.cropRect = new Rect(0, 0, image.getWidth(), image.getHeight());
        }

        /** Whether the analyzer has released the frame, as it must for the next one to come. */
        public boolean isClosed() { return closed; }

        @Override public void close() { closed = true; image.close(); }
        @Override public Rect getCropRect() { return cropRect; }
        @Override public void setCropRect(Rect rect) { cropRect = rect == null ? new Rect(0, 0, getWidth(), getHeight()) : rect; }
        @Override public int getFormat() { return image.getFormat(); }
        @Override public int getHeight() { return image.getHeight(); }
        @Override public int getWidth() { return image.getWidth(); }
        @Override public ImageProxy.PlaneProxy[] getPlanes() { return image.planes; }
        @Override public Image getImage() { return image; }

        @Override public ImageInfo getImageInfo() {
            return new ImageInfo() {
                @Override public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
                @Override public long getTimestamp() { return image.getTimestamp(); }
                @Override public int getRotationDegrees() { return rotationDegrees; }
                @Override public Matrix getSensorToBufferTransformMatrix() { return new Matrix(); }
                @Override public void populateExifData(ExifData.Builder builder) { builder.setOrientationDegrees(rotationDegrees); }
            };
        }
    }
}
