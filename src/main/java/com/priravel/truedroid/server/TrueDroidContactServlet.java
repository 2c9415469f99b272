/*
 * Serves a contact photo over HTTP: the photo_id query parameter selects a row of the contacts
 * Data table, and that row's Photo.PHOTO blob is written back as a JPEG body. A missing row, a
 * null blob or any throwable, including a missing or non-numeric photo_id, all answer 404. After a
 * successful write the media server's quick-info loader cache is cleared.
 */
package com.priravel.truedroid.server;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.priravel.truedroid.app.TrueDroidAppImpl;
import com.priravel.truedroid.contacts.ContactQuickInfoLoader;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TrueDroidContactServlet extends TrueDroidServlet {

	private static final long serialVersionUID = -2111743357747708771L;

	public TrueDroidContactServlet(Context context) {
		super(context);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		try {
			// Long.parseLong throws NumberFormatException on a null or non-numeric value, which
			// the outer catch turns into 404.
			long photo_id = Long.parseLong(request.getParameter("photo_id"));

			Uri uri = ContentUris.withAppendedId(
					ContactsContract.Data.CONTENT_URI,
					photo_id);
			Cursor cursor = mApplication.getContentResolver().query(uri,
					new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null);
			byte[] thumbnailBytes = null;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					thumbnailBytes = cursor.getBlob(0);
				}
				// The cursor is closed whether or not a row was found; only the first row's blob
				// is used.
				cursor.close();
			}

			if (thumbnailBytes != null) {
	            response.setContentType("image/jpeg");
	            response.setStatus(HttpServletResponse.SC_OK);
	            response.setContentLength(thumbnailBytes.length);
	            response.getOutputStream().write(thumbnailBytes);
	            response.getOutputStream().flush();

	            ContactQuickInfoLoader loader = TrueDroidAppImpl.getInstance()
	            		.getMediaServer().getContactQuickInfoLoader();
	            loader.clearCache();
				
				
	        } else {
	        	response.sendError(HttpServletResponse.SC_NOT_FOUND);
	        }
		} catch (Throwable t) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}
}
