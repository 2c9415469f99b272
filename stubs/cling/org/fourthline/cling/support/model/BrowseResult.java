// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.support.model;

import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

/** The outputs of Browse and Search: DIDL-Lite text, number returned, total matches and update id. */
public class BrowseResult {

    private final String mResult;
    private final UnsignedIntegerFourBytes mCount;
    private final UnsignedIntegerFourBytes mTotalMatches;

    public BrowseResult(String result, long count, long totalMatches) {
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

    /** Nothing here tracks changes to containers, so their update id stays 0. */
    public UnsignedIntegerFourBytes getContainerUpdateID() {
        return new UnsignedIntegerFourBytes(0);
    }
}
