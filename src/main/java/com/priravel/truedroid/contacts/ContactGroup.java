/*
 * One contacts group row, filled column by column by ContactGroupLoader.getAllContactGroup from
 * the groups summary, with its two member counts.
 */
package com.priravel.truedroid.contacts;

public class ContactGroup {
    public String mAccountName;
    public String mAccountType;
    public long mGroupId;
    public String mSystemId;
    public String mTitle;
    public int mContactCount;
    public int mContactWithPhoneCount;
}
