/*
 * Stand-in for ML Kit's face-detection result (com.google.mlkit:face-detection is not served by
 * any registry). Holds what the app reads: the face's box in image coordinates, its yaw (Y) and
 * roll (Z) in degrees, and eye-open probabilities, which this stand-in does not classify (null).
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Face {
    private final Rect boundingBox;
    private final float headEulerAngleY;
    private final float headEulerAngleZ;

    Face(Rect boundingBox, float headEulerAngleY, float headEulerAngleZ) {
        this.boundingBox = boundingBox;
        this.headEulerAngleY = headEulerAngleY;
        this.headEulerAngleZ = headEulerAngleZ;
    }

    @NonNull
    public Rect getBoundingBox() {
        return boundingBox;
    }

    public float getHeadEulerAngleY() {
        return headEulerAngleY;
    }

    public float getHeadEulerAngleZ() {
        return headEulerAngleZ;
    }

    @Nullable
    public Float getLeftEyeOpenProbability() {
        return null;
    }

    @Nullable
    public Float getRightEyeOpenProbability() {
        return null;
    }
}
