// Stands in for Android's call log provider (authority "call_log"), shaped after what
// TrueDroidPhoneService reads and writes: content://call_log/calls with _id, number, type,
// duration, date, new and is_read (null unless set, as on the phone). Writes notify
// CallLog.Calls.CONTENT_URI, which the app observes.
package androidhost;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

public class CallLogProvider extends SqliteProvider {

    @Override
    protected void onCreateTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, type INTEGER,"
                + " duration INTEGER NOT NULL DEFAULT 0, date INTEGER, new INTEGER NOT NULL DEFAULT 1,"
                + " is_read INTEGER)");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = mDb.query("calls", projection, selection, selectionArgs, null, null,
                sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insertOrThrow("calls", null, values);
        notifyChange(CallLog.Calls.CONTENT_URI);
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDb.update("calls", values, selection, selectionArgs);
        notifyChange(CallLog.Calls.CONTENT_URI);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDb.delete("calls", selection, selectionArgs);
        notifyChange(CallLog.Calls.CONTENT_URI);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
