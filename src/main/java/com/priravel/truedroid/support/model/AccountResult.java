package com.priravel.truedroid.support.model;

// Same paged outputs as a group listing: Result, NumberReturned, TotalMatches.
public class AccountResult extends ContactGroupResult {

    public AccountResult(String result, long count, long totalMatches) {
        super(result, count, totalMatches);
    }
}
