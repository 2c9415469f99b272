/*
 * Immutable holder for the three outputs of a paged action. It converts the two counts to Cling's
 * ui4 type once, at construction. The account, app, call log, contact, ringtone and SMS results
 * extend it.
 */
package com.priravel.truedroid.support.model;

import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

/**
 * Paged action output: getResult, getCount and getTotalMatches fill Result, NumberReturned and
 * TotalMatches.
 */
public class ContactGroupResult {

    private final String mResult;
    private final UnsignedIntegerFourBytes mCount;
    private final UnsignedIntegerFourBytes mTotalMatches;

    /**
     * Cling's ui4 type rejects a count below 0 or above 4294967295 here, so a bad count fails when
     * the result is built rather than later.
     */
    public ContactGroupResult(String result, long count, long totalMatches) {
        mResult = result;
        mCount = new UnsignedIntegerFourBytes(count);
        mTotalMatches = new UnsignedIntegerFourBytes(totalMatches);
    }

    public String getResult() {
        return mResult;
    }

    public UnsignedIntegerFourBytes getCount() {
        return mCount;
    }

    public UnsignedIntegerFourBytes getTotalMatches() {
        return mTotalMatches;
    }
}
