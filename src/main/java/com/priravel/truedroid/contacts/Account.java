/*
 * Pair of account name and type telling where raw contacts are stored, as
 * ContactGroupLoader.getAllAccounts fills it.
 */
package com.priravel.truedroid.contacts;

public class Account {
    public String mAccountName;
    public String mAccountType;
}
