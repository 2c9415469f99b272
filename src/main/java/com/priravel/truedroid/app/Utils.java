/*
 * Static helpers shared across the app: screen orientation from display size, null-safe equality,
 * picking icon and thumbnail URLs from Cling UPnP device and DIDL metadata, reading raw resources
 * and assets into strings or bytes, and classifying DIDL items by media type. The methods are
 * independent and keep no state, and the loaders log failures and return null or partial content
 * instead of throwing.
 */
package com.priravel.truedroid.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.view.Display;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Icon;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.PersonWithRole;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.dlna.DLNAAttribute;
import org.fourthline.cling.support.model.dlna.DLNAProfiles;
import org.fourthline.cling.support.model.dlna.DLNAProtocolInfo;
import org.fourthline.cling.support.model.item.AudioItem;
import org.fourthline.cling.support.model.item.ImageItem;
import org.fourthline.cling.support.model.item.VideoItem;

public class Utils {
    private static final String LOG_TAG = "Utils";

    public static int getOrientation(Activity ctx) {
        Display d = ctx.getWindowManager().getDefaultDisplay();
        // A square display counts as portrait, since only a width strictly greater than the height
        // yields landscape.
        return d.getWidth() > d.getHeight() ? Configuration.ORIENTATION_LANDSCAPE
                : Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean equals(final Object obj, final Object obj1) {
        // Null-safe: two nulls are equal, and a null first argument equals only null.
        return (obj == obj1) || (obj != null && obj.equals(obj1));
    }

    /**
     * Get device Icon URL
     */
    public static String getDeviceIconURL(Device device) {
        // Prefers the first icon whose MIME subtype contains png and has a URI; failing that,
        // takes the first icon's URI even if it is null. For icons jpeg a, png b, png c the result
        // is built from b.
        Icon[] iconList = device.getIcons();
        URI url = null;
        if (iconList == null || iconList.length == 0)
            return null;

        for (int i = 0; i < iconList.length; i++) {
            Icon icon = iconList[i];
            String type = icon.getMimeType().getSubtype();
            if (type != null && type.contains("png")) {
                if (icon.getUri() != null) {
                    url = icon.getUri();
                    break;
                }
            }
        }
        if (url == null) {
            url = iconList[0].getUri();
        }

        URL icon_url = null;
        if (url != null) {
            // The device must be a RemoteDevice, since the cast throws otherwise; normalizeURI
            // resolves a relative icon path against the device's location.
            icon_url = ((RemoteDevice) device).normalizeURI(url);
        }

        String final_icon_url = null;

        if (icon_url != null) {
            final_icon_url = icon_url.toString();
        }
        return final_icon_url;
    }

    /**
     * Get media object thumbnail url
     */
    public static String getThumbnailURL(DIDLObject node) {
        // Album art wins when present; otherwise the first resource whose DLNA profile is JPEG_TN
        // or PNG_TN supplies the URL, and null means neither was found.
        URI album_art_uri = node
                .getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
        if (album_art_uri == null) {
            for (Res res : node.getResources()) {
                ProtocolInfo protocolInfo = res.getProtocolInfo();
                if (protocolInfo != null) {

                    // Resources without protocol info are skipped rather than parsed.
                    DLNAProtocolInfo dlna = new DLNAProtocolInfo(protocolInfo);
                    DLNAAttribute profile = dlna
                            .getAttribute(DLNAAttribute.Type.DLNA_ORG_PN);
                    if (profile != null
                            && (profile.getValue() == DLNAProfiles.JPEG_TN || profile
                            .getValue() == DLNAProfiles.PNG_TN)) {
                        // Profiles are compared by identity, which works because DLNAProfiles is
                        // an enum.
                        return res.getValue();
                    }
                }
            }

        } else {
            return album_art_uri.toString();
        }
        return null;
    }

    public static void initializeCheckLicenseOrAd(Activity act) {

    }

    /**
     * load file from raw resources
     *
     * @param file_ID raw resource ID
     * @param ctx     context
     * @return content of the resource file in string
     */
    public static String loadFileFromRawResource(int file_ID, Context ctx) {
        // Reads with the platform default charset. Lines are joined with newlines and the last
        // added newline is removed, so lines a and b give a, newline, b. On a read error the text
        // read so far is returned.
        BufferedReader br = new BufferedReader(new InputStreamReader(ctx
                .getResources().openRawResource(file_ID)));
        String temp;
        StringBuffer content = new StringBuffer();
        try {
            while ((temp = br.readLine()) != null)
                content.append(temp + "\n");
            if (content.length() > 0) {
                content.deleteCharAt(content.length() - 1);
            }
        } catch (Throwable e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        } finally {
            try {
                // Closing in finally releases the resource stream on both success and error.
                br.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, Log.getStackTraceString(e));
            }
        }
        return content.toString();
    }

    public static byte[] loadDataFromAsset(AssetManager asset, String fileName) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // openFd works only for assets stored uncompressed in the package; for others it
            // throws and null is returned.
            FileInputStream inputStream = asset.openFd(fileName).createInputStream();
            byte[] data = new byte[4096];
            int nRead;
            // Copies in 4096-byte chunks until read reports no more bytes.
            while ((nRead = inputStream.read(data)) > 0) {
                out.write(data, 0, nRead);
            }
            inputStream.close();
            return out.toByteArray();
        } catch (Throwable e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    public static String loadXMLFileFromAsset(AssetManager asset,
                                              String fileName) {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    asset.open(fileName)), 8192);
            // The first line starts the result and each further line is prefixed with a newline,
            // so there is no trailing newline. An empty file leaves sLine null and returns null,
            // as does an IOException.
            String sLine = br.readLine();
            for (String temp = br.readLine(); temp != null; temp = br
                    .readLine()) {
                sLine += ("\n" + temp);
            }
            br.close();
            return sLine;
        } catch (IOException e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        }
        return null;
    }

    public static boolean isAudioObject(DIDLObject item) {
        return (item instanceof AudioItem);
    }

    public static boolean isVideoObject(DIDLObject item) {
        return (item instanceof VideoItem);
    }

    public static boolean isImageObject(DIDLObject item) {
        return (item instanceof ImageItem);
    }

    public static boolean itemNodeEquals(DIDLObject didlObject, DIDLObject didlObject2) {
        // Unlike equals above, a null first argument throws NullPointerException.
        return didlObject.equals(didlObject2);
    }

    public static String getArtist(DIDLObject node) {
        PersonWithRole artistPerson = node
                .getFirstPropertyValue(DIDLObject.Property.UPNP.ARTIST.class);
        // Uses only the first ARTIST property's name, or null when there is none.
        return artistPerson == null ? null : artistPerson.getName();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean hasWiFiDirectFeature(Context ctx) {
        // Returns false for every context, so callers such as TrueDroidService take their path
        // without Wi-Fi Direct.
        return false;
    }
}
