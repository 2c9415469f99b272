/*
 * Plain data holder for one SMS message: its thread, sender address and contact details, type,
 * subject, body, and read and sent flags.
 */
package com.priravel.truedroid.sms;

import android.net.Uri;

public class SMSMessage {
	public long mId;

	public long mThreadId;

	public long mDate;

	public String mAddress;

	public long mPersonId;

	public String mDisplayName;

	public Uri mAvatarUri;

	public int mType;

	public String mSubject;

	public String mBody;

	public boolean mRead;

	public boolean mSent;
}
