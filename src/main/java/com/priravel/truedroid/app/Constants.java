/*
 * Shared-preferences file name and key for the allow-visit flag.
 */
package com.priravel.truedroid.app;

public class Constants {

	public static final String VISIT_SETTING_HREF = "visit_setting";
	public static final String ALLOW_VISIT = "allow_visit";
}
