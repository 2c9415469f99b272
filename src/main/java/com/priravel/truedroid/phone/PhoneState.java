/*
 * Pairs a call's details with an integer phone-state code.
 */
package com.priravel.truedroid.phone;

public class PhoneState {
	public Call mPhoneCallInfo;
	
	public int mPhoneState;
}
