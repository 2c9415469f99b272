// Stand-in for the seamless utility library (org.seamless) used by Cling, written for this project.
package org.seamless.util;

/** A "type/subtype" media type. */
public class MimeType {

    private final String mType;
    private final String mSubtype;

    public MimeType(String type, String subtype) {
        mType = type;
        mSubtype = subtype;
    }

    public static MimeType valueOf(String mimeType) {
        int slash = mimeType.indexOf('/');
        return slash < 0 ? new MimeType(mimeType, null)
                : new MimeType(mimeType.substring(0, slash), mimeType.substring(slash + 1));
    }

    public String getSubtype() {
        return mSubtype;
    }

    @Override
    public String toString() {
        return mSubtype == null ? mType : mType + "/" + mSubtype;
    }
}
