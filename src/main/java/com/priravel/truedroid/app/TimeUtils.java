/*
 * Formats second or millisecond counts as clock strings, H:MM:SS or MM:SS, with a leading minus
 * for negative values; the millisecond variants truncate to whole seconds and delegate to the
 * second variants.
 */
package com.priravel.truedroid.app;

public class TimeUtils {
	static public String SecToHMMSS(int sec, int total_sec) {
		// A positive total caps the value, so 4000 with a total of 3600 prints "1:00:00"; a total
		// of zero or less disables the cap.
		if (total_sec > 0 && sec > total_sec)
			sec = total_sec;
		String min_ret = "";
		String sec_ret = "";
		String hour_ret = "";

		if (sec >= 0) {
			hour_ret = "";

		} else {
			hour_ret = "-";
		}
		sec = Math.abs(sec);

		// Hours are not padded: 3725 gives 62 minutes, then hour 1, minute 2, second 5, so
		// "1:02:05".
		int min = sec / 60;
		int hour = min / 60;
		min = min % 60;
		sec = sec % 60;
		sec_ret = (sec < 10) ? "0" + String.valueOf(sec) : String.valueOf(sec);
		min_ret += (min < 10) ? "0" + String.valueOf(min) : String.valueOf(min);
		hour_ret += String.valueOf(hour);

		return hour_ret + ":" + min_ret + ":" + sec_ret;
	}

	static public String MSecToHMMSS(int msec, int total_msec) {
		return SecToHMMSS(msec / 1000, total_msec / 1000);
	}

	static public String SecToMMSS(int sec) {
		String min_ret = "";
		String sec_ret = "";

		if (sec >= 0) {
			min_ret = "";

		} else {
			min_ret = "-";
		}
		sec = Math.abs(sec);
		// Minutes are not wrapped into hours, so 3725 gives "62:05".
		int min = sec / 60;
		sec = sec % 60;
		sec_ret = (sec < 10) ? "0" + String.valueOf(sec) : String.valueOf(sec);
		min_ret += (min < 10) ? "0" + String.valueOf(min) : String.valueOf(min);
		return min_ret + ":" + sec_ret;
	}

	static public String MSecToMMSS(int msec) {
		return SecToMMSS(msec / 1000);
	}
}
