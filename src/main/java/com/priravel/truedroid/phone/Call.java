/*
 * Holds one call record's fields; duration() formats mDuration as seconds, so 125 gives "2min 5s"
 * and 45 gives "45s".
 */
package com.priravel.truedroid.phone;

import android.net.Uri;

public class Call {

	public String duration() {

		long min  = this.mDuration / 60;
		long sec = this.mDuration % 60;
		String res = "";
		if (min > 0) {
			res = min+"min ";
		}
		res += sec+"s";
		
		return res;

	}

	public String mAddress;

	public Uri mAvatarUri;
	
	public String mContactId;

	public long mDate;

	public long mDuration;
	
	public String mDisplayName;

	public String mId;
	
	public boolean mIsNew;
	
	public int mType;
	
}
