// Stands in for Android's SMS provider (authorities "sms" and "mms-sms"), shaped after what
// SMSMessageLoader reads and writes: messages at content://sms[/<id>], one row per thread at
// content://sms/conversations (_id and thread_id, msg_count, snippet, date) and a thread's messages
// at content://sms/conversations/<thread id>. A message without a thread gets the thread of its
// address. Writes notify the URI and content://mms-sms[/conversations], which the app observes.
package androidhost;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class SmsProvider extends SqliteProvider {

    private static final int SMS = 1;
    private static final int SMS_ID = 2;
    private static final int CONVERSATIONS = 3;
    private static final int CONVERSATION = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("sms", null, SMS);
        MATCHER.addURI("sms", "#", SMS_ID);
        MATCHER.addURI("sms", "conversations", CONVERSATIONS);
        MATCHER.addURI("sms", "conversations/#", CONVERSATION);
    }

    @Override
    protected void onCreateTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, address TEXT UNIQUE)");
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " person INTEGER NOT NULL DEFAULT 0, date INTEGER, protocol INTEGER,"
                + " read INTEGER NOT NULL DEFAULT 0, status INTEGER NOT NULL DEFAULT -1, type INTEGER,"
                + " subject TEXT, body TEXT, seen INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TRIGGER sms_thread AFTER INSERT ON sms WHEN new.thread_id IS NULL BEGIN"
                + " INSERT OR IGNORE INTO threads (address) VALUES (new.address);"
                + " UPDATE sms SET thread_id = (SELECT _id FROM threads WHERE address = new.address)"
                + " WHERE _id = new._id; END");
        db.execSQL("CREATE VIEW conversations AS SELECT thread_id AS _id, thread_id, COUNT(*) AS msg_count,"
                + " (SELECT body FROM sms s WHERE s.thread_id = sms.thread_id ORDER BY date DESC LIMIT 1)"
                + " AS snippet, MAX(date) AS date FROM sms GROUP BY thread_id");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(match(uri) == CONVERSATIONS ? "conversations" : "sms");
        Cursor c = qb.query(mDb, projection, where(uri, selection), args(uri, selectionArgs), null, null,
                sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insertOrThrow("sms", null, values);
        notifyWrite(uri);
        return ContentUris.withAppendedId(Uri.parse("content://sms"), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDb.update("sms", values, where(uri, selection), args(uri, selectionArgs));
        notifyWrite(uri);
        return count;
    }

    // Deleting from content://sms/conversations deletes the messages of the threads selected by _id.
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = match(uri) != CONVERSATIONS ? where(uri, selection)
                : "thread_id IN (SELECT _id FROM conversations"
                        + (TextUtils.isEmpty(selection) ? ")" : " WHERE " + selection + ")");
        int count = mDb.delete("sms", where, args(uri, selectionArgs));
        notifyWrite(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives null in this stub, whereas the platform's SMS provider reports a MIME
        // type for its message URIs.
        return null;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unsupported URI " + uri);
        }
        return match;
    }

    // The id at the end of content://sms/<id> or content://sms/conversations/<id> narrows the selection.
    private static String where(Uri uri, String selection) {
        int match = match(uri);
        if (match != SMS_ID && match != CONVERSATION) {
            return selection;
        }
        String key = match == SMS_ID ? "_id = ?" : "thread_id = ?";
        return TextUtils.isEmpty(selection) ? key : key + " AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        int match = match(uri);
        if (match != SMS_ID && match != CONVERSATION) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = uri.getLastPathSegment();
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    private void notifyWrite(Uri uri) {
        notifyChange(uri);
        notifyChange(Uri.parse("content://mms-sms"));
        notifyChange(Uri.parse("content://mms-sms/conversations"));
    }
}
