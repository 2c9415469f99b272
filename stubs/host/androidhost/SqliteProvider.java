// Stands in for the Android system's SQLite-backed content providers: the common base of the host's
// provider stand-ins (an in-memory database, seed SQL, change notification).
package androidhost;

import android.content.ContentProvider;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public abstract class SqliteProvider extends ContentProvider {
    protected SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        onCreateTables(mDb);
        return true;
    }

    protected abstract void onCreateTables(SQLiteDatabase db);

    // Runs a script of statements, each ending with ';' at the end of a line.
    public void exec(String sql) {
        for (String statement : sql.split(";\\s*(\\r?\\n|$)")) {
            if (statement.trim().length() > 0) {
                mDb.execSQL(statement);
            }
        }
    }

    protected void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
