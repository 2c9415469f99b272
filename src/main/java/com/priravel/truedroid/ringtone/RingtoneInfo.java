/*
 * Plain holder pairing a ringtone's URI string with its title.
 */
package com.priravel.truedroid.ringtone;

public class RingtoneInfo {
	public String mRingtoneUri;

	public String mTitle;
}
