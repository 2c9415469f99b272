package com.priravel.truedroid.sms;

import android.net.Uri;

public class SMSConversation {
	/**
	 * Shared marker for a thread without a visible message. It is compared by identity, so never
	 * replace it with a copy.
	 */
	public static final SMSConversation EMPTY = new SMSConversation();

	public long mThreadId;

	public long mDate;

	public String mAddress;

	public long mPersonId;

	public String mDisplayName;

	public Uri mAvatarUri;

	public int mMessageCount;

	public int mUnreadMessageCount;

	public String mSnippet;
}
