/*
 * Stores each frame raw and converts it only when asked: the first getData after a setData decodes
 * NV21 to ARGB, rotates, compresses and keeps the JPEG, and later calls reuse it until the next
 * frame or clear. Every method is synchronized on the single instance, so a frame cannot change
 * while it is being encoded.
 */
package com.priravel.truedroid.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

/**
 * Keeps the latest NV21 preview frame and gives it out as JPEG, encoded once per frame.
 */
public class TrueDroidCameraResourceManager {
    private static final int JPEG_QUALITY = 80;
    private static final TrueDroidCameraResourceManager sInstance = new TrueDroidCameraResourceManager();

    private byte[] mFrame;
    private int mWidth;
    private int mHeight;
    private int mRotation;
    private byte[] mJpeg;

    public static TrueDroidCameraResourceManager getInstance() {
        return sInstance;
    }

    public synchronized void setData(byte[] nv21, int width, int height, int rotation) {
        mFrame = nv21;
        mWidth = width;
        mHeight = height;
        mRotation = rotation;
        // Dropping the cached JPEG makes the next getData encode this frame.
        mJpeg = null;
    }

    public synchronized void clear() {
        mFrame = null;
        mJpeg = null;
    }

    /**
     * The latest frame as JPEG, turned by the display rotation; null before any frame.
     */
    public synchronized byte[] getData() {
        if (mJpeg == null && mFrame != null) {
            Bitmap bitmap = Bitmap.createBitmap(toArgb(mFrame, mWidth, mHeight), mWidth, mHeight,
                    Bitmap.Config.ARGB_8888);
            if (mRotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(mRotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, mWidth, mHeight, matrix, true);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            bitmap.recycle();
            mJpeg = out.toByteArray();
        }
        return mJpeg;
    }

    // NV21: a full-size Y plane followed by interleaved V/U samples for each 2x2 block (BT.601).
    private static int[] toArgb(byte[] nv21, int width, int height) {
        int frameSize = width * height;
        int[] argb = new int[frameSize];
        for (int j = 0; j < height; j++) {
            // One chroma row serves two luma rows: at width 640, rows 2 and 3 both read from
            // frameSize + 640.
            int uvp = frameSize + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                int y = 1192 * Math.max((nv21[j * width + i] & 0xff) - 16, 0);
                // i & ~1 gives the even column of each pair, so columns 4 and 5 share one V sample
                // and the U sample after it.
                int v = (nv21[uvp + (i & ~1)] & 0xff) - 128;
                int u = (nv21[uvp + (i & ~1) + 1] & 0xff) - 128;
                int r = clamp(y + 1634 * v);
                int g = clamp(y - 833 * v - 400 * u);
                int b = clamp(y + 2066 * u);
                // Channels are clamped to 18 bits, and each shift moves their top 8 into place: r
                // << 6 puts bits 10 to 17 at 16 to 23, g >> 2 at 8 to 15, b >> 10 at 0 to 7.
                argb[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        return Math.min(Math.max(value, 0), 262143);
    }
}
