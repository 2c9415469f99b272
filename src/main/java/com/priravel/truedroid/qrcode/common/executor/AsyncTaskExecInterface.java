package com.priravel.truedroid.qrcode.common.executor;

import android.os.AsyncTask;

/**
 * Abstraction for executing an {@link AsyncTask} with the given arguments.
 * 
 */
public interface AsyncTaskExecInterface {

	@SuppressWarnings("unchecked")
	public <T> void execute(AsyncTask<T, ?, ?> task, T... args);
}
