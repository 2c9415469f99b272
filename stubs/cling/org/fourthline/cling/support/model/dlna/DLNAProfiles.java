// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.support.model.dlna;

/** DLNA media format profiles: the DLNA.ORG_PN code and the content format it belongs to. */
public enum DLNAProfiles {
    JPEG_TN("JPEG_TN", "image/jpeg"),
    JPEG_SM("JPEG_SM", "image/jpeg"),
    JPEG_LRG("JPEG_LRG", "image/jpeg"),
    PNG_TN("PNG_TN", "image/png"),
    PNG_LRG("PNG_LRG", "image/png"),
    MP3("MP3", "audio/mpeg"),
    AVC_MP4_BL_CIF15_AAC_520("AVC_MP4_BL_CIF15_AAC_520", "video/mp4");

    private final String mCode;
    private final String mContentFormat;

    DLNAProfiles(String code, String contentFormat) {
        mCode = code;
        mContentFormat = contentFormat;
    }

    public String getCode() {
        return mCode;
    }

    public String getContentFormat() {
        return mContentFormat;
    }

    /** The profile with this DLNA.ORG_PN code, or null. */
    public static DLNAProfiles valueOfCode(String code) {
        for (DLNAProfiles profile : values()) {
            if (profile.mCode.equals(code)) {
                return profile;
            }
        }
        return null;
    }
}
