package com.priravel.truedroid.support.model;

// Paged outputs Result, NumberReturned and TotalMatches, as for contact groups.
public class SMSConversationResult extends ContactGroupResult {

    public SMSConversationResult(String result, long count, long totalMatches) {
        super(result, count, totalMatches);
    }
}
