package com.priravel.pconnect;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
