/*
 * Repaints only when drawViewfinder invalidates it. Each draw asks the camera manager for the
 * framing square again, so setCameraManager must come before the first draw.
 */
package com.priravel.truedroid.qrcode.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.priravel.truedroid.qrcode.camera.CameraManager;

/**
 * Drawn over the camera preview: dims everything outside the camera manager's framing square and
 * outlines the square.
 */
public final class ViewfinderView extends View {

    /**
     * The alpha byte 0x60 leaves the preview visible through the mask.
     */
    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = 0xFF00C853;

    private final Paint mPaint = new Paint();
    private CameraManager mCameraManager;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        mCameraManager = cameraManager;
    }

    public void drawViewfinder() {
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect frame = mCameraManager.getFramingRect();
        int width = getWidth();
        int height = getHeight();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(MASK_COLOR);
        // Top and bottom bands span the full width, while the side bands fill only the frame's
        // rows. The four therefore tile the area outside the square without overlapping, and no
        // spot is darkened twice.
        canvas.drawRect(0, 0, width, frame.top, mPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, mPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, mPaint);
        canvas.drawRect(0, frame.bottom, width, height, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4);
        mPaint.setColor(FRAME_COLOR);
        // The 4-pixel stroke is centred on the square's edge.
        canvas.drawRect(frame, mPaint);
    }
}
