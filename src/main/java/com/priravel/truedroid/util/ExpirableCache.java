package com.priravel.truedroid.util;

import android.util.LruCache;

/**
 * An LRU cache whose entries can all be marked expired at once: get skips expired entries, while
 * getPossiblyExpired still returns them.
 */
public final class ExpirableCache<K, V> {

    private static final class Entry<V> {
        final V mValue;
        final int mGeneration;

        Entry(V value, int generation) {
            mValue = value;
            mGeneration = generation;
        }
    }

    private final LruCache<K, Entry<V>> mCache;

    // Entries stamped with an older generation count as expired.
    private int mGeneration;

    private ExpirableCache(int maxSize) {
        mCache = new LruCache<K, Entry<V>>(maxSize);
    }

    public static <K, V> ExpirableCache<K, V> create(int maxSize) {
        return new ExpirableCache<K, V>(maxSize);
    }

    public V get(K key) {
        Entry<V> entry = mCache.get(key);
        return entry != null && entry.mGeneration == mGeneration ? entry.mValue : null;
    }

    public V getPossiblyExpired(K key) {
        Entry<V> entry = mCache.get(key);
        return entry == null ? null : entry.mValue;
    }

    public void put(K key, V value) {
        mCache.put(key, new Entry<V>(value, mGeneration));
    }

    public void expireAll() {
        mGeneration++;
    }
}
