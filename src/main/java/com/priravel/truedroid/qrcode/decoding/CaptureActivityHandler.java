package com.priravel.truedroid.qrcode.decoding;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.priravel.truedroid.app.LinkActivity;
import com.priravel.truedroid.qrcode.camera.CameraManager;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Starts the preview and decodes one preview frame at a time on its own thread. A frame without a
 * code asks for the next one; the first result goes to LinkActivity.handleDecode on this
 * handler's (the main) thread, and no further frames are asked for.
 */
public final class CaptureActivityHandler extends Handler implements Camera.PreviewCallback {

    private static final int DECODE_SUCCEEDED = 1;
    private static final int DECODE_FAILED = 2;

    private final LinkActivity mActivity;
    private final CameraManager mCameraManager;
    private final MultiFormatReader mReader = new MultiFormatReader();
    private final HandlerThread mDecodeThread = new HandlerThread("QRDecode");
    private final Handler mDecodeHandler;

    /**
     * Only QR codes are read; LinkActivity passes no formats or character set.
     */
    public CaptureActivityHandler(LinkActivity activity, Collection<BarcodeFormat> decodeFormats,
            String characterSet, CameraManager cameraManager) {
        mActivity = activity;
        mCameraManager = cameraManager;
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        mReader.setHints(hints);
        cameraManager.startPreview();
        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper());
        cameraManager.requestPreviewFrame(this);
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        final Camera.Size size = camera.getParameters().getPreviewSize();
        mDecodeHandler.post(new Runnable() {
            @Override
            public void run() {
                decode(data, size.width, size.height);
            }
        });
    }

    private void decode(byte[] data, int width, int height) {
        Result result = null;
        try {
            // The luminance (Y) plane leads an NV21 frame.
            result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            mReader.reset();
        }
        obtainMessage(result != null ? DECODE_SUCCEEDED : DECODE_FAILED, result).sendToTarget();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == DECODE_SUCCEEDED) {
            mActivity.handleDecode((Result) message.obj, null);
        } else {
            mCameraManager.requestPreviewFrame(this);
        }
    }

    /**
     * Stops the preview and the decode thread; results still on their way are dropped.
     */
    public void quitSynchronously() {
        mCameraManager.stopPreview();
        mDecodeThread.quit();
        try {
            mDecodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }
}
