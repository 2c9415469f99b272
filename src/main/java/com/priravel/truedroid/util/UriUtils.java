/*
 * Null-tolerant Uri equality; a null matches only another null.
 */
package com.priravel.truedroid.util;

import android.net.Uri;

public final class UriUtils {

    // Two nulls are equal.
    public static boolean areEqual(Uri uri1, Uri uri2) {
        return uri1 == null ? uri2 == null : uri1.equals(uri2);
    }
}
