/*
 * Wraps platform calls in reflection so missing APIs fall back quietly. getCacheDir looks up
 * Context.getExternalCacheDir once in a static initializer and uses the internal cache directory
 * when the lookup or the call fails; a null result from the reflected call is returned unchanged.
 * getSystemProperties calls android.os.SystemProperties.get(key, def) reflectively, returning def
 * after logging any failure.
 */
package com.priravel.truedroid.compat;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

public class PlatformUtils {

	private static Method mGetExternalCacheDirMethod;
	
	static {
		try {
			mGetExternalCacheDirMethod = Context.class.getDeclaredMethod("getExternalCacheDir");
		} catch (Throwable e) {
		}
	}
	
	public static File getCacheDir(Context context) {
		File file= null;
		try {
			if(mGetExternalCacheDirMethod != null) {
				file = (File) mGetExternalCacheDirMethod.invoke(context);				
			} else {
				file = context.getCacheDir();
			}
		} catch (Throwable e) {
			file = context.getCacheDir();
		}
		return file;
	}
	
	public static String getSystemProperties(String key, String def) {
		String result = def;
		try {
			Class<?> classType = Class.forName("android.os.SystemProperties");
			
			Class<?>[] parameterTypes = new Class[2];
			parameterTypes[0] = String.class;
			parameterTypes[1] = String.class;
			
			Method getMethod = classType.getDeclaredMethod("get", parameterTypes);
		    result = (String)(getMethod.invoke(null, key, def));
		} catch (Throwable e) {
			Log.e("", "", e);
		}
		return result;
	}
}
