/*
 * Answers content directory browse and search requests from the media store and then serves the
 * bytes of what they found. query and searchByName first clear the previous result, then fill
 * lists of containers and items, counting every match in mTotalCount while page keeps only those
 * inside the requested window. The per-item methods, such as getLength, getMimeType and
 * getInputStream, read the first item of the last result, so an instance is queried for an item id
 * before that item is streamed. Kinds turned off in the app configuration are neither listed nor
 * matched.
 */
package com.priravel.truedroid.server;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.priravel.truedroid.app.TimeUtils;
import com.priravel.truedroid.app.TrueDroidApp;
import com.priravel.truedroid.app.TrueDroidAppConfig;
import com.priravel.truedroid.model.ILocalItem;
import com.priravel.truedroid.model.LocalAudioItem;
import com.priravel.truedroid.model.LocalImageItem;
import com.priravel.truedroid.model.LocalVideoItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fourthline.cling.model.profile.RemoteClientInfo;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

/**
 * The content directory over the media store: root "0", one container per shared kind
 * ("Audio@0", "Video@0", "Images@0") and items "<Kind>@0$<_id>", "$SM" marking the small JPEG.
 */
public class DLNAResource {

    private static final String ROOT_ID = "0";
    /**
     * A queried id ending in this marks a request for the small JPEG; query keeps that in mItemSM,
     * and getInputStream then serves the JPEG instead of the file.
     */
    private static final String SM_SUFFIX = "$SM";
    /**
     * KINDS, URIS and DIRECTORIES are parallel: index 0 is audio, 1 video and 2 images, and
     * isShared, kindOf and createItem use the same index.
     */
    private static final String[] KINDS = {"Audio", "Video", "Images"};
    private static final Uri[] URIS = {
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    };
    private static final String[] DIRECTORIES = {Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_MOVIES,
            Environment.DIRECTORY_PICTURES};
    /**
     * Sent as DLNA.ORG_FLAGS: images get FLAGS_INTERACTIVE, audio and video FLAGS_STREAMING.
     */
    private static final String FLAGS_STREAMING = "01700000000000000000000000000000";
    private static final String FLAGS_INTERACTIVE = "00D00000000000000000000000000000";
    /**
     * Bounds of the small JPEG; makeSmallJpeg picks a power-of-two scale that fits the image
     * inside them.
     */
    private static final int SM_WIDTH = 640;
    private static final int SM_HEIGHT = 480;
    private static final DIDLObject.Class CONTAINER_CLASS = new DIDLObject.Class("object.container");
    /**
     * Takes the quoted value from a criterion such as dc:title contains "sea", giving sea; any
     * single operator word is accepted.
     */
    private static final Pattern TITLE_CRITERIA = Pattern.compile("dc:title\\s+\\w+\\s+\"([^\"]*)\"");
    /**
     * DLNA profile names by MIME type; a type not listed gets no DLNA.ORG_PN part.
     */
    private static final Map<String, String> PROFILES = new HashMap<String, String>();
    static {
        PROFILES.put("audio/mpeg", "MP3");
        PROFILES.put("video/mp4", "AVC_MP4_BL_CIF15_AAC_520");
        PROFILES.put("image/jpeg", "JPEG_LRG");
        PROFILES.put("image/png", "PNG_LRG");
    }

    private final TrueDroidApp mApplication;
    private final RemoteClientInfo mInfo;
    private final List<Container> mContainers = new ArrayList<Container>();
    private final List<Item> mItems = new ArrayList<Item>();
    /**
     * Counts every match seen by page, including those outside the page, and is reported as the
     * total.
     */
    private int mTotalCount;
    private boolean mItemSM;
    /**
     * The last decoded small image, kept until recycleBitmapTmp frees it.
     */
    private Bitmap mBitmapTmp;
    /**
     * Set by makeAlbumArt from the art file's name.
     */
    private String mThumbnailMimeType;

    public DLNAResource(Context context, RemoteClientInfo info) {
        // The application context must be a TrueDroidApp, or this cast fails.
        mApplication = (TrueDroidApp) context.getApplicationContext();
        mInfo = info;
    }

    public static String decodeURL(String url) {
        return Uri.decode(url);
    }

    public void query(String id, boolean directChildren, int first, int max) {
        reset();
        // Set from the raw id before matching; the suffix does not stop matching, since kindOf
        // looks for the kind anywhere in the id.
        mItemSM = id.endsWith(SM_SUFFIX);
        if (ROOT_ID.equals(id)) {
            // Counts all shared kinds, whatever the page, to give the root its child count.
            int shared = 0;
            for (int k = 0; k < KINDS.length; k++) {
                if (isShared(k)) {
                    shared++;
                    if (directChildren && page(first, max)) {
                        mContainers.add(createContainer(k));
                    }
                }
            }
            // With directChildren false, the request is for the root's own metadata.
            if (!directChildren && page(first, max)) {
                mContainers.add(new Container(ROOT_ID, "-1", mApplication.getConfiguration().getServerFriendlyName(),
                        null, CONTAINER_CLASS, shared));
            }
            return;
        }
        int k = kindOf(id);
        if (k < 0) {
            return;
        }
        // Cuts off the kind and its two-character "@0": Images@0 leaves an empty rest, and
        // Images@0$42 leaves $42.
        String rest = id.substring(id.indexOf(KINDS[k] + "@0") + KINDS[k].length() + 2);
        if (rest.length() == 0) {
            if (directChildren) {
                addRows(k, null, null, first, max);
            } else if (page(first, max)) {
                mContainers.add(createContainer(k));
            }
        } else if (!directChildren) {
            // Splitting $42 or $42$SM on $ gives an empty first part, so index 1 is the row id 42.
            // An item has no children, so asking for its direct children gives no result.
            addRows(k, BaseColumns._ID + "=?", new String[]{rest.split("\\$")[1]}, first, max);
        }
    }

    public DIDLContent searchByName(String containerId, String criteria, int start, String filter, int first,
            int max) {
        reset();
        Matcher m = TITLE_CRITERIA.matcher(criteria);
        // When the pattern does not match, the whole criteria text is searched for.
        String name = m.find() ? m.group(1) : criteria;
        for (int k = 0; k < KINDS.length; k++) {
            // The root searches every shared kind and a kind container only itself. mTotalCount
            // and the collected results carry from kind to kind, so one page can span kinds.
            if (isShared(k) && (ROOT_ID.equals(containerId) || containerId.equals(KINDS[k] + "@0"))) {
                addRows(k, MediaStore.MediaColumns.TITLE + " LIKE ?", new String[]{"%" + name + "%"}, first, max);
            }
        }
        return getDIDLContent(start, filter);
    }

    public DIDLContent getDIDLContent(int start, String filter) {
        DIDLContent didl = new DIDLContent();
        // Containers come before items, each in the order they were added.
        for (Container container : mContainers) {
            didl.addContainer(container);
        }
        for (Item item : mItems) {
            didl.addItem(item);
        }
        return didl;
    }

    /**
     * Only what fell inside the page, unlike getTotalCount.
     */
    public int getCount() {
        return mContainers.size() + mItems.size();
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public boolean deleteObject(String id, String parentId) {
        // Only items of the last result can be deleted; the file is removed first, and the result
        // reports just the media store row delete.
        for (Item item : mItems) {
            if (item.getId().equals(id)) {
                new File(((ILocalItem) item).getFilePath()).delete();
                return mApplication.getContentResolver().delete(URIS[kindOf(id)], BaseColumns._ID + "=?",
                        new String[]{id.split("\\$")[1]}) > 0;
            }
        }
        return false;
    }

    public boolean isItemSM() {
        return mItemSM;
    }

    /**
     * -1 when the last result holds no item.
     */
    public long getLength() {
        return mItems.isEmpty() ? -1 : getFile().length();
    }

    public long getLastModified() {
        return mItems.isEmpty() ? -1 : getFile().lastModified();
    }

    public String getMimeType() {
        // The content format of the first item's first resource, which is its MIME type.
        return mItems.isEmpty() ? null : mItems.get(0).getResources().get(0).getProtocolInfo().getContentFormat();
    }

    public String getProfileName() {
        return PROFILES.get(getMimeType());
    }

    public String getFlags() {
        return !mItems.isEmpty() && mItems.get(0) instanceof LocalImageItem ? FLAGS_INTERACTIVE : FLAGS_STREAMING;
    }

    /**
     * The file (or the small JPEG) from low on; a high above 0 ends it after that byte.
     */
    public InputStream getInputStream(long low, long high, int renderer) throws IOException {
        // Null when there is no item, its file is missing, or the small JPEG cannot be made.
        if (mItems.isEmpty() || !getFile().exists()) {
            return null;
        }
        InputStream is = mItemSM ? makeSmallJpeg() : new FileInputStream(getFile());
        if (is == null) {
            return null;
        }
        is.skip(low);
        // The range is inclusive: low 100 and high 199 give 100 bytes. For the small JPEG the
        // offsets count bytes of the JPEG, not of the file.
        return high > 0 ? new RangeInputStream(is, high - low + 1) : is;
    }

    public InputStream makeAlbumArt(String albumId) throws IOException {
        // albumId must be a decimal number, or Long.parseLong throws NumberFormatException.
        Cursor c = mApplication.getContentResolver().query(
                ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, Long.parseLong(albumId)),
                new String[]{MediaStore.Audio.Albums.ALBUM_ART}, null, null, null);
        String path = null;
        if (c != null) {
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
            c.close();
        }
        if (path == null || !new File(path).exists()) {
            return null;
        }
        // Guessed from the file name's extension; null when the extension is unknown.
        mThumbnailMimeType = URLConnection.guessContentTypeFromName(path);
        return new FileInputStream(path);
    }

    public String getThumbnailMimeType() {
        return mThumbnailMimeType;
    }

    public void recycleBitmapTmp() {
        if (mBitmapTmp != null) {
            mBitmapTmp.recycle();
            mBitmapTmp = null;
        }
    }

    /**
     * Maps the folder names of TrueDroidAppConfig (e.g. ImageDirectory) to the shared media
     * folders; any other path is already real.
     */
    public String getRealFolderPath(String path) {
        String[] names = {TrueDroidAppConfig.AudioDirectory, TrueDroidAppConfig.VideoDirectory,
                TrueDroidAppConfig.ImageDirectory};
        // Names must match the path exactly and line up with DIRECTORIES by index.
        for (int k = 0; k < names.length; k++) {
            if (names[k].equals(path)) {
                return Environment.getExternalStoragePublicDirectory(DIRECTORIES[k]).getAbsolutePath();
            }
        }
        return path;
    }

    /**
     * Frees the temporary bitmap; the results stay readable, callers read the counts afterwards.
     */
    public void releaseResource() {
        recycleBitmapTmp();
    }

    private void reset() {
        mContainers.clear();
        mItems.clear();
        mTotalCount = 0;
    }

    private boolean isShared(int kind) {
        TrueDroidAppConfig config = mApplication.getConfiguration();
        // Kind 0 is audio, 1 video, and any other value images.
        return kind == 0 ? config.isDlnaAudioShareEnable()
                : kind == 1 ? config.isDlnaVideoShareEnable() : config.isDlnaImageShareEnable();
    }

    private int kindOf(String id) {
        for (int k = 0; k < KINDS.length; k++) {
            // An unshared kind gives -1, so its ids behave as unknown.
            if (id.contains(KINDS[k] + "@0") && isShared(k)) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Counts one more match and tells whether it falls into the requested page (max 0: all).
     */
    private boolean page(int first, int max) {
        // The old count is compared, then raised. With first 2 and max 3, matches 0 and 1 are
        // skipped, 2, 3 and 4 are kept, and the rest are only counted; max counts containers and
        // items together.
        return mTotalCount++ >= first && (max <= 0 || getCount() < max);
    }

    private Container createContainer(int kind) {
        // The child count covers every row of the kind, not just a page.
        Cursor c = mApplication.getContentResolver().query(URIS[kind], new String[]{BaseColumns._ID}, null, null, null);
        int count = 0;
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        return new Container(KINDS[kind] + "@0", ROOT_ID, KINDS[kind], null, CONTAINER_CLASS, count);
    }

    private void addRows(int kind, String selection, String[] args, int first, int max) {
        // Sorted by title, so pages follow title order.
        Cursor c = mApplication.getContentResolver().query(URIS[kind], null, selection, args,
                MediaStore.MediaColumns.TITLE);
        if (c == null) {
            return;
        }
        try {
            // One parent serves all rows of this call; building it runs a second, counting query.
            Container parent = createContainer(kind);
            while (c.moveToNext()) {
                if (page(first, max)) {
                    mItems.add(createItem(kind, parent, c));
                }
            }
        } finally {
            c.close();
        }
    }

    private Item createItem(int kind, Container parent, Cursor c) {
        // Item ids are the parent id plus the row id, e.g. Audio@0$17.
        String id = parent.getId() + "$" + c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
        String mime = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));
        String title = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE));
        // Images read no duration column; for audio and video the duration is read in
        // milliseconds.
        String duration = kind == 2 ? null : TimeUtils.MSecToHMMSS(
                c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION)), 0);
        // The resource URL is the host the media server gives for this client, followed by
        // /content/res/ and the item id.
        Res res = new Res(protocolInfo(mime, PROFILES.get(mime), kind == 2 ? FLAGS_INTERACTIVE : FLAGS_STREAMING),
                c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)), getURL("/content/res/" + id));
        res.setDuration(duration);
        Item item;
        if (kind == 0) {
            long albumId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID));
            item = new LocalAudioItem(id, parent, title,
                    c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST)), res);
            // The art URL joins the album id and the item id with $, e.g.
            // /content/thumb/3$Audio@0$17.
            item.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(
                    URI.create(getURL("/content/thumb/" + albumId + "$" + id))));
            ((ILocalItem) item).setAlbumId(albumId);
        } else if (kind == 1) {
            item = new LocalVideoItem(id, parent, title, null, res);
        } else {
            // Images carry a second resource for the small JPEG at the item id plus $SM, with no
            // size given.
            item = new LocalImageItem(id, parent, title, null, res, new Res(protocolInfo("image/jpeg", "JPEG_SM",
                    FLAGS_INTERACTIVE), null, getURL("/content/res/" + id + SM_SUFFIX)));
        }
        ((ILocalItem) item).setFilePath(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
        return item;
    }

    private static ProtocolInfo protocolInfo(String mime, String profile, String flags) {
        // For audio/mpeg this gives
        // http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS= followed by the
        // flags; without a profile the DLNA.ORG_PN part is left out.
        return new ProtocolInfo("http-get:*:" + mime + ":" + (profile != null ? "DLNA.ORG_PN=" + profile + ";" : "")
                + "DLNA.ORG_OP=01;DLNA.ORG_FLAGS=" + flags);
    }

    private String getURL(String path) {
        return mApplication.getMediaServer().getHost(mInfo) + path;
    }

    private File getFile() {
        // The first item's path; with no item this throws, so callers check mItems first.
        return new File(((ILocalItem) mItems.get(0)).getFilePath());
    }

    private InputStream makeSmallJpeg() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(getFile().getPath(), options);
        // Ceiling division per side: a 4000 by 3000 image gives max(7, 7) = 7.
        int ratio = Math.max((options.outWidth + SM_WIDTH - 1) / SM_WIDTH, (options.outHeight + SM_HEIGHT - 1) / SM_HEIGHT);
        // Rounds the ratio up to a power of two: highestOneBit(6) << 1 = 8, which decodes the 4000
        // by 3000 image at 500 by 375. A ratio of 1 gives 0, which the decoder treats as no
        // scaling.
        options.inSampleSize = Integer.highestOneBit(Math.max(ratio - 1, 0)) << 1;
        options.inJustDecodeBounds = false;
        // The previous bitmap is freed before the new one is decoded.
        recycleBitmapTmp();
        mBitmapTmp = BitmapFactory.decodeFile(getFile().getPath(), options);
        // Null when the file cannot be decoded as an image.
        if (mBitmapTmp == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mBitmapTmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * Ends the stream after a given number of bytes.
     */
    private static class RangeInputStream extends FilterInputStream {
        /**
         * Bytes still allowed; the stream ends when this reaches 0.
         */
        private long mLeft;

        RangeInputStream(InputStream in, long length) {
            super(in);
            mLeft = length;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            // Goes through the bulk read so the limit is kept in one place; the mask gives a value
            // from 0 to 255.
            return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (mLeft <= 0) {
                return -1;
            }
            // The cast cannot overflow because the minimum is at most len.
            int n = super.read(b, off, (int) Math.min(len, mLeft));
            if (n > 0) {
                mLeft -= n;
            }
            return n;
        }

        @Override
        public int available() throws IOException {
            return (int) Math.min(super.available(), mLeft);
        }
    }
}
