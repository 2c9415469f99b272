/*
 * Reads and edits contact groups through the content resolver and keeps an id-to-group map for
 * lookups. getAllContactGroup returns the list and also replaces the map, while
 * constructGroupCache builds the map only when it is missing. A content observer clears the map
 * whenever the provider reports a change under Contacts.CONTENT_URI, so lookupGroup gives null
 * until the next rebuild. The edit methods write straight to the provider and leave the map alone.
 */
package com.priravel.truedroid.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactGroupLoader {

    private static final String[] GROUP_PROJECTION = {Groups._ID,
            Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE, Groups.SYSTEM_ID,
            Groups.TITLE, Groups.SUMMARY_COUNT, Groups.SUMMARY_WITH_PHONES};

    private final ContentResolver mCR;

    // Built on first lookup, dropped on any change to the contacts data (counts included) and
    // replaced by each full listing.
    private Map<Long, ContactGroup> mGroupCache;

    public ContactGroupLoader(Context ctx) {
        mCR = ctx.getContentResolver();
        mCR.registerContentObserver(Contacts.CONTENT_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        invalidateGroupCache();
                    }
                });
    }

    public void addGroup(String groupName) {
        ContentValues values = new ContentValues();
        values.put(Groups.TITLE, groupName);
        mCR.insert(Groups.CONTENT_URI, values);
    }

    public void deleteGroup(long groupId) {
        mCR.delete(ContentUris.withAppendedId(Groups.CONTENT_URI, groupId),
                null, null);
    }

    public void updateGroup(long groupId, String groupName) {
        ContentValues values = new ContentValues();
        values.put(Groups.TITLE, groupName);
        mCR.update(ContentUris.withAppendedId(Groups.CONTENT_URI, groupId),
                values, null, null);
    }

    public List<ContactGroup> getAllContactGroup() {
        List<ContactGroup> groups = new ArrayList<ContactGroup>();
        Map<Long, ContactGroup> cache = new HashMap<Long, ContactGroup>();
        // The summary URI adds the member counts; DELETED = 0 leaves out groups that are only
        // marked deleted.
        Cursor c = mCR.query(Groups.CONTENT_SUMMARY_URI, GROUP_PROJECTION,
                Groups.DELETED + " = 0", null, null);
        if (c != null) {
            while (c.moveToNext()) {
                ContactGroup group = new ContactGroup();
                // Columns are read by index, in GROUP_PROJECTION order.
                group.mGroupId = c.getLong(0);
                group.mAccountName = c.getString(1);
                group.mAccountType = c.getString(2);
                group.mSystemId = c.getString(3);
                group.mTitle = c.getString(4);
                group.mContactCount = c.getInt(5);
                group.mContactWithPhoneCount = c.getInt(6);
                groups.add(group);
                cache.put(group.mGroupId, group);
            }
            c.close();
        }
        // The map is filled locally and swapped in under the lock, so lookups never see it
        // half-built while the query runs unlocked.
        synchronized (this) {
            mGroupCache = cache;
        }
        return groups;
    }

    /**
     * The distinct accounts the raw contacts are stored in, in order of first appearance.
     */
    public List<Account> getAllAccounts() {
        List<Account> accounts = new ArrayList<Account>();
        Set<String> seen = new HashSet<String>();
        Cursor c = mCR.query(RawContacts.CONTENT_URI, new String[]{
                RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE}, null, null,
                null);
        if (c != null) {
            while (c.moveToNext()) {
                Account account = new Account();
                account.mAccountName = c.getString(0);
                account.mAccountType = c.getString(1);
                // The newline keeps pairs such as (ab, c) and (a, bc) apart. A missing name or
                // type joins as the text null, so raw contacts without an account collapse into
                // one entry.
                if (seen.add(account.mAccountName + "\n" + account.mAccountType))
                    accounts.add(account);
            }
            c.close();
        }
        return accounts;
    }

    /**
     * The check is locked but the load is not, so two threads can both load; the map swapped in
     * last wins.
     */
    public void constructGroupCache() {
        synchronized (this) {
            if (mGroupCache != null)
                return;
        }
        getAllContactGroup();
    }

    /**
     * Null when the map is not built yet, was cleared by a change, or lacks the id.
     */
    public synchronized ContactGroup lookupGroup(long groupId) {
        return mGroupCache == null ? null : mGroupCache.get(groupId);
    }

    private synchronized void invalidateGroupCache() {
        mGroupCache = null;
    }
}
