package com.priravel.truedroid.cache;

import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Records the types of the events that happened while no desktop was connected; getEvent gives
 * them comma separated, each type once, in the order they first happened.
 */
public class TrueDroidEventManager {
    private static final TrueDroidEventManager sInstance = new TrueDroidEventManager();

    private final Set<Integer> mEvents = new LinkedHashSet<Integer>();

    public static TrueDroidEventManager getInstance() {
        return sInstance;
    }

    public synchronized void setEvent(int eventType) {
        mEvents.add(eventType);
    }

    public synchronized String getEvent() {
        return TextUtils.join(",", mEvents);
    }

    public synchronized void resetEvent() {
        mEvents.clear();
    }
}
