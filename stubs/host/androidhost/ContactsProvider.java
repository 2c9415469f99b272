// Stands in for Android's contacts provider (authority com.android.contacts), shaped after what the
// app reads and writes: raw contacts (one contact each, lookup key "0r<raw id>"), data rows by
// mimetype, contacts, the phones and emails views, phone lookup, lookup URIs, groups with summary
// counts and photo rows. Deletes cascade; every write notifies Contacts.CONTENT_URI.
package androidhost;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps contacts in SQLite tables and views and answers the contacts URIs: query maps each matched
 * URI to a view or table and adds an equality filter taken from the URI, while update and delete
 * share write, which narrows URIs ending in an id to that row.
 */
public class ContactsProvider extends SqliteProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int CONTACTS_LOOKUP = 3;
    private static final int RAW_CONTACTS = 4;
    private static final int RAW_CONTACT_DATA = 5;
    private static final int DATA = 6;
    private static final int DATA_ID = 7;
    private static final int PHONES = 8;
    private static final int EMAILS = 9;
    private static final int PHONE_LOOKUP = 10;
    private static final int GROUPS = 11;
    private static final int GROUPS_ID = 12;
    private static final int GROUPS_SUMMARY = 13;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(a, "contacts/lookup/*", CONTACTS_LOOKUP);
        MATCHER.addURI(a, "contacts/lookup/*/#", CONTACTS_LOOKUP);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#/data", RAW_CONTACT_DATA);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(a, "groups", GROUPS);
        MATCHER.addURI(a, "groups/#", GROUPS_ID);
        MATCHER.addURI(a, "groups_summary", GROUPS_SUMMARY);
    }

    @Override
    protected void onCreateTables(SQLiteDatabase db) {
        StringBuilder dataColumns = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            dataColumns.append(", data").append(i);
        }
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " contact_id INTEGER, account_name TEXT, account_type TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                + " is_super_primary INTEGER NOT NULL DEFAULT 0"
                + dataColumns + ")");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, system_id TEXT, title TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
        // A new raw contact gets a contact of its own.
        db.execSQL("CREATE TRIGGER raw_contact_inserted AFTER INSERT ON raw_contacts BEGIN"
                + " INSERT INTO contacts (lookup) VALUES ('0r' || NEW._id);"
                + " UPDATE raw_contacts SET contact_id = last_insert_rowid() WHERE _id = NEW._id; END");
        db.execSQL("CREATE TRIGGER contact_deleted AFTER DELETE ON contacts BEGIN"
                + " DELETE FROM raw_contacts WHERE contact_id = OLD._id; END");
        db.execSQL("CREATE TRIGGER raw_contact_deleted AFTER DELETE ON raw_contacts BEGIN"
                + " DELETE FROM data WHERE raw_contact_id = OLD._id;"
                + " DELETE FROM contacts WHERE _id = OLD.contact_id"
                + " AND NOT EXISTS (SELECT 1 FROM raw_contacts WHERE contact_id = OLD.contact_id); END");
        db.execSQL("CREATE TRIGGER group_deleted AFTER DELETE ON groups BEGIN"
                + " DELETE FROM data WHERE mimetype = '" + GroupMembership.CONTENT_ITEM_TYPE + "'"
                + " AND data1 = OLD._id; END");
        // The contact's name and photo come from its data rows.
        String ofContact = " FROM data JOIN raw_contacts r ON r._id = raw_contact_id"
                + " WHERE r.contact_id = contacts._id AND mimetype = ";
        // display_name comes only from a structured-name row here, so a contact without one has a
        // null name; Android falls back to nickname, organization, phone number or email.
        db.execSQL("CREATE VIEW view_contacts AS SELECT _id, lookup,"
                + " (SELECT data1" + ofContact + "'" + StructuredName.CONTENT_ITEM_TYPE + "'"
                + " ORDER BY data._id LIMIT 1) AS display_name,"
                + " (SELECT data._id" + ofContact + "'" + Photo.CONTENT_ITEM_TYPE + "'"
                + " ORDER BY is_super_primary DESC, data._id LIMIT 1) AS photo_id FROM contacts");
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, contact_id, account_name, account_type,"
                + " lookup, display_name, photo_id FROM data"
                + " JOIN raw_contacts r ON r._id = raw_contact_id JOIN view_contacts c ON c._id = contact_id");
        db.execSQL("CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id, display_name,"
                + " data2 AS type, data3 AS label, data1 AS number, photo_id, lookup, _id AS data_id"
                + " FROM view_data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        String membersOfGroup = " FROM view_data m WHERE m.mimetype = '"
                + GroupMembership.CONTENT_ITEM_TYPE + "' AND m.data1 = groups._id";
        db.execSQL("CREATE VIEW view_groups_summary AS SELECT *,"
                + " (SELECT COUNT(DISTINCT contact_id)" + membersOfGroup + ") AS summ_count,"
                + " (SELECT COUNT(DISTINCT contact_id)" + membersOfGroup + " AND EXISTS (SELECT 1"
                + " FROM view_data p WHERE p.contact_id = m.contact_id AND p.mimetype = '"
                + Phone.CONTENT_ITEM_TYPE + "')) AS summ_phones FROM groups");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = MATCHER.match(uri);
        String table = "view_data";
        // A value taken from the URI, matched against the column named by key.
        String key = null;
        String value = uri.getLastPathSegment();
        switch (match) {
            case CONTACTS:
                table = "view_contacts";
                break;
            case CONTACTS_ID:
                table = "view_contacts";
                key = "_id";
                break;
            case CONTACTS_LOOKUP:
                table = "view_contacts";
                key = "lookup";
                // The trailing contact id of a lookup URI is ignored in this stub, which matches
                // on the lookup key alone; Android tries that id first and falls back to the key.
                value = uri.getPathSegments().get(2);
                break;
            case RAW_CONTACTS:
                table = "raw_contacts";
                break;
            case RAW_CONTACT_DATA:
                key = "raw_contact_id";
                value = uri.getPathSegments().get(1);
                break;
            case DATA:
                break;
            case DATA_ID:
                key = "_id";
                break;
            case PHONES:
                key = "mimetype";
                value = Phone.CONTENT_ITEM_TYPE;
                break;
            case EMAILS:
                key = "mimetype";
                value = Email.CONTENT_ITEM_TYPE;
                break;
            case PHONE_LOOKUP:
                table = "view_phone_lookup";
                selectionArgs = matchingPhoneRows(value);
                selection = "data_id IN ("
                        + TextUtils.join(",", Collections.nCopies(selectionArgs.length, "?")) + ")";
                break;
            case GROUPS_SUMMARY:
                table = "view_groups_summary";
                break;
            // Groups and groups/# queries land here and throw in this stub, though Android answers
            // them.
            default:
                throw new IllegalArgumentException("Unsupported URI " + uri);
        }
        if (key != null) {
            selection = where(key, selection);
            selectionArgs = withArg(value, selectionArgs);
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);
        return qb.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
    }

    // Phone lookup matches numbers as the phone does (PhoneNumberUtils.compare), not as text.
    private String[] matchingPhoneRows(String number) {
        List<String> ids = new ArrayList<String>();
        Cursor c = mDb.rawQuery("SELECT data_id, number FROM view_phone_lookup", null);
        while (c.moveToNext()) {
            if (PhoneNumberUtils.compare(number, c.getString(1))) {
                ids.add(c.getString(0));
            }
        }
        c.close();
        return ids.toArray(new String[ids.size()]);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insertOrThrow(writableTable(MATCHER.match(uri)), null, values);
        notifyChange(Contacts.CONTENT_URI);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return write(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return write(uri, null, selection, selectionArgs);
    }

    // Updates, or deletes when values is null, the matching rows (only the URI's row if it ends in an id).
    private int write(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match == DATA_ID || match == GROUPS_ID || match == CONTACTS_ID) {
            selection = where("_id", selection);
            selectionArgs = withArg(uri.getLastPathSegment(), selectionArgs);
        }
        String table = writableTable(match);
        // Deletes here remove rows outright; Android, for callers that are not sync adapters,
        // marks raw contacts and groups as deleted instead.
        int count = values == null ? mDb.delete(table, selection, selectionArgs)
                : mDb.update(table, values, selection, selectionArgs);
        notifyChange(Contacts.CONTENT_URI);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Android returns a MIME type for each contacts URI; this stub always gives null.
        return null;
    }

    private static String writableTable(int match) {
        switch (match) {
            case CONTACTS_ID:
                return "contacts";
            case RAW_CONTACTS:
                return "raw_contacts";
            case DATA:
            case DATA_ID:
                return "data";
            case GROUPS:
            case GROUPS_ID:
                return "groups";
            default:
                throw new IllegalArgumentException("Unsupported URI");
        }
    }

    private static String where(String column, String selection) {
        return column + " = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    private static String[] withArg(String arg, String[] args) {
        String[] all = new String[args == null ? 1 : args.length + 1];
        all[0] = arg;
        if (args != null) {
            System.arraycopy(args, 0, all, 1, args.length);
        }
        return all;
    }
}
