// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model.meta;

import org.seamless.util.MimeType;

import java.net.URI;

public class Icon {

    private final MimeType mMimeType;
    private final int mWidth;
    private final int mHeight;
    private final int mDepth;
    private final URI mUri;
    private final byte[] mData;

    public Icon(String mimeType, int width, int height, int depth, String uri, byte[] data) {
        mMimeType = MimeType.valueOf(mimeType);
        mWidth = width;
        mHeight = height;
        mDepth = depth;
        mUri = URI.create(uri);
        mData = data;
    }

    public MimeType getMimeType() {
        return mMimeType;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getDepth() {
        return mDepth;
    }

    public URI getUri() {
        return mUri;
    }

    public byte[] getData() {
        return mData;
    }
}
