/*
 * Forwards preference reads and writes to Tools with the same arguments; the file argument names
 * the preferences file to use.
 */
package com.bridalio.ads;

import android.content.Context;

import com.bridalio.utils.Tools;

/**
 * The ads' preferences, each in its own named file, stored as Tools stores them.
 */
public class Utils {

	/**
	 * Returns a plain Object, so callers cast it to the type they stored under the key.
	 */
	public static Object getSharedPreferences(Context context, String file, String key, Object defVal) {
		return Tools.getSharedPreferences(context, file, key, defVal);
	}

	public static void setSharedPreferences(Context context, String file, String key, Object value) {
		Tools.setSharedPreferences(context, file, key, value);
	}
}
