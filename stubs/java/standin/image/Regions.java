/*
 * Part of the stand-ins for ML Kit face detection and the TensorFlow Lite engine: both find a face
 * as a region of a brightness grid that stands out from the grid's border.
 */
package standin.image;

import java.util.ArrayList;
import java.util.List;

public final class Regions {
    private Regions() {}

    /** {mean, standard deviation} of the ring of border cells, each counted once. */
    public static double[] border(double[] lum, int width, int height) {
        double sum = 0, sumSq = 0;
        int n = 0;
        for (int x = 0; x < width; x++) {
            for (int y : new int[] {0, height - 1}) { double v = lum[y * width + x]; sum += v; sumSq += v * v; n++; }
        }
        for (int y = 1; y < height - 1; y++) {
            for (int x : new int[] {0, width - 1}) { double v = lum[y * width + x]; sum += v; sumSq += v * v; n++; }
        }
        double mean = sum / n;
        return new double[] {mean, Math.sqrt(Math.max(0, sumSq / n - mean * mean))};
    }

    /** The 4-connected regions of cells further than threshold from mean, as cell indices, largest first. */
    public static List<int[]> standingOut(double[] lum, int width, int height, double mean, double threshold) {
        boolean[] seen = new boolean[width * height];
        int[] queue = new int[width * height];
        List<int[]> regions = new ArrayList<>();
        for (int start = 0; start < width * height; start++) {
            if (seen[start] || Math.abs(lum[start] - mean) <= threshold) continue;
            int head = 0, tail = 0;
            queue[tail++] = start;
            seen[start] = true;
            while (head < tail) {
                int c = queue[head++];
                int cx = c % width, cy = c / width;
                int[] next = {cx > 0 ? c - 1 : -1, cx < width - 1 ? c + 1 : -1, cy > 0 ? c - width : -1, cy < height - 1 ? c + width : -1};
                for (int m : next) {
                    if (m >= 0 && !seen[m] && Math.abs(lum[m] - mean) > threshold) {
                        seen[m] = true;
                        queue[tail++] = m;
                    }
                }
            }
            int[] cells = new int[tail];
            System.arraycopy(queue, 0, cells, 0, tail);
            regions.add(cells);
        }
        // A stable sort: of equal sizes, the region found first stays first.
        regions.sort((a, b) -> b.length - a.length);
        return regions;
    }
}
