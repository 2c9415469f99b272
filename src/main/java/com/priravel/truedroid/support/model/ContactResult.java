package com.priravel.truedroid.support.model;

/**
 * Paged contact output plus Position, the 1-based place of a contact in the full list sorted by
 * display name (-1 when not found, 0 when not applicable).
 */
public class ContactResult extends ContactGroupResult {

    private final int mPosition;

    public ContactResult(String result, long count, long totalMatches, int position) {
        super(result, count, totalMatches);
        mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }
}
