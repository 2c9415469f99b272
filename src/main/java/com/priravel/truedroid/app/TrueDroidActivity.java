/*
 * Declares what an activity exposes to shared code: its resources, Android context and thread
 * pool.
 */
package com.priravel.truedroid.app;

import android.content.Context;
import android.content.res.Resources;

import com.priravel.truedroid.util.ThreadPool;

public interface TrueDroidActivity {
	public Resources getResources();
	public Context getAndroidContext();
	public ThreadPool getThreadPool();
}
