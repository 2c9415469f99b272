/*
 * Saves an uploaded request body as a file, placing it by the quoted parent and filename values in
 * the CONTENT-DISPOSITION header. The parent is resolved to a real folder through DLNAResource,
 * and HttpUploadManager writes the stream there.
 */
package com.priravel.truedroid.server;

import android.content.Context;

import com.priravel.truedroid.upload.HttpUploadManager;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stores a POSTed body as the file named by "CONTENT-DISPOSITION: ...; parent="..."; filename="..."".
 */
public class TrueDroidUploadServlet extends TrueDroidServlet {
    private static final long serialVersionUID = -3361712876519620563L;
    /**
     * Case-insensitive; for parent="12"; filename="a.txt" the groups are 12 and a.txt, without
     * quotes.
     */
    private static final Pattern PARENT = Pattern.compile("parent=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    public TrueDroidUploadServlet(Context context) {
        super(context);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // String.valueOf turns a missing header into the text "null", which neither pattern
        // matches, giving 400.
        String disposition = String.valueOf(request.getHeader("CONTENT-DISPOSITION"));
        Matcher parent = PARENT.matcher(disposition);
        Matcher fileName = FILENAME.matcher(disposition);
        int size = 0;
        if (parent.find() && fileName.find()) {
            HttpUploadManager uploadManager = new HttpUploadManager(mApplication, fileName.group(1),
                    new DLNAResource(mApplication, null).getRealFolderPath(parent.group(1)));
            // The servlet API reports -1 here when the request declares no length.
            uploadManager.setUplaodSize(request.getContentLength());
            size = uploadManager.upload(request.getInputStream());
        }
        // A zero-byte result, including when either value was missing and nothing was uploaded, is
        // answered with 400.
        if (size > 0) {
            response.setStatus(HttpServletResponse.SC_OK);
        } else {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }
}
