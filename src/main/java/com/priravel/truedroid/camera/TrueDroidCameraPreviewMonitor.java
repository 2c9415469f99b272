/*
 * Keeps at most one open camera in a single synchronized instance. startCamera closes any old
 * camera and opens a new one, after which each preview frame reaches onPreviewFrame and is passed,
 * with the preview size and current rotation, to the resource manager. forceCloseCamera undoes
 * this and clears the stored frame. setZoom and rotateDisplayOrientation need a camera open.
 */
package com.priravel.truedroid.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;

/**
 * Owns the camera the remote side looks through: the preview runs on an off-screen texture and
 * each frame goes to TrueDroidCameraResourceManager.
 */
public class TrueDroidCameraPreviewMonitor implements Camera.PreviewCallback {
    private static final String LOGTAG = "TrueDroidCameraPreviewMonitor";
    private static final TrueDroidCameraPreviewMonitor sInstance = new TrueDroidCameraPreviewMonitor();

    private Camera mCamera;
    private boolean mFront;
    private int mRotation;
    private Camera.Size mPreviewSize;

    public static TrueDroidCameraPreviewMonitor getMonitorInstance() {
        return sInstance;
    }

    public synchronized boolean isRunning() {
        return mCamera != null;
    }

    public synchronized boolean isFrontCamera() {
        return mCamera != null && mFront;
    }

    /**
     * Closes any open camera, then opens the first one facing that way (a Camera.CameraInfo
     * facing) and starts its preview.
     */
    public synchronized void startCamera(int facing) throws IOException {
        // Closing first keeps the one-camera rule; if no camera then matches, the monitor ends up
        // with none open.
        forceCloseCamera();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                mCamera = Camera.open(id);
                mFront = facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
                // Each newly opened camera starts unrotated, so its frames are passed with
                // rotation 0.
                mRotation = 0;
                mPreviewSize = mCamera.getParameters().getPreviewSize();
                // The preview needs a target to run, and an off-screen texture gives it one
                // without showing the frames.
                mCamera.setPreviewTexture(new SurfaceTexture(0));
                mCamera.setPreviewCallback(this);
                mCamera.startPreview();
                return;
            }
        }
        throw new IOException("no camera facing " + facing);
    }

    public synchronized void forceCloseCamera() {
        if (mCamera != null) {
            Log.d(LOGTAG, "closing the camera");
            // The callback is removed first so no frame arrives for a camera that is being
            // released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            TrueDroidCameraResourceManager.getInstance().clear();
        }
    }

    /**
     * Throws NullPointerException when no camera is open.
     */
    public synchronized void setZoom(int level) {
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.isZoomSupported()) {
            parameters.setZoom(level);
            mCamera.setParameters(parameters);
        }
    }

    /**
     * Turns the display and the picture rotation a quarter further; returns the new degrees.
     */
    public synchronized int rotateDisplayOrientation() {
        // Steps through 0, 90, 180, 270 and back: 270 becomes 360 % 360 = 0.
        mRotation = (mRotation + 90) % 360;
        mCamera.setDisplayOrientation(mRotation);
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setRotation(mRotation);
        mCamera.setParameters(parameters);
        return mRotation;
    }

    @Override
    public synchronized void onPreviewFrame(byte[] data, Camera camera) {
        // Frames from a camera already replaced or closed are dropped.
        if (camera == mCamera) {
            TrueDroidCameraResourceManager.getInstance().setData(data, mPreviewSize.width, mPreviewSize.height,
                    mRotation);
        }
    }
}
