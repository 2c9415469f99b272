package com.priravel.truedroid.util;

/**
 * The application's shared thread pool (TrueDroidAppImpl.getThreadPool). No caller submits work to
 * it yet, so it has no members.
 */
public class ThreadPool {
}
