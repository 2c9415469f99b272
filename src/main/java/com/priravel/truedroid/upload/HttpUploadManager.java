package com.priravel.truedroid.upload;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes an uploaded body of the announced size into a file of the given folder and hands the
 * file to the media scanner.
 */
public class HttpUploadManager {
    private static final String LOGTAG = "HttpUploadManager";

    private final Context mContext;
    private final String mFileName;
    private final String mParent;
    private long mUploadSize;

    public HttpUploadManager(Context context, String fileName, String parent) {
        mContext = context;
        mFileName = fileName;
        mParent = parent;
    }

    public void setUplaodSize(long size) {
        mUploadSize = size;
    }

    /**
     * Reads no more than the upload size, as the connection stays open for the answer. Returns
     * the bytes written; 0 when nothing could be stored (no folder or name, or a name leading out
     * of the folder).
     */
    public int upload(InputStream is) {
        int written = 0;
        if (mParent == null || mFileName == null) {
            return written;
        }
        File file = new File(mParent, mFileName);
        OutputStream os = null;
        try {
            file = file.getCanonicalFile();
            if (!file.getPath().startsWith(new File(mParent).getCanonicalPath() + File.separator)) {
                return written;
            }
            file.getParentFile().mkdirs();
            os = new FileOutputStream(file);
            byte[] buffer = new byte[32 * 1024];
            int n;
            while (written < mUploadSize
                    && (n = is.read(buffer, 0, (int) Math.min(buffer.length, mUploadSize - written))) != -1) {
                os.write(buffer, 0, n);
                written += n;
            }
        } catch (IOException e) {
            Log.e(LOGTAG, "", e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.e(LOGTAG, "", e);
                }
            }
        }
        if (written > 0) {
            MediaScannerConnection.scanFile(mContext, new String[]{file.getAbsolutePath()}, null, null);
        }
        return written;
    }
}
