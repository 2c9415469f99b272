// Stands in for Android's media provider (authority "media"): the external and internal audio,
// video and image tables and the audio albums, with the columns RingtoneManager, the content
// directory and the device information read.
package androidhost;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaProvider extends SqliteProvider {
    private static final String COMMON = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
            + " _size INTEGER, mime_type TEXT, title TEXT, date_added INTEGER, date_modified INTEGER";
    private static final String[][] TABLES = {
            {"audio_media", COMMON + ", title_key TEXT, duration INTEGER, artist TEXT, album TEXT, album_id INTEGER,"
                    + " is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                    + " is_music INTEGER DEFAULT 1"},
            {"audio_albums", "_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, artist TEXT, album_art TEXT"},
            {"video_media", COMMON + ", duration INTEGER, width INTEGER, height INTEGER"},
            {"images_media", COMMON + ", width INTEGER, height INTEGER"}
    };
    private static final List<String> VOLUMES = Arrays.asList("external", "internal");

    @Override
    protected void onCreateTables(SQLiteDatabase db) {
        for (String volume : VOLUMES) {
            for (String[] table : TABLES) {
                db.execSQL("CREATE TABLE " + volume + "_" + table[0] + " (" + table[1] + ")");
            }
        }
    }

    // content://media/<volume>/<kind>/<media|albums>[/<id>]
    private static String table(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() >= 3 && VOLUMES.contains(s.get(0))) {
            for (String[] table : TABLES) {
                if (table[0].equals(s.get(1) + "_" + s.get(2))) {
                    return s.get(0) + "_" + table[0];
                }
            }
        }
        // Only the media and albums tables of the external and internal volumes are served, so
        // other paths that the platform's media provider answers, such as audio artists, genres or
        // playlists, end here in IllegalArgumentException.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 4) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 4) {
            return selectionArgs;
        }
        List<String> args = new ArrayList<String>();
        args.add(uri.getPathSegments().get(3));
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    private void notifyCollection(Uri uri) {
        notifyChange(Uri.parse("content://media/" + TextUtils.join("/", uri.getPathSegments().subList(0, 3))));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = mDb.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null,
                sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert(table(uri), null, values);
        notifyCollection(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDb.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
        notifyCollection(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDb.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
        notifyCollection(uri);
        return count;
    }

    // The row's mime_type for an item of audio, video or images; null otherwise.
    @Override
    public String getType(Uri uri) {
        // Collection URIs give null in this stub, whereas the platform's media provider reports a
        // directory MIME type for audio, video and image collections.
        if (uri.getPathSegments().size() < 4 || !"media".equals(uri.getPathSegments().get(2))) {
            return null;
        }
        Cursor c = query(uri, new String[]{"mime_type"}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
