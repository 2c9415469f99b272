package com.priravel.truedroid.util;

/**
 * The application's shared thread pool (TrueDroidAppImpl.getThreadPool); nothing submits work to it.
 */
public class ThreadPool {
}
