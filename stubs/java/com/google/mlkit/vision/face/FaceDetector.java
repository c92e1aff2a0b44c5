/*
 * Stand-in for ML Kit's face detector (com.google.mlkit:face-detection is not served by any
 * registry). It computes faces from the image's own pixels, with no fixed answers:
 * - luminance is read from the frame (Y plane of a media image or NV21/YV12 buffer, or a bitmap)
 *   turned upright by the image's rotation, on a grid of at most about 160 cells a side;
 * - the background is the frame's border: its mean brightness and spread;
 * - a face is a 4-connected region of cells that stands out from that background, at least
 *   minFaceSize of the frame wide; its box is in the upright image's coordinates, as ML Kit's is;
 * - roll (Z) is the tilt of the region's long axis from the vertical, from its second moments
 *   (0 for a round region); yaw (Y) is the brightness balance of the region's left and right
 *   halves, so a face that turns (its shading moves across) changes yaw between frames;
 * - eye-open probabilities are not classified (null).
 * process() returns a completed Task, as the served play-services-tasks builds it.
 */
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import standin.image.Regions;

public class FaceDetector implements Closeable {
    private static final int GRID = 160;
    private static final int MIN_CELLS = 12;
    private static final double MIN_CONTRAST = 25.0;

    private final FaceDetectorOptions options;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        try {
            return Tasks.forResult(detect(image));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    @Override
    public void close() {}

    private List<Face> detect(InputImage image) {
        boolean quarterTurn = image.getRotationDegrees() % 180 != 0;
        int width = quarterTurn ? image.getHeight() : image.getWidth();
        int height = quarterTurn ? image.getWidth() : image.getHeight();
        int step = Math.max(1, (Math.max(width, height) + GRID - 1) / GRID);
        int gw = width / step;
        int gh = height / step;
        if (gw < 3 || gh < 3) return Collections.emptyList();
        double[] lum = luminance(image, step, gw, gh);

        // Background: the ring of border cells.
        double[] background = Regions.border(lum, gw, gh);
        double mean = background[0];
        double threshold = Math.max(MIN_CONTRAST, 3 * background[1]);
        List<int[]> regions = Regions.standingOut(lum, gw, gh, mean, threshold);

        List<Face> faces = new ArrayList<>();
        for (int[] cells : regions) {
            if (cells.length < MIN_CELLS) break;
            Face face = toFace(cells, lum, mean, gw, step, width, height);
            if (face.getBoundingBox().width() >= options.minFaceSize * width) faces.add(face);
        }
        return faces;
    }

    private static Face toFace(int[] cells, double[] lum, double background, int gw, int step, int width, int height) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
        double sx = 0, sy = 0;
        for (int c : cells) {
            int x = c % gw, y = c / gw;
            minX = Math.min(minX, x); maxX = Math.max(maxX, x);
            minY = Math.min(minY, y); maxY = Math.max(maxY, y);
            sx += x; sy += y;
        }
        double cx = sx / cells.length, cy = sy / cells.length;
        double mu20 = 0, mu02 = 0, mu11 = 0;
        double boxCentreX = (minX + maxX) / 2.0;
        double left = 0, right = 0;
        for (int c : cells) {
            int x = c % gw, y = c / gw;
            mu20 += (x - cx) * (x - cx);
            mu02 += (y - cy) * (y - cy);
            mu11 += (x - cx) * (y - cy);
            double contrast = Math.abs(lum[c] - background);
            if (x < boxCentreX) left += contrast; else if (x > boxCentreX) right += contrast;
        }
        // Roll: angle of the long axis from the vertical; a nearly round region has none.
        double spread = mu20 + mu02;
        double anisotropy = spread == 0 ? 0 : Math.sqrt((mu20 - mu02) * (mu20 - mu02) + 4 * mu11 * mu11) / spread;
        double roll = 0;
        if (anisotropy >= 0.1) {
            double theta = Math.toDegrees(0.5 * Math.atan2(2 * mu11, mu20 - mu02));
            roll = theta > 0 ? theta - 90 : theta + 90;
        }
        // Yaw: which half of the face carries more of its contrast.
        double yaw = left + right == 0 ? 0 : 90 * (right - left) / (right + left);
        Rect box = new Rect(minX * step, minY * step, Math.min(width, (maxX + 1) * step), Math.min(height, (maxY + 1) * step));
        return new Face(box, (float) yaw, (float) roll);
    }

    /** Luminance of the upright picture on the gw x gh grid, read from the frame as delivered. */
    private static double[] luminance(InputImage image, int step, int gw, int gh) {
        double[] lum = new double[gw * gh];
        int rotation = image.getRotationDegrees();
        int frameWidth = image.getWidth(), frameHeight = image.getHeight();
        Image media = image.getMediaImage();
        Bitmap bitmap = image.getBitmapInternal();
        ByteBuffer yBuffer;
        int rowStride, pixelStride;
        if (media != null) {
            Image.Plane y = media.getPlanes()[0];
            yBuffer = y.getBuffer();
            rowStride = y.getRowStride();
            pixelStride = y.getPixelStride();
        } else if (bitmap != null) {
            for (int gy = 0; gy < gh; gy++) {
                for (int gx = 0; gx < gw; gx++) {
                    int[] at = framePoint(rotation, frameWidth, frameHeight, gx * step, gy * step);
                    int p = bitmap.getPixel(at[0], at[1]);
                    lum[gy * gw + gx] = (299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF)) / 1000;
                }
            }
            return lum;
        } else {
            // NV21 and YV12 both start with the full-resolution Y plane.
            yBuffer = image.getByteBuffer();
            rowStride = frameWidth;
            pixelStride = 1;
        }
        for (int gy = 0; gy < gh; gy++) {
            for (int gx = 0; gx < gw; gx++) {
                int[] at = framePoint(rotation, frameWidth, frameHeight, gx * step, gy * step);
                lum[gy * gw + gx] = yBuffer.get(at[1] * rowStride + at[0] * pixelStride) & 0xFF;
            }
        }
        return lum;
    }

    /** The frame pixel that shows upright point (x, y) once the frame is turned clockwise by rotation. */
    private static int[] framePoint(int rotation, int frameWidth, int frameHeight, int x, int y) {
        switch (rotation) {
            case 90: return new int[] {y, frameHeight - 1 - x};
            case 180: return new int[] {frameWidth - 1 - x, frameHeight - 1 - y};
            case 270: return new int[] {frameWidth - 1 - y, x};
            default: return new int[] {x, y};
        }
    }
}
