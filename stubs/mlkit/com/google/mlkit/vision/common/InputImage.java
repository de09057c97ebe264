package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/** Stand-in for ML Kit's input image (ML Kit is not served here): an upright bitmap. */
public final class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) { this.bitmap = bitmap; }

    /** The bitmap turned by rotationDegrees, so that it is upright. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        // Rotates the pixels here, unlike ML Kit, which keeps the bitmap and records its rotation.
        if (rotationDegrees == 0) return new InputImage(bitmap);
        Matrix m = new Matrix();
        m.postRotate(rotationDegrees);
        return new InputImage(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true));
    }

    public Bitmap getBitmap() { return bitmap; }
}
