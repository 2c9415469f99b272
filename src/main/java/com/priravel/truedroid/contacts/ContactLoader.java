/*
 * Reads, creates, updates and deletes entries in the Android contacts provider, translating
 * between Contact objects and the provider's contact, raw-contact and per-mimetype Data rows.
 * Reads start from a header query for id, lookup key, display name and photo id, then optionally
 * fan out into one query per data kind. Each of those queries fills a list on the Contact, and the
 * list stays null when the provider has no rows of that kind. Writes are built as
 * ContentProviderOperation lists applied in one applyBatch call: inserts hang every data row on a
 * freshly inserted raw contact, while updates delete the edited kinds on the contact's first raw
 * contact and insert the new values. After a write the shared contact modification time is reset,
 * and deletions also clear the quick-info cache.
 */
package com.priravel.truedroid.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.priravel.truedroid.action.TrueDroidResourceContentObserver;
import com.priravel.truedroid.app.TrueDroidAppImpl;
import com.priravel.truedroid.contacts.Contact.EmailDataItem;
import com.priravel.truedroid.contacts.Contact.NoteDataItem;
import com.priravel.truedroid.contacts.Contact.OrganizationDataItem;
import com.priravel.truedroid.contacts.Contact.PhoneDataItem;
import com.priravel.truedroid.contacts.Contact.StructureNameDataItem;
import com.priravel.truedroid.contacts.Contact.StructurePostalDataItem;
import com.priravel.truedroid.contacts.Contact.WebsiteDataItem;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no state besides the context, the resolver and the group loader, and every query closes
 * its cursor before the method returns, so one instance can serve repeated calls without carrying
 * data between them.
 */
public class ContactLoader {

    /**
     * Shared by all instances; batch results are logged at info level and failures at severe
     * level.
     */
    private static final Logger logger = Logger.getLogger(ContactLoader.class.getName());

    /**
     * Used to obtain the resolver in the constructor and again directly in
     * getContactByPhoneNumber.
     */
    private final Context mContext;

    /**
     * Taken from the context once and used for every query, delete and batch except the
     * phone-number lookup.
     */
    private final ContentResolver mCR;

    /**
     * Turns the group row ids found in GroupMembership Data rows into ContactGroup objects; it is
     * passed in rather than created here, so its cache is owned by the caller.
     */
    private final ContactGroupLoader mContactGroupLoader;

    public ContactLoader(Context ctx, ContactGroupLoader groupLoader) {
        mContext = ctx;
        mCR = mContext.getContentResolver();
        mContactGroupLoader = groupLoader;
    }

    /**
     * Fills mContactGroupList with the groups the contact belongs to by reading its
     * GroupMembership Data rows, taking column 0 of each row as the group row id.
     * constructGroupCache is called before every lookup, and ids the group loader cannot resolve
     * are dropped, so the list can end up empty but non-null once any membership row exists. When
     * no rows match, the field is not touched.
     */
    private void loadContactGroup(Contact contact) {
        // Filters by aggregate contact id, so memberships from every raw contact joined into this
        // contact are returned; contact id 42 becomes the bound argument "42".
        String where = Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE
                + " = ? ";
        String[] whereArgs = new String[]{contact.mId + "",
                GroupMembership.CONTENT_ITEM_TYPE};
        Cursor c = mCR.query(Data.CONTENT_URI,
                Contact.GROUP_MEMBERSHIP_PROJECTION, where, whereArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                contact.mContactGroupList = new ArrayList<ContactGroup>();
                do {
                    long groupId = c.getLong(0);
                    mContactGroupLoader.constructGroupCache();
                    ContactGroup item = mContactGroupLoader.lookupGroup(groupId);
                    if (item != null)
                        contact.mContactGroupList.add(item);
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Copies each StructuredPostal row into an item by column position: type, label, formatted
     * address, street, PO box, neighborhood, city, region, postcode and country. POSTAL_PROJECTION
     * must keep these ten columns in this order, and the list is created only when at least one
     * row exists.
     */
    private void loadStructurePostalDataItem(Contact contact) {
        String where = Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE
                + " = ? ";
        String[] whereArgs = new String[]{contact.mId + "",
                StructuredPostal.CONTENT_ITEM_TYPE};
        Cursor c = mCR.query(Data.CONTENT_URI, Contact.POSTAL_PROJECTION,
                where, whereArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                contact.mStructurePostalList = new ArrayList<Contact.StructurePostalDataItem>();
                do {
                    Contact.StructurePostalDataItem item = new Contact.StructurePostalDataItem();
                    item.mType = c.getInt(0);
                    item.mLabel = c.getString(1);
                    item.mFormattedAddress = c.getString(2);
                    item.mStreet = c.getString(3);
                    item.mPobox = c.getString(4);
                    item.mNeighborhood = c.getString(5);
                    item.mCity = c.getString(6);
                    item.mRegion = c.getString(7);
                    item.mPostcode = c.getString(8);
                    item.mCountry = c.getString(9);
                    contact.mStructurePostalList.add(item);
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Reads StructuredName rows by position into display, given, family, prefix, middle and suffix
     * fields, so NAME_PROJECTION must keep that order. addContact and updateContact prefer this
     * list over mDisplayName when it is non-empty, so a contact whose list stays null is written
     * back with its display name only.
     */
    private void loadStructureNameDataItem(Contact contact) {
        String where = Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE
                + " = ? ";
        String[] whereArgs = new String[]{contact.mId + "",
                StructuredName.CONTENT_ITEM_TYPE};
        Cursor c = mCR.query(Data.CONTENT_URI, Contact.NAME_PROJECTION, where,
                whereArgs, null);

        if (c != null) {
            if (c.moveToFirst()) {
                contact.mStructureNameList = new ArrayList<Contact.StructureNameDataItem>();
                do {
                    Contact.StructureNameDataItem item = new Contact.StructureNameDataItem();
                    item.mDisplayName = c.getString(0);
                    item.mGivenName = c.getString(1);
                    item.mFamilyName = c.getString(2);
                    item.mPrefix = c.getString(3);
                    item.mMiddleName = c.getString(4);
                    item.mSuffix = c.getString(5);
                    contact.mStructureNameList.add(item);
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Loads Organization rows into items holding type, label, company, title, department, job
     * description and office location, read from columns 0 to 6 of ORGANIZATION_PROJECTION.
     */
    private void loadOrganizationDataItem(Contact contact) {
        String where = Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE
                + " = ? ";
        String[] whereArgs = new String[]{contact.mId + "",
                Organization.CONTENT_ITEM_TYPE};
        Cursor c = mCR.query(Data.CONTENT_URI,
                Contact.ORGANIZATION_PROJECTION, where, whereArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                contact.mOrganizationList = new ArrayList<Contact.OrganizationDataItem>();
                do {
                    Contact.OrganizationDataItem item = new Contact.OrganizationDataItem();
                    item.mType = c.getInt(0);
                    item.mLabel = c.getString(1);
                    item.mCompany = c.getString(2);
                    item.mTitle = c.getString(3);
                    item.mDepartment = c.getString(4);
                    item.mJobDescription = c.getString(5);
                    item.mOfficeLocation = c.getString(6);
                    contact.mOrganizationList.add(item);
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Each Note row becomes one item holding only the text from column 0, so a contact with
     * several note rows carries several entries.
     */
    private void loadNoteDataItem(Contact contact) {
        String where = Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE
                + " = ? ";
        String[] whereArgs = new String[]{contact.mId + "",
                Note.CONTENT_ITEM_TYPE};
        Cursor c = mCR.query(Data.CONTENT_URI, Contact.NOTE_PROJECTION, where,
                whereArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                contact.mNoteList = new ArrayList<Contact.NoteDataItem>();
                do {
                    Contact.NoteDataItem item = new Contact.NoteDataItem();
                    item.mNote = c.getString(0);
                    contact.mNoteList.add(item);
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Reads Website rows as type, label and URL from the first three projection columns.
     */
    private void loadWebsiteDataItem(Contact contact) {
        String where = Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE
                + " = ? ";
        String[] whereArgs = new String[]{contact.mId + "",
                Website.CONTENT_ITEM_TYPE};
        Cursor c = mCR.query(Data.CONTENT_URI, Contact.WEBSITE_PROJECTION,
                where, whereArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                contact.mWebsiteList = new ArrayList<Contact.WebsiteDataItem>();
                do {
                    Contact.WebsiteDataItem item = new Contact.WebsiteDataItem();
                    item.mType = c.getInt(0);
                    item.mLabel = c.getString(1);
                    item.mUrl = c.getString(2);
                    contact.mWebsiteList.add(item);
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Stores the account name and type of the first raw contact returned for this contact; when
     * raw contacts from several accounts are aggregated, the rest are ignored. Columns are found
     * by name rather than by position, and both fields stay unchanged when no raw contact row
     * exists.
     */
    private void LoadContactAccount(Contact contact) {
        String where = RawContacts.CONTACT_ID + " = ?";
        String[] whereArgs = new String[]{contact.mId + ""};
        Cursor cursor = mCR.query(
                RawContacts.CONTENT_URI,
                new String[]{RawContacts.ACCOUNT_NAME,
                        RawContacts.ACCOUNT_TYPE}, where, whereArgs,
                null);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                contact.mAccountName = cursor.getString(cursor
                        .getColumnIndex(RawContacts.ACCOUNT_NAME));
                contact.mAccountType = cursor.getString(cursor
                        .getColumnIndex(RawContacts.ACCOUNT_TYPE));
            }
            cursor.close();
        }
    }

    /**
     * Queries the Email content URI, which already limits rows to the email mimetype, so only the
     * contact id is filtered. Rows whose address and display name are both empty are skipped, so
     * the list can be created yet stay empty, for example when the only row has neither value.
     */
    private void loadEmailDataItem(Contact contact) {
        String where = Email.CONTACT_ID + " = ? ";
        String[] whereArg = new String[]{contact.mId + ""};
        Cursor c = mCR.query(Email.CONTENT_URI,
                Contact.EMAIL_PROJECTION, where, whereArg, null);
        if (c != null) {
            if (c.moveToFirst()) {
                contact.mEmailList = new ArrayList<Contact.EmailDataItem>();
                do {
                    Contact.EmailDataItem item = new Contact.EmailDataItem();
                    item.mType = c.getInt(0);
                    item.mLabel = c.getString(1);
                    item.mDisplayName = c.getString(2);
                    item.mAddress = c.getString(3);
                    if (!TextUtils.isEmpty(item.mAddress)
                            || !TextUtils.isEmpty(item.mDisplayName))
                        contact.mEmailList.add(item);
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Uses the Phone content URI, which limits results to phone rows, and copies type, label and
     * number by position with no sort order given. deleteContact later takes the first entry of
     * this list as the number to evict from the quick-info cache.
     */
    private void loadPhoneDataItem(Contact contact) {
        String where = Phone.CONTACT_ID + " = ? ";
        String[] whereArg = new String[]{contact.mId + ""};
        Cursor c = mCR.query(Phone.CONTENT_URI,
                Contact.PHONE_PROJECTION, where, whereArg, null);

        if (c != null) {
            if (c.moveToFirst()) {
                contact.mPhoneList = new ArrayList<Contact.PhoneDataItem>();
                do {
                    Contact.PhoneDataItem item = new Contact.PhoneDataItem();
                    item.mType = c.getInt(0);
                    item.mLabel = c.getString(1);
                    item.mNumber = c.getString(2);
                    contact.mPhoneList.add(item);
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Runs every per-kind loader against the same contact id, so a full load costs nine separate
     * provider queries. Their order carries no dependency because each loader writes only its own
     * fields.
     */
    private void loadContactDetails(Contact contact) {
        loadContactGroup(contact);
        loadPhoneDataItem(contact);
        loadEmailDataItem(contact);
        loadWebsiteDataItem(contact);
        loadNoteDataItem(contact);
        loadOrganizationDataItem(contact);
        loadStructureNameDataItem(contact);
        loadStructurePostalDataItem(contact);
        LoadContactAccount(contact);
    }

    /*
     * loadContactHeader
     */
    private void loadContact(Cursor c, Contact contact) {
        // Reads header columns purely by position, so CONTACT_PROJECTION must list id, lookup key,
        // display name and photo id in this order. The cursor must already sit on a row, which
        // every caller ensures through moveToFirst or moveToNext.
        contact.mId = c.getLong(0);
        contact.mLookupKey = c.getString(1);
        contact.mDisplayName = c.getString(2);
        contact.mPhotoId = c.getLong(3);
    }

    /**
     * Inserts a new contact as one raw contact plus one Data row per item in each non-null list,
     * all in a single batch. It returns the contact re-read from the provider, or null when the
     * batch throws or returns no results. Exceptions from applyBatch are logged and swallowed
     * here, whereas updateContact rethrows them.
     */
    public Contact addContact(Contact contact) {
        // Operation 0 must remain the raw contact insert, because every Data insert below uses a
        // back reference to index 0 to pick up the new raw contact id; placing anything before it
        // would point those rows at the wrong result.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // Both account name and type must be non-empty for the given account to be used; if either
        // is missing, the raw contact is created without one.
        if (!TextUtils.isEmpty(contact.mAccountName)
                && !TextUtils.isEmpty(contact.mAccountType)) {
            // On devices whose upper-cased manufacturer string equals the literal checked here,
            // and whose account name and type equal the two literals checked, empty strings are
            // written instead of the given account. These are the same values such devices receive
            // when no account is supplied.
            if (("HTC".equals(Build.MANUFACTURER.toUpperCase()))
                    && "HTC".equals(contact.mAccountName)
                    && "DeviceOnly".equals(contact.mAccountType)) {
                operations.add(ContentProviderOperation
                        .newInsert(RawContacts.CONTENT_URI)
                        .withValue(RawContacts.ACCOUNT_NAME, "")
                        .withValue(RawContacts.ACCOUNT_TYPE, "").build());
            } else {
                operations.add(ContentProviderOperation
                        .newInsert(RawContacts.CONTENT_URI)
                        .withValue(RawContacts.ACCOUNT_NAME,
                                contact.mAccountName)
                        .withValue(RawContacts.ACCOUNT_TYPE,
                                contact.mAccountType).build());
            }
        } else {
            // With no usable account, devices matching the manufacturer check get empty-string
            // account fields, while all others get null name and type.
            if (("HTC".equals(Build.MANUFACTURER.toUpperCase()))) {
                operations.add(ContentProviderOperation
                        .newInsert(RawContacts.CONTENT_URI)
                        .withValue(RawContacts.ACCOUNT_NAME, "")
                        .withValue(RawContacts.ACCOUNT_TYPE, "").build());
            } else {
                operations.add(ContentProviderOperation
                        .newInsert(RawContacts.CONTENT_URI)
                        .withValue(RawContacts.ACCOUNT_NAME, null)
                        .withValue(RawContacts.ACCOUNT_TYPE, null).build());
            }
        }

        // Memberships store only the group row id, so each group must already exist; this batch
        // creates no groups.
        if (contact.mContactGroupList != null) {
            for (ContactGroup item : contact.mContactGroupList) {
                operations.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValueBackReference(
                                GroupMembership.RAW_CONTACT_ID, 0)
                        .withValue(GroupMembership.MIMETYPE,
                                GroupMembership.CONTENT_ITEM_TYPE)
                        .withValue(GroupMembership.GROUP_ROW_ID, item.mGroupId)
                        .build());
            }
        }

        if (contact.mPhoneList != null) {
            for (PhoneDataItem item : contact.mPhoneList) {
                operations.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
                        .withValue(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.TYPE, item.mType)
                        .withValue(Phone.LABEL, item.mLabel)
                        .withValue(Phone.NUMBER, item.mNumber).build());
            }
        }

        // Email items are written as given, including ones whose address and name are both empty,
        // whereas loadEmailDataItem drops such rows when reading.
        if (contact.mEmailList != null) {
            for (EmailDataItem item : contact.mEmailList) {
                operations.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Email.RAW_CONTACT_ID, 0)
                        .withValue(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                        .withValue(Email.TYPE, item.mType)
                        .withValue(Email.LABEL, item.mLabel)
                        .withValue(Email.DISPLAY_NAME, item.mDisplayName)
                        .withValue(Email.DATA, item.mAddress).build());
            }
        }

        if (contact.mWebsiteList != null) {
            for (WebsiteDataItem item : contact.mWebsiteList) {
                operations.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Website.RAW_CONTACT_ID, 0)
                        .withValue(Website.MIMETYPE, Website.CONTENT_ITEM_TYPE)
                        .withValue(Website.TYPE, item.mType)
                        .withValue(Website.LABEL, item.mLabel)
                        .withValue(Website.URL, item.mUrl).build());
            }
        }

        if (contact.mNoteList != null) {
            for (NoteDataItem item : contact.mNoteList) {
                operations.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Note.RAW_CONTACT_ID, 0)
                        .withValue(Note.MIMETYPE, Note.CONTENT_ITEM_TYPE)
                        .withValue(Note.NOTE, item.mNote).build());
            }
        }

        if (contact.mOrganizationList != null) {
            for (OrganizationDataItem item : contact.mOrganizationList) {
                operations.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Organization.RAW_CONTACT_ID, 0)
                        .withValue(Organization.MIMETYPE,
                                Organization.CONTENT_ITEM_TYPE)
                        .withValue(Organization.TYPE, item.mType)
                        .withValue(Organization.LABEL, item.mLabel)
                        .withValue(Organization.COMPANY, item.mCompany)
                        .withValue(Organization.TITLE, item.mTitle)
                        .withValue(Organization.DEPARTMENT, item.mDepartment)
                        .withValue(Organization.JOB_DESCRIPTION,
                                item.mJobDescription)
                        .withValue(Organization.OFFICE_LOCATION,
                                item.mOfficeLocation).build());
            }
        }

        // An empty name list is treated like a missing one. The fallback writes only DISPLAY_NAME
        // from mDisplayName, and when that is also empty, no name row is written at all.
        if (contact.mStructureNameList != null
                && contact.mStructureNameList.size() > 0) {
            for (StructureNameDataItem item : contact.mStructureNameList) {
                operations.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValueBackReference(StructuredName.RAW_CONTACT_ID,
                                0)
                        .withValue(StructuredName.MIMETYPE,
                                StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.DISPLAY_NAME,
                                item.mDisplayName)
                        .withValue(StructuredName.GIVEN_NAME, item.mGivenName)
                        .withValue(StructuredName.FAMILY_NAME, item.mFamilyName)
                        .withValue(StructuredName.PREFIX, item.mPrefix)
                        .withValue(StructuredName.MIDDLE_NAME, item.mMiddleName)
                        .withValue(StructuredName.SUFFIX, item.mSuffix).build());
            }
        } else if (!TextUtils.isEmpty(contact.mDisplayName)) {
            operations.add(ContentProviderOperation
                    .newInsert(Data.CONTENT_URI)
                    .withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(StructuredName.MIMETYPE,
                            StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, contact.mDisplayName)
                    .build());
        }

        if (contact.mStructurePostalList != null) {
            for (StructurePostalDataItem item : contact.mStructurePostalList) {
                operations.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValueBackReference(StructuredPostal.RAW_CONTACT_ID,
                                0)
                        .withValue(StructuredPostal.MIMETYPE,
                                StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(StructuredPostal.TYPE, item.mType)
                        .withValue(StructuredPostal.LABEL, item.mLabel)
                        .withValue(StructuredPostal.FORMATTED_ADDRESS,
                                item.mFormattedAddress)
                        .withValue(StructuredPostal.STREET, item.mStreet)
                        .withValue(StructuredPostal.POBOX, item.mPobox)
                        .withValue(StructuredPostal.NEIGHBORHOOD,
                                item.mNeighborhood)
                        .withValue(StructuredPostal.CITY, item.mCity)
                        .withValue(StructuredPostal.REGION, item.mRegion)
                        .withValue(StructuredPostal.POSTCODE, item.mPostcode)
                        .withValue(StructuredPostal.COUNTRY, item.mCountry)
                        .build());
            }
        }

        // All operations are submitted together in one batch on the contacts authority.
        try {
            ContentProviderResult[] results = mCR.applyBatch(
                    ContactsContract.AUTHORITY, operations);
            // results[0] belongs to the raw contact insert, so its URI is converted to the
            // aggregate contact's lookup URI and the contact is read back for the caller. The
            // modification time is reset only when the batch returned at least one result.
            if (results != null && results.length > 0) {
                TrueDroidResourceContentObserver.resetContactLastModifyTime();
                for (ContentProviderResult result : results) {
                    logger.info("addContact: " + result.toString());
                }
                Uri lookupUri = RawContacts.getContactLookupUri(mCR,
                        results[0].uri);
                return getContactByLookupUri(lookupUri, true);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
        }
        return null;
    }

    /**
     * Resolves the lookup key to a contact URI and deletes that contact; an unknown key only logs
     * an error and changes nothing. The contact is read before the delete because once its rows
     * are gone, its phone list can no longer be fetched for cache eviction.
     */
    public void deleteContact(String lookupKey) {
        Uri lookupUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI,
                lookupKey);
        final Uri contactUri = Contacts.lookupContact(mCR, lookupUri);
        if (contactUri == null) {
            logger.severe("Invalid arguments for deleteContact request");
        } else {
            ContactQuickInfoLoader loader = TrueDroidAppImpl
                    .getInstance().getMediaServer()
                    .getContactQuickInfoLoader();
            // 删除联系人后要清除该cache
            Contact targetContact = getContactByLookupKey(lookupKey, false);
            // ret counts the deleted rows. The cache entry is cleared only when something was
            // deleted and the contact had at least one number, and only for its first number. The
            // modification time is reset even when nothing was deleted.
            int ret = mCR.delete(contactUri, null, null);
            if (ret > 0 && targetContact != null && targetContact.mPhoneList != null
                    && targetContact.mPhoneList.size() > 0) {
                loader.clearCacheByNumber(targetContact.mPhoneList.get(0).mNumber);
            }
            TrueDroidResourceContentObserver.resetContactLastModifyTime();
        }
    }

    /**
     * Deletes every raw contact of each listed aggregate contact id, then clears the whole
     * quick-info cache and resets the modification time. Ids may be separated by commas or
     * semicolons with spaces around them, e.g. "3; 5,7". A null or empty string returns without
     * touching the provider or the cache.
     */
    public void deleteContacts(String inIds) {
        if (inIds == null || inIds.length() == 0)
            return;
        // Normalising separators first lets one split handle both forms: "3; 5,7" becomes "3, 5,7"
        // and splits into "3", " 5" and "7".
        String s = inIds.replace(";", ",");
        // bind each id as an argument instead of concatenating it into the SQL
        String[] ids = s.split(",");
        StringBuilder placeholders = new StringBuilder();
        // Trims each id in place and adds one placeholder per id, so "3, 5,7" yields the ids "3",
        // "5" and "7" and the clause IN (?,?,?). Trailing separators add nothing because
        // String.split drops trailing empty strings, so "3,5," gives two ids.
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ids[i].trim();
            if (i > 0)
                placeholders.append(',');
            placeholders.append('?');
        }
        String where = RawContacts.CONTACT_ID + " IN (" + placeholders + ")";
        mCR.delete(RawContacts.CONTENT_URI, where, ids);
        ContactQuickInfoLoader loader = TrueDroidAppImpl.getInstance().getMediaServer().getContactQuickInfoLoader();
        // The whole cache is cleared, since the deleted contacts' phone numbers are never read in
        // this method.
        loader.clearCache();
        TrueDroidResourceContentObserver.resetContactLastModifyTime();
    }

    // return photo id
    public long setContactAvatarData(long contactId, byte[] photoData) {
        // The value -1 means no photo row. It is returned for a non-positive contact id, when no
        // raw contact exists, and after a photo is removed. It also signals that no existing photo
        // row was found, which steers the code below to insert rather than update. Only the
        // contact's first raw contact receives the photo.
        long photoId = -1;

        if (contactId <= 0) {
            logger.severe("updateContact: invalid contact id");
            return photoId;
        }

        // getRawContactId returns 0 when the contact has no raw contact row, and that value is
        // treated as failure.
        long rawContactId = getRawContactId(contactId);

        if (rawContactId == 0) {
            logger.severe("updateContact: invalid raw contact id");
            return photoId;
        }

        String selection = Photo.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE
                + " = ? ";
        String[] selectionArgs = new String[]{rawContactId + "",
                Photo.CONTENT_ITEM_TYPE};

        // Looks for an existing Photo Data row of this raw contact. A null projection returns all
        // columns, and only the first row's _ID is kept.
        Cursor cursor = mCR.query(Data.CONTENT_URI, null, selection,
                selectionArgs, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                photoId = cursor.getLong(cursor
                        .getColumnIndexOrThrow(Photo._ID));
            }
            cursor.close();
        }

        // delete picture
        if (photoData == null || photoData.length == 0) {
            // Null or zero-length data removes every photo row of the raw contact, using the same
            // selection as the lookup above, and reports -1 however many rows were deleted.
            mCR.delete(Data.CONTENT_URI, selection, selectionArgs);
            return -1;
        }

        // The row is marked super primary so it becomes the contact's main photo. The raw contact
        // id and mimetype are included so that the same values serve for both insert and update.
        ContentValues photoinfo = new ContentValues();
        photoinfo.put(Photo.RAW_CONTACT_ID, rawContactId);
        photoinfo.put(Photo.IS_SUPER_PRIMARY, 1);
        photoinfo.put(Photo.PHOTO, photoData);
        photoinfo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);

        // An existing row is overwritten in place and keeps its id, so the value found above is
        // returned. Otherwise the new row's id is parsed from the URI returned by insert, e.g. a
        // URI ending in /data/1234 yields 1234.
        if (photoId >= 0) {
            mCR.update(Data.CONTENT_URI, photoinfo, Data._ID + " = ?",
                    new String[]{photoId + ""});
        } else {
            Uri uri = mCR.insert(Data.CONTENT_URI, photoinfo);
            photoId = ContentUris.parseId(uri);
        }
        return photoId;
    }

    /**
     * Returns the _ID of the first raw contact row for the aggregate contact, or 0 when none
     * exists; both callers treat 0 as not found. Contacts joined from several accounts are
     * therefore read and written through whichever raw contact the provider returns first.
     */
    private long getRawContactId(long contactId) {
        long rawContactId = 0;
        String[] projection = new String[]{RawContacts._ID};
        String selection = RawContacts.CONTACT_ID + " = '" + contactId + "'";
        Cursor c = mCR.query(RawContacts.CONTENT_URI, projection, selection, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                rawContactId = c.getLong(0);
            }
            c.close();
        }
        return rawContactId;
    }

    /**
     * Replaces the contact's editable data in one batch: it deletes all rows of eight data kinds
     * on the first raw contact, then inserts the values from newContact. Photo rows and any kinds
     * not listed are left untouched. oldContact is used only to check that both objects carry the
     * same contact id.
     */
    public void updateContact(Contact oldContact, Contact newContact) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        long rawContactId;
        String selection = Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE
                + " = ? ";

        // Rejects mismatched ids, such as old id 12 with new id 13, and ids of 0 or less, before
        // any provider call is made.
        if (oldContact.mId != newContact.mId || newContact.mId <= 0) {
            logger.severe("updateContact: invalid contact id");
            return;
        }

        rawContactId = getRawContactId(newContact.mId);

        if (rawContactId == 0) {
            logger.severe("updateContact: invalid raw contact id");
            return;
        }

        // The deletes are queued before the inserts in the same batch so old rows are cleared
        // first. Reversing the order would also delete the freshly inserted rows, since they match
        // the same raw contact id and mimetype.
        operations.add(ContentProviderOperation
                .newDelete(Data.CONTENT_URI)
                .withSelection(
                        selection,
                        new String[]{rawContactId + "",
                                GroupMembership.CONTENT_ITEM_TYPE}).build());

        operations.add(ContentProviderOperation
                .newDelete(Data.CONTENT_URI)
                .withSelection(
                        selection,
                        new String[]{rawContactId + "",
                                Phone.CONTENT_ITEM_TYPE}).build());

        operations.add(ContentProviderOperation
                .newDelete(Data.CONTENT_URI)
                .withSelection(
                        selection,
                        new String[]{rawContactId + "",
                                Email.CONTENT_ITEM_TYPE}).build());

        operations.add(ContentProviderOperation
                .newDelete(Data.CONTENT_URI)
                .withSelection(
                        selection,
                        new String[]{rawContactId + "",
                                Website.CONTENT_ITEM_TYPE}).build());

        operations.add(ContentProviderOperation
                .newDelete(Data.CONTENT_URI)
                .withSelection(
                        selection,
                        new String[]{rawContactId + "",
                                Note.CONTENT_ITEM_TYPE}).build());

        operations.add(ContentProviderOperation
                .newDelete(Data.CONTENT_URI)
                .withSelection(
                        selection,
                        new String[]{rawContactId + "",
                                Organization.CONTENT_ITEM_TYPE}).build());

        operations.add(ContentProviderOperation
                .newDelete(Data.CONTENT_URI)
                .withSelection(
                        selection,
                        new String[]{rawContactId + "",
                                StructuredName.CONTENT_ITEM_TYPE}).build());

        operations.add(ContentProviderOperation
                .newDelete(Data.CONTENT_URI)
                .withSelection(
                        selection,
                        new String[]{rawContactId + "",
                                StructuredPostal.CONTENT_ITEM_TYPE}).build());

        // contact groups
        if (newContact.mContactGroupList != null) {
            // Unlike addContact, the raw contact already exists, so its id is written directly
            // instead of through a back reference.
            for (ContactGroup item : newContact.mContactGroupList) {
                operations.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValue(GroupMembership.RAW_CONTACT_ID, rawContactId)
                        .withValue(GroupMembership.MIMETYPE,
                                GroupMembership.CONTENT_ITEM_TYPE)
                        .withValue(GroupMembership.GROUP_ROW_ID, item.mGroupId)
                        .build());
            }
        }

        // phones
        if (newContact.mPhoneList != null) {
            for (PhoneDataItem item : newContact.mPhoneList) {
                operations.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValue(Phone.RAW_CONTACT_ID, rawContactId)
                        .withValue(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.TYPE, item.mType)
                        .withValue(Phone.LABEL, item.mLabel)
                        .withValue(Phone.NUMBER, item.mNumber).build());
            }
        }

        // emails
        if (newContact.mEmailList != null) {
            for (EmailDataItem item : newContact.mEmailList) {
                operations.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValue(Email.RAW_CONTACT_ID, rawContactId)
                        .withValue(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                        .withValue(Email.TYPE, item.mType)
                        .withValue(Email.LABEL, item.mLabel)
                        .withValue(Email.DISPLAY_NAME, item.mDisplayName)
                        .withValue(Email.DATA, item.mAddress).build());
            }
        }

        // websites
        if (newContact.mWebsiteList != null) {
            for (WebsiteDataItem item : newContact.mWebsiteList) {
                operations.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValue(Website.RAW_CONTACT_ID, rawContactId)
                        .withValue(Website.MIMETYPE,
                                Website.CONTENT_ITEM_TYPE)
                        .withValue(Website.TYPE, item.mType)
                        .withValue(Website.LABEL, item.mLabel)
                        .withValue(Website.URL, item.mUrl).build());
            }
        }

        // notes
        if (newContact.mNoteList != null) {
            for (NoteDataItem item : newContact.mNoteList) {
                operations.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValue(Note.RAW_CONTACT_ID, rawContactId)
                        .withValue(Note.MIMETYPE, Note.CONTENT_ITEM_TYPE)
                        .withValue(Note.NOTE, item.mNote).build());
            }
        }

        // organization
        if (newContact.mOrganizationList != null) {
            for (OrganizationDataItem item : newContact.mOrganizationList) {
                operations.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValue(Organization.RAW_CONTACT_ID, rawContactId)
                        .withValue(Organization.MIMETYPE,
                                Organization.CONTENT_ITEM_TYPE)
                        .withValue(Organization.TYPE, item.mType)
                        .withValue(Organization.LABEL, item.mLabel)
                        .withValue(Organization.COMPANY, item.mCompany)
                        .withValue(Organization.TITLE, item.mTitle)
                        .withValue(Organization.DEPARTMENT, item.mDepartment)
                        .withValue(Organization.JOB_DESCRIPTION,
                                item.mJobDescription)
                        .withValue(Organization.OFFICE_LOCATION,
                                item.mOfficeLocation).build());
            }
        }

        // structure name
        if (newContact.mStructureNameList != null
                && newContact.mStructureNameList.size() > 0) {
            // Follows the same rule as addContact: a non-empty name list wins, otherwise a
            // display-name-only row is written. Because the old name rows were deleted above, a
            // contact with neither value ends up with no structured name.
            for (StructureNameDataItem item : newContact.mStructureNameList) {
                operations.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValue(StructuredName.RAW_CONTACT_ID, rawContactId)
                        .withValue(StructuredName.MIMETYPE,
                                StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.DISPLAY_NAME,
                                item.mDisplayName)
                        .withValue(StructuredName.GIVEN_NAME, item.mGivenName)
                        .withValue(StructuredName.FAMILY_NAME, item.mFamilyName)
                        .withValue(StructuredName.PREFIX, item.mPrefix)
                        .withValue(StructuredName.MIDDLE_NAME, item.mMiddleName)
                        .withValue(StructuredName.SUFFIX, item.mSuffix).build());
            }
        } else {

            if (!TextUtils.isEmpty(newContact.mDisplayName)) {
                operations.add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValue(StructuredName.RAW_CONTACT_ID, rawContactId)
                        .withValue(StructuredName.MIMETYPE,
                                StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.DISPLAY_NAME,
                                newContact.mDisplayName).build());
            }
        }

        // structure postal
        if (newContact.mStructurePostalList != null) {
            for (StructurePostalDataItem item : newContact.mStructurePostalList) {
                operations
                        .add(ContentProviderOperation
                                .newInsert(Data.CONTENT_URI)
                                .withValue(StructuredPostal.RAW_CONTACT_ID,
                                        rawContactId)
                                .withValue(StructuredPostal.MIMETYPE,
                                        StructuredPostal.CONTENT_ITEM_TYPE)
                                .withValue(StructuredPostal.TYPE, item.mType)
                                .withValue(StructuredPostal.LABEL, item.mLabel)
                                .withValue(StructuredPostal.FORMATTED_ADDRESS,
                                        item.mFormattedAddress)
                                .withValue(StructuredPostal.STREET,
                                        item.mStreet)
                                .withValue(StructuredPostal.POBOX, item.mPobox)
                                .withValue(StructuredPostal.NEIGHBORHOOD,
                                        item.mNeighborhood)
                                .withValue(StructuredPostal.CITY, item.mCity)
                                .withValue(StructuredPostal.REGION, item.mRegion)
                                .withValue(StructuredPostal.POSTCODE,
                                        item.mPostcode)
                                .withValue(StructuredPostal.COUNTRY,
                                        item.mCountry).build());
            }
        }
        try {
            ContentProviderResult[] results = mCR.applyBatch(
                    ContactsContract.AUTHORITY, operations);
            // resetContactLastModifyTime runs only when the batch returns results. Exceptions are
            // printed, logged and thrown on to the caller.
            if (results != null) {
                TrueDroidResourceContentObserver.resetContactLastModifyTime();
                for (ContentProviderResult result : results) {
                    logger.info("updateContact: " + result.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolves a lookup URI with Contacts.lookupContact, which yields null when no contact
     * matches, then reads the header row into a new Contact. It returns null when the contact
     * cannot be found. getContactByLookupKey, getContactByPhoneNumber, deleteContact and
     * addContact all reach the provider through this method.
     */
    public Contact getContactByLookupUri(Uri lookupUri, boolean loadDetails) {
        Contact contact = null;
        Uri uri = Contacts.lookupContact(mCR, lookupUri);
        if (uri != null) {
            Cursor c = mCR.query(uri, Contact.CONTACT_PROJECTION,
                    "", Contact.CONTACT_SELECTION_ARGS,
                    "display_name COLLATE LOCALIZED ASC");
            if (c != null) {
                // Only the first row of the resolved contact URI is read.
                if (c.moveToFirst()) {
                    contact = new Contact();
                    loadContact(c, contact);
                    if (loadDetails)
                        loadContactDetails(contact);
                }
                c.close();
            }
        }
        if (contact != null)
            loadContactDetails(contact);
        return contact;
    }

    /**
     * Appends the key as a path segment to CONTENT_LOOKUP_URI and hands it to
     * getContactByLookupUri, so an unknown key returns null.
     */
    public Contact getContactByLookupKey(String lookupKey, boolean loadDetails) {
        Uri lookupUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI,
                lookupKey);
        return getContactByLookupUri(lookupUri, loadDetails);
    }

    /**
     * Finds the contact owning a phone number through the PhoneLookup filter URI. The number is
     * URI-encoded so characters such as + or spaces survive as one path segment. It returns null
     * when no row matches or when the matched lookup key no longer resolves.
     */
    public Contact getContactByPhoneNumber(String phoneNumber, boolean loadDetails) {
        Contact contact = null;
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor phonesCursor = mContext.getContentResolver().query(uri,
                ContactQuickInfo.PROJECTION, null, null, null);
        if (phonesCursor != null) {
            if (phonesCursor.moveToFirst()) {
                // Only the first matching row is used.
                String lookupKey = phonesCursor.getString(ContactQuickInfo.LOOKUP_KEY);
                contact = getContactByLookupKey(lookupKey, loadDetails);
            }
            phonesCursor.close();
        }
        return contact;
    }

    /**
     * Loads a contact by aggregate id by appending the id to Contacts.CONTENT_URI, and returns
     * null when no row exists for it. getAllContact calls it once for each membership row of a
     * group.
     */
    public Contact getContactById(long contact_id, boolean loadDetails) {
        Contact contact = null;
        Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contact_id);
        Cursor c = mCR.query(uri, Contact.CONTACT_PROJECTION,
                "", Contact.CONTACT_SELECTION_ARGS,
                "display_name COLLATE LOCALIZED ASC");
        if (c != null) {
            if (c.moveToFirst()) {
                contact = new Contact();
                loadContact(c, contact);
                if (loadDetails)
                    loadContactDetails(contact);
            }
            c.close();
        }
        if (contact != null)
            loadContactDetails(contact);
        return contact;
    }

    /**
     * 联系人-->获取所有联接人
     *
     * @param count if count<=0, load all items
     */
    public List<Contact> getAllContact(long groupId, long start, long count,
                                       boolean loadDetails) {
        // With groupId of 0 or less, the whole contacts table is listed in localized display-name
        // order. With a positive groupId, contacts are taken from that group's GroupMembership
        // rows. For example, start 20 and count 10 append " LIMIT 10 OFFSET 20" to the sort order
        // and return rows 21 to 30; start is ignored when count is 0 or less.
        List<Contact> contacts = new ArrayList<Contact>();
        if (groupId <= 0) {
            Cursor c = null;
            if (count > 0) {
                c = mCR.query(Contacts.CONTENT_URI, Contact.CONTACT_PROJECTION,
                        "", Contact.CONTACT_SELECTION_ARGS,
                        "display_name COLLATE LOCALIZED ASC" + " LIMIT " + count + " OFFSET "
                                + start);
            } else {
                c = mCR.query(Contacts.CONTENT_URI, Contact.CONTACT_PROJECTION,
                        "", Contact.CONTACT_SELECTION_ARGS,
                        "display_name COLLATE LOCALIZED ASC");
            }
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        Contact contact = new Contact();
                        loadContact(c, contact);
                        // Summary entries in this branch get only the header fields and groups,
                        // whereas the group-filtered branch below also loads phone numbers.
                        if (loadDetails)
                            loadContactDetails(contact);
                        else {
                            loadContactGroup(contact);
                        }
                        contacts.add(contact);
                    } while (c.moveToNext());
                }
                c.close();
            }
        } else { // filter contact with group id
            // Group membership lives in the Data table, so the filter selects Data rows with the
            // GroupMembership mimetype and this group's row id. Column 1 of the projection holds
            // the contact id used to load each contact.
            Uri groupURI = Data.CONTENT_URI;
            String[] projection = {Phone.DISPLAY_NAME, Data.CONTACT_ID};

            Cursor c = null;
            // Paged group queries sort by display name before applying LIMIT and OFFSET. The
            // unpaged query passes no order, so its rows come back in the provider's default
            // order.
            if (count > 0) {
                c = mCR.query(groupURI, projection,
                        GroupMembership.GROUP_ROW_ID + '=' + groupId + " AND " + Data.MIMETYPE + " = ?",
                        new String[]{GroupMembership.CONTENT_ITEM_TYPE},
                        Phone.DISPLAY_NAME + " LIMIT " + count + " OFFSET "
                                + start);
            } else {
                c = mCR.query(groupURI, projection,
                        GroupMembership.GROUP_ROW_ID + '=' + groupId + " AND " + Data.MIMETYPE + " = ?",
                        new String[]{GroupMembership.CONTENT_ITEM_TYPE}, null);
            }
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        // Each membership row yields one list entry, so a contact with two raw
                        // contacts in this group appears twice. Ids that no longer resolve to a
                        // contact are skipped.
                        long contact_id = c.getLong(1);
                        Contact contact = getContactById(contact_id,
                                loadDetails);
                        if (contact != null) {
                            // In summary mode, the groups and phone numbers are loaded here; in
                            // detailed mode, the account fields are loaded here.
                            if (!loadDetails) {
                                loadContactGroup(contact);
                                loadPhoneDataItem(contact);
                            } else {
                                LoadContactAccount(contact);
                            }
                            contacts.add(contact);
                        }
                    } while (c.moveToNext());
                }
                c.close();
            }
        }
        return contacts;
    }

    /**
     * Counts the rows of the same unfiltered query used by the ungrouped listing, without sort or
     * paging, so it matches the total a client can page through with getAllContact and a groupId
     * of 0 or less. Only the row count is read, and no Contact objects are built.
     */
    public int getAllContactCount() {
        int count = 0;
        Cursor c = mCR.query(Contacts.CONTENT_URI, Contact.CONTACT_PROJECTION,
                "", Contact.CONTACT_SELECTION_ARGS,
                null);

        if (c != null) {
            count = c.getCount();
            c.close();
        }
        return count;
    }

    /**
     * Lists every contact in localized display-name order with header fields only. No group, phone
     * or other detail query is made, so this listing costs a single provider query.
     */
    public List<Contact> getAllGeneralContact() {
        List<Contact> contacts = new ArrayList<Contact>();
        Cursor c = null;

        c = mCR.query(Contacts.CONTENT_URI, Contact.CONTACT_PROJECTION,
                "", Contact.CONTACT_SELECTION_ARGS,
                "display_name COLLATE LOCALIZED ASC");

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    Contact contact = new Contact();
                    loadContact(c, contact);
                    contacts.add(contact);
                } while (c.moveToNext());
            }
            c.close();
        }
        return contacts;
    }
}
