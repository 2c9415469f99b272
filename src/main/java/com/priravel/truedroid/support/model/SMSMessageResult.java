package com.priravel.truedroid.support.model;

// Paged outputs Result, NumberReturned and TotalMatches, as for contact groups.
public class SMSMessageResult extends ContactGroupResult {

    public SMSMessageResult(String result, long count, long totalMatches) {
        super(result, count, totalMatches);
    }
}
