package com.priravel.truedroid.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.priravel.truedroid.util.ExpirableCache;

/**
 * Resolves a phone number to contact details. Only matched contacts are cached (a cleared number
 * holds EMPTY), keyed by the number string exactly as passed in, with a limit of 100 entries.
 */
public class ContactQuickInfoLoader {

	private static final int CONTACT_INFO_CACHE_SIZE = 100;

	private final Context mContext;
	private ExpirableCache<String, ContactQuickInfo> mContactInfoCache;

	public ContactQuickInfoLoader(Context context) {
		mContext = context;
		mContactInfoCache = ExpirableCache.create(CONTACT_INFO_CACHE_SIZE);
	}

	/**
	 * Null returns false. Either "@" or "%40" marks the string as a SIP address.
	 */
	public static boolean isUriNumber(String number) {
		// Note we allow either "@" or "%40" to indicate a URI, in case
		// the passed-in string is URI-escaped.  (Neither "@" nor "%40"
		// will ever be found in a legal PSTN number.)
		return number != null && (number.contains("@") || number.contains("%40"));
	}

	/**
	 * Returns the username part of a SIP address, i.e. everything before
	 * the "@" (or "%40") delimiter, or the whole string if there is none.
	 */
	public static String getUsernameFromUriNumber(String number) {
		// The delimiter between username and domain name can be
		// either "@" or "%40" (the URI-escape sequence for "@").
		int delimiterIndex = number.indexOf('@');
		if (delimiterIndex < 0) {
			delimiterIndex = number.indexOf("%40");
		}
		if (delimiterIndex < 0) {
			Log.w("ContactInfoHelper", "getUsernameFromUriNumber: no delimiter found in SIP addr '" + number + "'");
			delimiterIndex = number.length();
		}
		return number.substring(0, delimiterIndex);
	}

	public ContactQuickInfo lookupNumber(String number) {
		ContactQuickInfo info = null;
		// The cache itself is the lock. Every read, write or clear must hold it.
		synchronized (mContactInfoCache) {
			info = mContactInfoCache.get(number);
		}

		// A cached EMPTY counts as a miss and is queried again.
		if (info != null && info != ContactQuickInfo.EMPTY) {
			return info;
		}

		ContactQuickInfo entry = queryContactInfoForPhoneNumber(number);
		// Null means the provider returned no cursor. The caller gets null and nothing is cached.
		if (entry == null) {
			info = null;
		} else if (entry == ContactQuickInfo.EMPTY) {
			info = new ContactQuickInfo();
			info.mNumber = number;
			info.mFormattedNumber = formatPhoneNumber(number);
		} else {
			info = entry;
			synchronized (mContactInfoCache) {
				mContactInfoCache.put(number, entry);
			}
		}
		return info;
	}

	public void clearCache() {
		synchronized (mContactInfoCache) {
			mContactInfoCache.expireAll();
		}
	}

	public void clearCacheByNumber(String number) {
		synchronized (mContactInfoCache) {
			// EMPTY counts as a miss, so the next lookup of this number queries again.
			mContactInfoCache.put(number, ContactQuickInfo.EMPTY);
		}
	}

	/**
	 * Returns null when there is no cursor and EMPTY when the cursor has no rows. Otherwise the
	 * result is built from the first row only. The cursor is always closed.
	 */
	private ContactQuickInfo lookupContactFromUri(Uri uri) {
		Cursor phonesCursor = mContext.getContentResolver().query(uri, ContactQuickInfo.PROJECTION, null, null, null);
		ContactQuickInfo entry = null;
		if (phonesCursor != null) {
			try {
				if (phonesCursor.moveToFirst()) {
					entry = new ContactQuickInfo();
					long contactId = phonesCursor.getLong(ContactQuickInfo.PERSON_ID);
					String lookupKey = phonesCursor.getString(ContactQuickInfo.LOOKUP_KEY);
					entry.mId = contactId;
					entry.mLookupUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
					entry.mName = phonesCursor.getString(ContactQuickInfo.NAME);
					entry.mType = phonesCursor.getInt(ContactQuickInfo.PHONE_TYPE);
					entry.mLabel = phonesCursor.getString(ContactQuickInfo.LABEL);
					entry.mNumber = phonesCursor.getString(ContactQuickInfo.MATCHED_NUMBER);
					entry.mPhotoId = phonesCursor.getLong(ContactQuickInfo.PHOTO_ID);
					entry.mFormattedNumber = null;
				} else {
					entry = ContactQuickInfo.EMPTY;
				}
			} finally {
				phonesCursor.close();
			}
		}
		return entry;
	}

	private ContactQuickInfo queryContactInfoForPhoneNumber(String number) {
		// Encoding keeps characters such as '#' or '/' inside the single path segment.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

		ContactQuickInfo info = lookupContactFromUri(uri);

		if (info != null && info != ContactQuickInfo.EMPTY) {
			info.mFormattedNumber = formatPhoneNumber(number);
		}

		return info;
	}

	/**
	 * Null or empty gives "". SIP addresses skip phone formatting.
	 */
	private String formatPhoneNumber(String number) {
		if (TextUtils.isEmpty(number)) {
			return "";
		}

		// SIP addresses are returned unchanged
		if (!isUriNumber(number)) {
			number = PhoneNumberUtils.formatNumber(number);
		}
		return number;
	}
}
