/*
 * Robolectric tests of the media server's ContentDirectory SOAP actions and its HTTP content,
 * upload and device-util endpoints on ports 4320 and 4321. Before each test, small files are
 * written under external storage and registered in MediaStore: two songs, one with album art, a
 * video clip and an 800x600 photo. The service is then started, an allowed session opened and port
 * 4321 waited for. Object ids take the form kind@0$rowId and serve both as Browse ids and in
 * /content/res paths. The tests cover browse paging and metadata, search, destroy and create, byte
 * ranges, HEAD, art and scaled images, DLNA headers, uploads and free space.
 */
package com.priravel.truedroid.server;

import static com.priravel.truedroid.AppTestSupport.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidhost.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentDirectoryTest {
    private static final String CD = "urn:schemas-upnp-org:service:ContentDirectory:1";
    /**
     * 24 bytes, ten digits then a to n, so any byte range maps to readable text: bytes 2-5 are
     * "2345" and bytes 20-23 are "klmn".
     */
    private static final byte[] SONG = "0123456789abcdefghijklmn".getBytes(UTF_8);
    private final File mRoot = Environment.getExternalStorageDirectory();
    private String mSong;
    private String mClip;
    private String mPhoto;
    /**
     * MediaStore row id of the album whose art the first song uses; it prefixes that song's
     * thumbnail path.
     */
    private long mAlbum;

    /**
     * The connection is kept so tests can read response headers and the content type after the
     * body.
     */
    record Got(int code, HttpURLConnection c, byte[] body) {
        String text() {
            return new String(body, UTF_8);
        }
    }

    /**
     * headers are name/value pairs in turn; bodies of error statuses come from the error stream.
     */
    static Got fetch(int port, String method, String path, byte[] body, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        int code = c.getResponseCode();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            // A null stream, as for some error replies, yields an empty body instead of failing.
            return new Got(code, c, in == null ? new byte[0] : in.readAllBytes());
        }
    }

    private File file(String path, byte[] bytes) throws IOException {
        File f = new File(mRoot, path);
        // Parent folders are created first, since paths such as Music/alpha.mp3 name folders that
        // may not exist yet.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return f;
    }

    private String add(Uri uri, String kind, File f, String mime, String title, Object... more) {
        ContentValues v = new ContentValues();
        v.put("_data", f.getPath());
        v.put("_size", f.length());
        v.put("mime_type", mime);
        v.put("title", title);
        for (int i = 0; i < more.length; i += 2) {
            v.put((String) more[i], String.valueOf(more[i + 1]));
        }
        return kind + "@0$" + app().getContentResolver().insert(uri, v).getLastPathSegment();
    }

    private static byte[] jpeg(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap compressed at quality 90 gives a small but valid JPEG of the wanted size.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Before
    public void setUp() throws Exception {
        Host.install();
        ContentValues album = new ContentValues();
        album.put("album_art", file("art.jpg", jpeg(8, 8)).getPath());
        mAlbum = Long.parseLong(app().getContentResolver().insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, album)
                .getLastPathSegment());
        Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // duration 205000 ms is 205 s, which Browse must show as 0:03:25.
        mSong = add(audio, "Audio", file("Music/alpha.mp3", SONG), "audio/mpeg", "Alpha Song", "duration", 205000,
                "album_id", mAlbum, "artist", "Ann");
        // A second 2-byte song without album, so the audio container holds two items for paging.
        add(audio, "Audio", file("Music/beta.mp3", new byte[]{1, 2}), "audio/mpeg", "Beta Song", "duration", 1000);
        mClip = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Video", file("Movies/clip.mp4", new byte[]{7, 7, 7}),
                "video/mp4", "Clip", "duration", 5000);
        mPhoto = add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Images", file("Pictures/photo.jpg", jpeg(800, 600)),
                "image/jpeg", "Photo");
        startService();
        // Actions need an open session, so one is opened with allow_visit set before any test
        // runs.
        assertEquals(200, session(true).code());
        waitFor(() -> {
            // Port 4321 may come up after the service starts; each attempt only checks that a
            // connection is accepted.
            try (Socket s = new Socket("127.0.0.1", 4321)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    @After
    public void tearDown() {
        shutdown();
    }

    private static String unescape(String s) {
        // &amp; is replaced last, so an escaped "&amp;lt;" becomes "&lt;" instead of turning into
        // "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    private String cd(String action, String args) throws Exception {
        Resp r = soap("upnp-org", "ContentDirectory", CD, action, args);
        // The status code is prefixed to the decrypted body, so results start with "200" or "500".
        return r.code() + unescape(r.body());
    }

    private String browse(String id, String flag, int start, int count) throws Exception {
        return cd("Browse", "<ObjectID>" + id + "</ObjectID><BrowseFlag>" + flag + "</BrowseFlag><Filter>*</Filter>"
                + "<StartingIndex>" + start + "</StartingIndex><RequestedCount>" + count + "</RequestedCount>"
                + "<SortCriteria></SortCriteria>");
    }

    @Test
    public void browseListsSharedContainersPagedItemsAndMetadata() throws Exception {
        String root = browse("0", "BrowseDirectChildren", 0, 0);
        // A requested count of 0 still lists every child: the three media containers.
        assertTrue(root, root.startsWith("200") && root.contains("<TotalMatches>3</TotalMatches>"));
        assertTrue(root.contains("id=\"Audio@0\"") && root.contains("id=\"Video@0\"") && root.contains("id=\"Images@0\""));
        app().getConfiguration().setDlnaVideoShareEnable(false);
        root = browse("0", "BrowseDirectChildren", 0, 0);
        // With video sharing disabled the root must list only two containers and no Video@0.
        assertTrue(root.contains("<TotalMatches>2</TotalMatches>") && !root.contains("Video@0"));

        // Starting index 1 with count 1 returns only the second of the two songs, while
        // TotalMatches still reports both.
        String page = browse("Audio@0", "BrowseDirectChildren", 1, 1);
        assertTrue(page, page.contains("<NumberReturned>1</NumberReturned>") && page.contains("<TotalMatches>2</TotalMatches>")
                && page.contains("Beta Song") && !page.contains("Alpha Song"));

        String item = browse(mSong, "BrowseMetadata", 0, 0);
        // Metadata must carry the 24-byte size, the 0:03:25 duration, the MIME type in the
        // protocol info, the content URL and a thumbnail path of albumId$objectId.
        assertTrue(item, item.contains("<dc:title>Alpha Song</dc:title>") && item.contains("size=\"24\"")
                && item.contains("duration=\"0:03:25\"") && item.contains(":audio/mpeg:")
                && item.contains(">http://127.0.0.1:4320/content/res/" + mSong + "<")
                && item.contains("/content/thumb/" + mAlbum + "$" + mSong));
    }

    @Test
    public void searchDestroyAndCreate() throws Exception {
        String found = cd("Search", "<ContainerID>0</ContainerID><SearchCriteria>dc:title contains \"beta\""
                + "</SearchCriteria><Filter>*</Filter><StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount>"
                + "<SortCriteria></SortCriteria>");
        // "beta" must match "Beta Song", so title search ignores case; exactly one item matches.
        assertTrue(found, found.contains("Beta Song") && found.contains("<TotalMatches>1</TotalMatches>"));

        // Destroying the clip must delete both its file and its MediaStore row.
        assertTrue(cd("DestroyObject", "<ObjectID>" + mClip + "</ObjectID>").startsWith("200"));
        assertFalse(new File(mRoot, "Movies/clip.mp4").exists());
        assertEquals(0, app().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null,
                null).getCount());
        String unknown = cd("DestroyObject", "<ObjectID>Video@0$99</ObjectID>");
        // An unknown object id must fail with status 500 and error 701.
        assertTrue(unknown, unknown.startsWith("500") && unknown.contains("701"));

        assertTrue(cd("CreateObject", "<ContainerID>0</ContainerID><Elements></Elements>").startsWith("200"));
    }

    @Test
    public void contentServletStreamsRangesAndArt() throws Exception {
        String res = "/content/res/" + mSong;
        Got all = fetch(4320, "GET", res, null);
        assertEquals(200, all.code());
        assertEquals("audio/mpeg", all.c().getContentType());
        assertArrayEquals(SONG, all.body());

        // The range is inclusive: bytes 2 to 5 are four bytes, "2345".
        Got part = fetch(4320, "GET", res, null, "Range", "bytes=2-5");
        assertEquals(206, part.code());
        assertEquals("2345", part.text());
        Got multi = fetch(4320, "GET", res, null, "Range", "bytes=0-1,4-5");
        assertEquals(206, multi.code());
        assertTrue(multi.c().getContentType().startsWith("multipart/byteranges"));
        // Two ranges come back as a multipart body whose parts "01" and "45" are each framed by
        // CRLFs.
        assertTrue(multi.text().contains("\r\n01\r\n") && multi.text().contains("\r\n45\r\n"));
        // A range starting past the 24-byte end must be refused with 416.
        assertEquals(416, fetch(4320, "GET", res, null, "Range", "bytes=100-").code());

        Got head = fetch(4320, "HEAD", res, null);
        assertEquals(200, head.code());
        assertEquals("24", head.c().getHeaderField("Content-Length"));
        // HEAD reports the full length but sends no body.
        assertEquals(0, head.body().length);

        Got art = fetch(4320, "GET", "/content/thumb/" + mAlbum + "$" + mSong, null);
        assertEquals(200, art.code());
        // The thumbnail path serves the album art file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(mRoot, "art.jpg").toPath()), art.body());
        Got small = fetch(4320, "GET", "/content/res/" + mPhoto + "$SM", null);
        // The $SM suffix must scale the 800-pixel-wide photo down to 400 pixels wide.
        assertEquals(400, BitmapFactory.decodeByteArray(small.body(), 0, small.body().length).getWidth());
        assertEquals(404, fetch(4320, "GET", "/content/other/" + mSong, null).code());
        assertEquals(404, fetch(4320, "GET", "/content/res/Audio@0$99", null).code());
    }

    @Test
    public void port4321StreamsAndStoresUploads() throws Exception {
        String res = "/content/res/" + mSong;
        // Asking for DLNA content features must bring back a features header with the MP3 profile
        // and byte-seek flag.
        Got all = fetch(4321, "GET", res, null, "getcontentFeatures.dlna.org", "1");
        assertEquals(200, all.code());
        assertArrayEquals(SONG, all.body());
        assertTrue(all.c().getHeaderField("ContentFeatures.dlna.org").startsWith("DLNA.ORG_PN=MP3;DLNA.ORG_OP=01"));
        Got part = fetch(4321, "GET", res, null, "Range", "bytes=20-");
        assertEquals(206, part.code());
        assertEquals("klmn", part.text());
        // An open-ended range from 20 on a 24-byte file covers bytes 20 to 23: "klmn" and "bytes
        // 20-23/24".
        assertEquals("bytes 20-23/24", part.c().getHeaderField("CONTENT-RANGE"));
        Got head = fetch(4321, "HEAD", res, null, "Range", "bytes=2-5");
        assertEquals(206, head.code());
        // HEAD with a range still answers 206 and gives the range length, 2 to 5 inclusive is 4.
        assertEquals("4", head.c().getHeaderField("Content-Length"));
        assertEquals(404, fetch(4321, "HEAD", "/content/res/none", null).code());
        Got beyond = fetch(4321, "GET", res, null, "Range", "bytes=100-200");
        // A range entirely past the end gives 416 with an empty body.
        assertEquals(416, beyond.code());
        assertEquals(0, beyond.body().length);

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The disposition names the target folder and the file name; ImageDirectory must land in
        // the public Pictures folder.
        String up = "attachment; parent=\"ImageDirectory\"; filename=\"%s\"";
        Got stored = fetch(4321, "POST", "/upload", "hello".getBytes(UTF_8), "CONTENT-DISPOSITION",
                String.format(up, "new.txt"));
        assertEquals(200, stored.code());
        // A successful upload answers with an empty body.
        assertEquals("0", stored.c().getHeaderField("Content-Length"));
        assertEquals("hello", new String(Files.readAllBytes(new File(pictures, "new.txt").toPath()), UTF_8));
        // A file name climbing out of the target folder must be refused with 400 and nothing
        // written beside it.
        assertEquals(400, fetch(4321, "POST", "/upload", "evil".getBytes(UTF_8), "CONTENT-DISPOSITION",
                String.format(up, "../evil.txt")).code());
        assertFalse(new File(pictures.getParentFile(), "evil.txt").exists());
    }

    @Test
    public void uploadServletAndFreeSpace() throws Exception {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        String up = "attachment; parent=\"AudioDirectory\"; filename=\"%s\"";
        // On port 4320 uploads go through /upload/upload$; AudioDirectory must land in the public
        // Music folder.
        assertEquals(200, fetch(4320, "POST", "/upload/upload$", "tune".getBytes(UTF_8), "CONTENT-DISPOSITION",
                String.format(up, "tune.mp3")).code());
        assertEquals("tune", new String(Files.readAllBytes(new File(music, "tune.mp3").toPath()), UTF_8));
        assertEquals(400, fetch(4320, "POST", "/upload/upload$", "x".getBytes(UTF_8), "CONTENT-DISPOSITION",
                String.format(up, "../../x.mp3")).code());

        // 100 blocks in all, 50 free and 40 available to the app.
        ShadowStatFs.registerStats(music, 100, 50, 40);
        Got space = fetch(4320, "GET", "/deviceutil?action=getAvailableSpace&path=AudioDirectory", null);
        // The answer must be the available count, 40 blocks times BLOCK_SIZE, not the 50 free
        // blocks.
        assertEquals(String.valueOf(40L * ShadowStatFs.BLOCK_SIZE), space.text());
    }
}
