/*
 * Exposes remote camera control to the peer of the open session: every public method first calls
 * checkClientAccess, then delegates to the shared preview monitor or reads camera and storage
 * facts. startCamera and switchCamera return the media server's preview URL, where the caller then
 * reads frames. takePicture does not fire the camera shutter; it saves the latest JPEG frame held
 * by the resource manager, so a preview must already be running. It also records the saved path
 * for getLatestCapturedPicture. Failures are logged and returned as ACTION_FAILED through failed.
 */
package com.priravel.truedroid.server;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.priravel.truedroid.camera.TrueDroidCameraPreviewMonitor;
import com.priravel.truedroid.camera.TrueDroidCameraResourceManager;
import com.priravel.truedroid.support.AbstractCameraService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Logger;

import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.profile.RemoteClientInfo;
import org.fourthline.cling.model.types.ErrorCode;

/**
 * The remote camera: the preview frames are served by /camera, pictures are the current frame
 * stored in the camera folder.
 */
public class TrueDroidCameraService extends AbstractCameraService {

    private static final Logger logger = Logger.getLogger(TrueDroidCameraService.class.getName());

    /**
     * One monitor shared with the rest of the app, so a camera started here is the one the preview
     * URL streams.
     */
    private final TrueDroidCameraPreviewMonitor mMonitor = TrueDroidCameraPreviewMonitor.getMonitorInstance();
    /**
     * Empty until the first picture this instance stores; it is not restored from disk.
     */
    private String mLatestPicture = "";

    /**
     * The context is not stored; scanning and URL lookups go through mApplication instead.
     */
    public TrueDroidCameraService(Context ctx) {
    }

    /**
     * Returns the URL of the preview stream.
     */
    @Override
    public String startCamera(RemoteClientInfo info) throws ActionException {
        checkClientAccess(info);
        try {
            // Always opens the back camera, whichever camera was open before.
            mMonitor.startCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        } catch (Exception e) {
            throw failed(e);
        }
        return mApplication.getMediaServer().getCameraPreviewURL(info);
    }

    @Override
    public String stopCamera(RemoteClientInfo info) throws ActionException {
        checkClientAccess(info);
        mMonitor.forceCloseCamera();
        return "";
    }

    @Override
    public String switchCamera(RemoteClientInfo info) throws ActionException {
        checkClientAccess(info);
        try {
            // Toggles: a front camera reopens as back, any other state opens the front camera.
            mMonitor.startCamera(mMonitor.isFrontCamera() ? Camera.CameraInfo.CAMERA_FACING_BACK
                    : Camera.CameraInfo.CAMERA_FACING_FRONT);
        } catch (Exception e) {
            throw failed(e);
        }
        return mApplication.getMediaServer().getCameraPreviewURL(info);
    }

    /**
     * Stores the current preview frame as a JPEG in the camera folder; returns its path.
     */
    @Override
    public String takePicture(RemoteClientInfo info) throws ActionException {
        checkClientAccess(info);
        byte[] jpeg = TrueDroidCameraResourceManager.getInstance().getData();
        // Null means no preview frame has arrived yet, so there is nothing to save.
        if (jpeg == null) {
            throw new ActionException(ErrorCode.ACTION_FAILED, "no preview frame");
        }
        File folder = new File(getDefaultCameraFolder(info));
        // Millisecond precision keeps two pictures taken within the same second from overwriting
        // each other.
        File file = new File(folder, "IMG_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg");
        try {
            folder.mkdirs();
            FileOutputStream os = new FileOutputStream(file);
            try {
                os.write(jpeg);
            } finally {
                // Closed in finally so the file handle is released even if write throws.
                os.close();
            }
        } catch (IOException e) {
            throw failed(e);
        }
        // Lets the media store index the new file so galleries and the content directory can see
        // it.
        MediaScannerConnection.scanFile(mApplication, new String[]{file.getAbsolutePath()}, null, null);
        // Set only after a successful write, so a failed capture leaves the previous path in
        // place.
        mLatestPicture = file.getAbsolutePath();
        return mLatestPicture;
    }

    @Override
    public String rotateCameraDisplayOrientation(RemoteClientInfo info) throws ActionException {
        checkClientAccess(info);
        try {
            return String.valueOf(mMonitor.rotateDisplayOrientation());
        } catch (Exception e) {
            throw failed(e);
        }
    }

    @Override
    public String setCameraZoomLevel(int zoomLevel, RemoteClientInfo info) throws ActionException {
        checkClientAccess(info);
        try {
            mMonitor.setZoom(zoomLevel);
        } catch (Exception e) {
            throw failed(e);
        }
        return "";
    }

    @Override
    public boolean isFrontCamera(RemoteClientInfo info) throws ActionException {
        checkClientAccess(info);
        return mMonitor.isFrontCamera();
    }

    @Override
    public int getTotalCameraNumber(RemoteClientInfo info) throws ActionException {
        checkClientAccess(info);
        return Camera.getNumberOfCameras();
    }

    @Override
    public String getDefaultCameraFolder(RemoteClientInfo info) throws ActionException {
        checkClientAccess(info);
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
                .getAbsolutePath();
    }

    @Override
    public String getLatestCapturedPicture(RemoteClientInfo info) throws ActionException {
        checkClientAccess(info);
        return mLatestPicture;
    }

    private ActionException failed(Exception e) {
        logger.severe("" + e);
        // The exception's toString becomes the error text the remote caller sees.
        return new ActionException(ErrorCode.ACTION_FAILED, e.toString());
    }
}
