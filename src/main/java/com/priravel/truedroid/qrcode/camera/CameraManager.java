package com.priravel.truedroid.qrcode.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.priravel.truedroid.qrcode.camera.open.DefaultOpenCameraInterface;

import java.io.IOException;

/**
 * Owns the camera while LinkActivity scans: opens it onto the preview surface, runs the preview
 * and hands single preview frames to a callback.
 */
public final class CameraManager {

    private final Context mContext;
    private Camera mCamera;

    public CameraManager(Context context) {
        mContext = context;
    }

    public boolean isOpen() {
        return mCamera != null;
    }

    /**
     * Throws when no camera can be opened (Camera.open gives null without a back camera).
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        Camera camera = new DefaultOpenCameraInterface().open();
        if (camera == null) {
            throw new IOException("No camera to open");
        }
        mCamera = camera;
        camera.setPreviewDisplay(holder);
    }

    public void closeDriver() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    public void startPreview() {
        mCamera.startPreview();
    }

    public void stopPreview() {
        mCamera.setOneShotPreviewCallback(null);
        mCamera.stopPreview();
    }

    /**
     * The next preview frame (NV21 at the camera's preview size) goes to the callback once.
     */
    public void requestPreviewFrame(Camera.PreviewCallback callback) {
        mCamera.setOneShotPreviewCallback(callback);
    }

    /**
     * The square the user should hold the code in: 5/8 of the shorter screen side, centred.
     */
    public Rect getFramingRect() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        int side = Math.min(metrics.widthPixels, metrics.heightPixels) * 5 / 8;
        int left = (metrics.widthPixels - side) / 2;
        int top = (metrics.heightPixels - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }
}
