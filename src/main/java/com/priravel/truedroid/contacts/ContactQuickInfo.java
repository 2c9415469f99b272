/*
 * Carries one contact's details matched to a phone number. PROJECTION names the columns to query,
 * and the int constants give each column's position in it, so a cursor row can be read by index.
 * Equality compares every field, while the hash mixes only the lookup URI and name; this stays
 * consistent because equal objects share both.
 */
package com.priravel.truedroid.contacts;

import android.net.Uri;
import android.text.TextUtils;

import com.priravel.truedroid.util.UriUtils;

public final class ContactQuickInfo {

	public static final String[] PROJECTION = {
		"_id", // 0
		"display_name", // 1
		"type", // 2
		"label", // 3
		"number", // 4
		"photo_id", // 5
		"lookup", // 6
	};

	/**
	 * Each index equals its column's position in PROJECTION, so moving a column means changing
	 * both.
	 */
	public static final int PERSON_ID = 0;
	public static final int NAME = 1;
	public static final int PHONE_TYPE = 2;
	public static final int LABEL = 3;
	public static final int MATCHED_NUMBER = 4;
	public static final int PHOTO_ID = 5;
	public static final int LOOKUP_KEY = 6;

	public static ContactQuickInfo EMPTY = new ContactQuickInfo();

	public long mId;
	public Uri mLookupUri;
	public String mName;
	public int mType;
	public String mLabel;
	public String mNumber;
	public String mFormattedNumber;
	public long mPhotoId;

	@Override
	public int hashCode() {
		// With both fields null, the hash is (0 + 31) * 31 + 0 = 961.
		return (((mLookupUri == null) ? 0 : mLookupUri.hashCode()) + 31) * 31 + ((mName != null) ? mName.hashCode() : 0);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		ContactQuickInfo other = (ContactQuickInfo) obj;
		return mId == other.mId && UriUtils.areEqual(mLookupUri, other.mLookupUri)
			&& TextUtils.equals(mName, other.mName)
			&& mType == other.mType
			&& TextUtils.equals(mLabel, other.mLabel)
			&& TextUtils.equals(mNumber, other.mNumber)
			&& TextUtils.equals(mFormattedNumber, other.mFormattedNumber)
			&& mPhotoId == other.mPhotoId;
	}
}
