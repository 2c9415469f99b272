/*
 * Serves the current camera image over HTTP: each GET takes the byte buffer held by the shared
 * TrueDroidCameraResourceManager singleton and writes it whole as a JPEG body.
 */
package com.priravel.truedroid.server;

import android.content.Context;

import com.priravel.truedroid.camera.TrueDroidCameraResourceManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TrueDroidCameraServlet extends TrueDroidServlet {

	private static final long serialVersionUID = -7222746145236894427L;

	public TrueDroidCameraServlet(Context context) {
		super(context);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		TrueDroidCameraResourceManager cameraResourceManager =
				TrueDroidCameraResourceManager.getInstance();
		byte[] buffer = cameraResourceManager.getData();
		if (buffer != null) {
			response.setContentType("Image/jpeg");
			response.setStatus(HttpServletResponse.SC_OK);
			// Content length is set from the buffer before the body is written.
			response.setContentLength(buffer.length);
			response.getOutputStream().write(buffer);
			response.getOutputStream().flush();
		} else {
			// When getData() returns null the client gets a 400 error instead of an empty image.
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

}
