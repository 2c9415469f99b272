package com.priravel.truedroid.qrcode.camera.open;

import android.hardware.Camera;

/**
 * Default implementation for opening the camera.
 * 
 */
public final class DefaultOpenCameraInterface implements OpenCameraInterface {
	public Camera open() {
		return Camera.open();
	}
}
