/*
 * Holds one contact as read from the contacts provider: its top-level row, its account and one
 * list per kind of data row, such as several phone numbers. Each static projection fixes the
 * columns one kind is read with, and each nested item class has one field per column in the same
 * order. A column added to a projection therefore needs a field at the same position.
 */
package com.priravel.truedroid.contacts;

import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;

import java.util.List;

public class Contact {

    // ContactLoader reads each projection by index, so the column order is part of its contract.
    public static final String[] CONTACT_PROJECTION = {Contacts._ID,
            Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME, Contacts.PHOTO_ID};

    /**
     * Passed as the selection arguments of the contact query, so that selection must hold no ?
     * placeholders.
     */
    public static final String[] CONTACT_SELECTION_ARGS = null;

    /**
     * Membership rows give only the group's row id; the group itself is found by that id, as
     * ContactGroupLoader.lookupGroup offers.
     */
    public static final String[] GROUP_MEMBERSHIP_PROJECTION = {GroupMembership.GROUP_ROW_ID};

    /**
     * TYPE holds a provider type constant and LABEL carries the user's own text when the type is
     * the custom one; the email, website, organization and postal projections use the same pair.
     */
    public static final String[] PHONE_PROJECTION = {Phone.TYPE, Phone.LABEL,
            Phone.NUMBER};

    public static final String[] EMAIL_PROJECTION = {Email.TYPE, Email.LABEL,
            Email.DISPLAY_NAME, Email.ADDRESS};

    public static final String[] WEBSITE_PROJECTION = {Website.TYPE,
            Website.LABEL, Website.URL};

    /**
     * Notes have no type or label, only the text.
     */
    public static final String[] NOTE_PROJECTION = {Note.NOTE};

    public static final String[] ORGANIZATION_PROJECTION = {Organization.TYPE,
            Organization.LABEL, Organization.COMPANY, Organization.TITLE,
            Organization.DEPARTMENT, Organization.JOB_DESCRIPTION,
            Organization.OFFICE_LOCATION};

    /**
     * The structured name has no type or label; one row holds all the name parts.
     */
    public static final String[] NAME_PROJECTION = {StructuredName.DISPLAY_NAME,
            StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME,
            StructuredName.PREFIX, StructuredName.MIDDLE_NAME,
            StructuredName.SUFFIX};

    public static final String[] POSTAL_PROJECTION = {StructuredPostal.TYPE,
            StructuredPostal.LABEL, StructuredPostal.FORMATTED_ADDRESS,
            StructuredPostal.STREET, StructuredPostal.POBOX,
            StructuredPostal.NEIGHBORHOOD, StructuredPostal.CITY,
            StructuredPostal.REGION, StructuredPostal.POSTCODE,
            StructuredPostal.COUNTRY};

    /**
     * The four fields below follow CONTACT_PROJECTION column for column.
     */
    public long mId;
    public String mLookupKey;
    public String mDisplayName;
    public long mPhotoId;
    /**
     * The avatar URI and the account are not in CONTACT_PROJECTION, so they are filled apart from
     * the projected columns.
     */
    public Uri mAvatarUri;
    public String mAccountName;
    public String mAccountType;

    public List<ContactGroup> mContactGroupList;
    public List<PhoneDataItem> mPhoneList;
    public List<EmailDataItem> mEmailList;
    public List<WebsiteDataItem> mWebsiteList;
    public List<NoteDataItem> mNoteList;
    public List<OrganizationDataItem> mOrganizationList;
    public List<StructureNameDataItem> mStructureNameList;
    public List<StructurePostalDataItem> mStructurePostalList;

    public static class PhoneDataItem {
        public int mType;
        public String mLabel;
        public String mNumber;
    }

    public static class EmailDataItem {
        public int mType;
        public String mLabel;
        public String mDisplayName;
        public String mAddress;
    }

    public static class WebsiteDataItem {
        public int mType;
        public String mLabel;
        public String mUrl;
    }

    public static class NoteDataItem {
        public String mNote;
    }

    public static class OrganizationDataItem {
        public int mType;
        public String mLabel;
        public String mCompany;
        public String mTitle;
        public String mDepartment;
        public String mJobDescription;
        public String mOfficeLocation;
    }

    public static class StructureNameDataItem {
        public String mDisplayName;
        public String mGivenName;
        public String mFamilyName;
        public String mPrefix;
        public String mMiddleName;
        public String mSuffix;
    }

    public static class StructurePostalDataItem {
        public int mType;
        public String mLabel;
        public String mFormattedAddress;
        public String mStreet;
        public String mPobox;
        public String mNeighborhood;
        public String mCity;
        public String mRegion;
        public String mPostcode;
        public String mCountry;
    }
}
