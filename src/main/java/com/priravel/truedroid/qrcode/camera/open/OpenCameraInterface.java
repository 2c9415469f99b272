package com.priravel.truedroid.qrcode.camera.open;

import android.hardware.Camera;

/**
 * Abstraction for opening the camera.
 */
public interface OpenCameraInterface {
  
	public Camera open();
	
}
